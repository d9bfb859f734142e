/*
 * Stores any attribute value it is given as thumb. It is registered for the media thumbnail path
 * written without the trailing slash.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

final class MrssThumbnailUrlRule extends Rule
{

	final EntryRules owner;

    MrssThumbnailUrlRule(EntryRules owner, RuleType type, String path, String... attributeNames)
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
