/*
 * Handles the attributes of an Atom link element inside an entry. The type and rel values are kept
 * in fields until href arrives at index 2, and then the entry is updated. An image enclosure sets
 * media_link and thumb. A link whose type is text/html or null, and whose rel is self, alternate
 * or null, sets link.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

final class AtomLinkHrefRule extends Rule
{

	final EntryRules owner;

    /**
     * Holds the type from the last call with index 0. It is not cleared after href is handled, so
     * a later link without a type call reuses it.
     */
    private String linkType;

    private String rel;
    private String href;

    AtomLinkHrefRule(EntryRules owner, RuleType type, String path, String... attributeNames)
    {
        super(type, path, attributeNames);
        linkType = "";
        rel = "";
        href = "";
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
            rel = value;
            break;

        case 2:
            href = value;
            // Example: type "image/jpeg" with rel "enclosure" copies href into both media_link and
            // thumb. The type is not text/html, so the next check breaks before link is set.
            if(linkType != null && linkType.indexOf("image") != -1 && rel != null && rel.equals("enclosure"))
            {
                entry.setValue("media_link", href);
                entry.setValue("thumb", href);
            }
            if(linkType != null && !linkType.equals("text/html"))
            {
            	break;
            }
            // At this point value is the same string as href.
            if(rel == null || rel.equals("self") || rel.equals("alternate"))
                entry.setValue("link", value);
            break;
        }
    }
}
