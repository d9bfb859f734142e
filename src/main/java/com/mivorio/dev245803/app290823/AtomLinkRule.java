/*
 * Handles the rel, type and href attributes of a feed-level Atom link, in that index order, which
 * differs from AtomLinkHrefRule. Indices 0 and 1 only store their value and return. Index 2 falls
 * through to the checks after the switch, which may set link or the image enclosure fields.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

final class AtomLinkRule extends Rule
{

	final FeedRules owner;
    private String linkValue;
    private String linkRel;
    private String linkType;

    AtomLinkRule(FeedRules owner, RuleType type, String path, String... attributeNames)
    {
    	super(type, path, attributeNames);
    	linkValue = "";
        linkRel = "";
        linkType = "";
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
            linkRel = value;
            return;

        case 1:
            linkType = value;
            return;

        case 2:
            linkValue = value;
            break;
        }
        // Needs a null or text/html type together with a null, self or alternate rel. An
        // image-typed link can never pass this check.
        if((linkType == null || linkType.equals("text/html")) && (linkRel == null || linkRel.equals("self") || linkRel.equals("alternate")))
            entry.setValue("link", value);
        // Only an image type whose rel is exactly "enclosure" fills media_link and thumb, both
        // from the href value.
        if(linkType != null && linkType.indexOf("image") != -1 && linkRel != null && linkRel.equals("enclosure"))
        {
            entry.setValue("media_link", value);
            entry.setValue("thumb", value);
            return;
        } else
        {
            return;
        }
    }
}
