/*
 * Takes every attribute value handed to it as the entry's thumb. EntryRules attaches it to the
 * thumbnail url inside the media group.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

final class YoutubeThumbnailRule extends Rule
{

	final EntryRules owner;

    YoutubeThumbnailRule(EntryRules owner, RuleType type, String path, String... attributeNames)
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
