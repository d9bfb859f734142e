package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

/**
 * Index 0 is url and 1 is yt:format. media_link is set only for format "5", from the url seen
 * before it.
 */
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
    public final void handleParsedAttribute(int i, String s, Object obj)
    {
        FeedEntry feedentry = (FeedEntry)obj;
        switch(i)
        {
        default:
            return;

        case 0: // '\0'
            mediaLink = s;
            break;

        case 1: // '\001'
            format = s;
            if(format != null && format.equals("5"))
                feedentry.setValue("media_link", mediaLink);
            break;
        }
    }
}
