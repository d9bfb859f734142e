/*
 * Reads the type and then the url attribute of an item's enclosure element. When the url arrives
 * at index 1, an enclosure whose stored type contains "image" becomes the entry's thumb. The
 * length attribute and any other index hit the default case and are ignored.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

final class EnclosureRule extends Rule
{

	final EntryRules owner;
    /**
     * Keeps the type from index 0 until the url arrives.
     */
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
    public final void handleParsedAttribute(int index, String value, Object user)
    {
        FeedEntry entry = (FeedEntry)user;
        switch(index)
        {
        default:
            break;

        case 0:
            linkType = value;
            break;

        case 1:
            enclosureUrl = value;
            // The parser passes a missing type as null at index 0, so an enclosure without a type
            // never sets thumb.
            if(linkType != null && linkType.indexOf("image") != -1)
                entry.setValue("thumb", enclosureUrl);
            break;
        }
    }
}
