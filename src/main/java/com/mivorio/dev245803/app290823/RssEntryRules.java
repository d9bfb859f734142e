/*
 * Supplies the rule setup for RSS items under the channel element. It gives the fixed item path
 * and the field paths for title, link, description, pubDate and encoded content. Its base rules
 * capture the channel image url and, when enabled, media content.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.RuleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class RssEntryRules extends EntryRules
{
    private boolean includeMedia;

    /**
     * includeMedia adds the media:content rule in addBaseRules.
     */
    public RssEntryRules(boolean includeMedia)
    {
        this.includeMedia = includeMedia;
    }
    
    @Override
    public final Map getFieldPaths()
    {
        // Builds a fresh map on each call, so callers may change it. The ITEM key maps to the item
        // element itself.
        Map fields = new HashMap();
        fields.put("title", "/rss/channel/item/title");
        fields.put("link", "/rss/channel/item/link");
        fields.put("description", "/rss/channel/item/description");
        fields.put("pubdate", "/rss/channel/item/pubDate");
        fields.put("encoded", "/rss/channel/item/[http://purl.org/rss/1.0/modules/content/]encoded");
        fields.put("ITEM", "/rss/channel/item");
        return fields;
    }

    @Override
    public final void addBaseRules(ArrayList array)
    {
        // The channel image url is stored as channel_image, which EntryWriter uses as the last
        // thumbnail fallback.
        RSSEntryFieldExtractor.addTextElement(array, "channel_image", "/rss/channel/image/url");
    	if(includeMedia) {
    		// The attribute order url, type matches MediaContentRule's index 0 and index 1.
    		array.add(new MediaContentRule(this, RuleType.ATTRIBUTE, "/rss/channel/item/[http://search.yahoo.com/mrss/]content", "url", "type"));
    	}
    }

    @Override
    public final String getItemPath()
    {
        return "/rss/channel/item";
    }
}
