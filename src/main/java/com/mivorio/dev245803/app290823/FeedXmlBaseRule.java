package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

/**
 * Copies attribute 0 into feed_xmlbase, which is kept apart from the item-level xmlbase. Null
 * values and other indexes are ignored.
 */
final class FeedXmlBaseRule extends Rule
{
    final FeedRules owner;

    FeedXmlBaseRule(FeedRules owner, RuleType type, String path, String... attributeNames)
    {
    	super(type, path, attributeNames);
    	this.owner = owner;
    }

    @Override
    public final void handleParsedAttribute(int i, String s, Object obj)
    {
        FeedEntry feedentry = (FeedEntry)obj;
        switch(i)
        {
        default:
            return;

        case 0: // '\0'
            if(s != null)
            {
                feedentry.setValue("feed_xmlbase", s);
                return;
            }
            break;
        }
    }
}
