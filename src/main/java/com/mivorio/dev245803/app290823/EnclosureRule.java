package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

/**
 * Index 0 is type and 1 is url. thumb is set only when the type contains "image", a case-sensitive
 * match.
 */
final class EnclosureRule extends Rule
{

	final EntryRules owner;
    private String linkType;
    private String enclosureUrl;

    EnclosureRule(EntryRules owner, RuleType type, String path, String... attributeNames)
    {
    	super(type, path, attributeNames);
        linkType = "";
        enclosureUrl = "";
    	this.owner = owner;
    }

    @Override
    public final void handleParsedAttribute(int i, String s, Object obj)
    {
        FeedEntry feedentry = (FeedEntry)obj;
        String str = "handleParsedAttribute: " + i;
        switch(i)
        {
        default:
        	String str2 = "link value: " + s;
            break;

        case 0: // '\0'
            linkType = s;
            String str3 = "link type: " + linkType;
            break;

        case 1: // '\001'
            enclosureUrl = s;
            String str4 = "image enclosure url: " + enclosureUrl;
        	String str5 = "image enclosure type: " + linkType;
            // The parser passes a missing type as null at index 0, so an enclosure without a type
            // never sets thumb.
            if(linkType != null && linkType.indexOf("image") != -1)
                feedentry.setValue("thumb", enclosureUrl);
            break;
        }
    }
}
