/*
 * Copies the index-0 attribute value of its matched element into the entry's feed_xmlbase field. A
 * null value, or any other index, leaves the entry unchanged. The element path and attribute name
 * are supplied by whoever constructs the rule.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

final class FeedXmlBaseRule extends Rule
{
    final FeedRules owner;

    FeedXmlBaseRule(FeedRules owner, RuleType type, String path, String... attributeNames)
    {
    	super(type, path, attributeNames);
    	this.owner = owner;
    }

    @Override
    public final void handleParsedAttribute(int index, String value, Object user)
    {
        FeedEntry entry = (FeedEntry)user;
        switch(index)
        {
        default:
            return;

        case 0:
            if(value != null)
            {
                entry.setValue("feed_xmlbase", value);
                return;
            }
            break;
        }
    }
}
