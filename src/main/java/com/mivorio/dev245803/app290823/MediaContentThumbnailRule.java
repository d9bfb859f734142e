/*
 * Puts each attribute value it is handed into the entry's thumb field, ignoring the index.
 * EntryRules matches it to thumbnail urls nested inside media content.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

final class MediaContentThumbnailRule extends Rule
{

	final EntryRules owner;

    MediaContentThumbnailRule(EntryRules owner, RuleType type, String path, String... attributeNames)
    {
    	super(type, path, attributeNames);
    	this.owner = owner;
    }

    @Override
    public final void handleParsedAttribute(int index, String value, Object user)
    {
        ((FeedEntry)user).setValue("thumb", value);
    }
}
