/*
 * Reads a media content url at index 0, then its format at index 1. Only a format exactly equal to
 * "5" copies the stored url into media_link. Any other format, or a null one, leaves the entry
 * unchanged. EntryRules lists the url before the format attribute.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

final class YoutubeFormatRule extends Rule
{

	final EntryRules owner;
    private String mediaLink;
    private String format;

    YoutubeFormatRule(EntryRules owner, RuleType type, String path, String... attributeNames)
    {
    	super(type, path, attributeNames);
        mediaLink = "";
        format = "";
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
            break;

        case 1:
            format = value;
            if(format != null && format.equals("5"))
                entry.setValue("media_link", mediaLink);
            break;
        }
    }
}
