package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

/**
 * Index 0 is url and 1 is type. media_link is set on type only when it contains "image", using the
 * url already seen.
 */
final class MediaContentRule extends Rule
{

	final RssEntryRules owner;
    private String mediaLink;
    private String mediaType;

    MediaContentRule(RssEntryRules owner, RuleType type, String path, String... attributeNames)
    {
    	super(type, path, attributeNames);
        mediaLink = "";
        mediaType = "";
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
            mediaLink = s;
            String str = "Media Content link: " + "MEDIA_LINK " + mediaLink;
            return;

        case 1: // '\001'
            mediaType = s;
            String str2 = "Media Content link: " + "MEDIA_LINK type " + mediaType;
            if(mediaType != null && mediaType.indexOf("image") != -1)
                feedentry.setValue("media_link", mediaLink);
            return;
        }
    }
}
