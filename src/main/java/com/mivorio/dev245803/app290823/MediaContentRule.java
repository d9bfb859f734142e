/*
 * Handles the url and then the type of an RSS item's media content element. When the type at index
 * 1 contains "image", the url stored from index 0 becomes media_link. It never sets thumb.
 * RssEntryRules lists "url" before "type", so the url is in place when the type is checked.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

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
    public final void handleParsedAttribute(int index, String value, Object user)
    {
        FeedEntry entry = (FeedEntry)user;
        switch(index)
        {
        default:
            return;

        case 0:
            mediaLink = value;
            return;

        case 1:
            mediaType = value;
            // A null type, or one without "image" such as "video/mp4", leaves media_link
            // unchanged.
            if(mediaType != null && mediaType.indexOf("image") != -1)
                entry.setValue("media_link", mediaLink);
            return;
        }
    }
}
