package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

/**
 * Index 0 is rel, 1 is type and 2 is href. Only href triggers a decision, and rel and type are
 * never cleared, so a link missing them reuses the previous link's values.
 */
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
    public final void handleParsedAttribute(int i, String s, Object obj)
    {
        FeedEntry feedentry = (FeedEntry)obj;
        switch(i)
        {
        default:
            return;

        case 0: // '\0'
            linkRel = s;
            return;

        case 1: // '\001'
            linkType = s;
            return;

        case 2: // '\002'
            linkValue = s;
            break;
        }
        // A null type or rel counts as a match, so a bare link still sets link.
        if((linkType == null || linkType.equals("text/html")) && (linkRel == null || linkRel.equals("self") || linkRel.equals("alternate")))
            feedentry.setValue("link", s);
        // An image enclosure link sets both media_link and thumb.
        if(linkType != null && linkType.indexOf("image") != -1 && linkRel != null && linkRel.equals("enclosure"))
        {
            String s1 = (new StringBuilder()).append("Media: ").append(s).toString();
            feedentry.setValue("media_link", s);
            feedentry.setValue("thumb", s);
            return;
        } else
        {
            return;
        }
    }
}
