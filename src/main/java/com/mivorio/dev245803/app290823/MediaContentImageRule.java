package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

/**
 * Index 0 is url and 1 is type. Only types containing "image" have any effect.
 */
final class MediaContentImageRule extends Rule
{

	final EntryRules owner;
    private String mediaLink;
    private String mediaType;

    MediaContentImageRule(EntryRules owner, RuleType type, String path, String... attributeNames)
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
            if(mediaType != null && mediaType.indexOf("image") != -1)
            {
                // Only an empty string counts as unset here; a null thumb is not replaced.
                if("".equals(entry.thumb)) {
	            	//When no thumbnail is set yet, the image media link is also used as the
	            	//thumbnail.  This is important if a feed only adds an image as a media url.
        			entry.setValue("thumb", mediaLink);
        		}  
	            // media_link is overwritten even when thumb was already set.
	            entry.setValue("media_link", mediaLink);
            }
            return;
        }
    }
}
