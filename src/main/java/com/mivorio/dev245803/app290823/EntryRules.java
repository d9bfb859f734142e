/*
 * Abstract base that appends parser rules for one feed item to a caller's list. Subclasses supply
 * the item path and a map from field names to paths. The add methods build each rule's path from
 * getItemPath, or from getGroupPath for the media group element. Several of the added rules write
 * thumb, so the final thumbnail depends on which elements a feed contains and on
 * FeedEntry.setValue.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.RuleType;

import java.util.ArrayList;
import java.util.Map;

abstract class EntryRules {

    /**
     * Maps output field names to element paths; for example, RssEntryRules maps title to the
     * item's title element.
     */
    public abstract Map getFieldPaths();

    /**
     * The default adds nothing, and subclasses override it to add their own rules.
     */
    public void addBaseRules(ArrayList array) {
    }

    /**
     * The two flags gate the media content image rule and the group thumbnail rule. The other
     * rules are always added, in the order written.
     */
    public void addMediaRules(ArrayList array, boolean includeGroupThumbnail, boolean includeMediaContentImage) {
        array.add(new ThumbnailUrlRule(this, RuleType.ATTRIBUTE, (new StringBuilder()).append(getItemPath()).append("/[http://search.yahoo.com/mrss/]thumbnail").toString(), new String[] {
                "url"
        }));
        // Uses the media namespace spelled without the trailing slash, so feeds using either
        // spelling are matched.
        array.add(new MrssThumbnailUrlRule(this, RuleType.ATTRIBUTE, (new StringBuilder()).append(getItemPath()).append("/[http://search.yahoo.com/mrss]thumbnail").toString(), new String[] {
                "url"
        }));
        array.add(new MediaContentThumbnailRule(this, RuleType.ATTRIBUTE, (new StringBuilder()).append(getItemPath())
        		.append("/[http://search.yahoo.com/mrss/]content/[http://search.yahoo.com/mrss/]thumbnail").toString(), new String[] {
        		"url"
        }));
        // The attribute order type, url, length must stay in step with EnclosureRule, which reads
        // the type at index 0 and the url at index 1.
        array.add(new EnclosureRule(this, RuleType.ATTRIBUTE, (new StringBuilder()).append(getItemPath()).append("/enclosure").toString(), new String[] {
                "type", "url", "length"
        }));
        if (includeMediaContentImage) {
            array.add(new MediaContentImageRule(this, RuleType.ATTRIBUTE, (new StringBuilder())
            		.append(getItemPath()).append("/[http://search.yahoo.com/mrss/]content").toString(), new String[]{
                    "url", "type"
            }));
        }
        // The order type, rel, href matches the indices that AtomLinkHrefRule switches on.
        array.add(new AtomLinkHrefRule(this, RuleType.ATTRIBUTE, (new StringBuilder()).append(getItemPath()).append("/[http://www.w3.org/2005/Atom]link").toString(), new String[] {
                "type", "rel", "href"
        }));
        // Both image/url and a bare image element feed the thumb field as text.
        RSSEntryFieldExtractor.addTextElement(array, "thumb", (new StringBuilder()).append(getItemPath()).append("/image/url").toString());
        RSSEntryFieldExtractor.addTextElement(array, "thumb", (new StringBuilder()).append(getItemPath()).append("/image").toString());
        if (includeGroupThumbnail) {
            array.add(new GroupThumbnailRule(this, RuleType.ATTRIBUTE, (new StringBuilder()).append(getGroupPath()).append("/[http://search.yahoo.com/mrss/]thumbnail").toString(), new String[] {
                    "url"
            }));
        }
    }

    public abstract String getItemPath();

    /**
     * Adds rules under the media group: thumbnail to thumb, and content url plus format through
     * YoutubeFormatRule. It also copies the uploaded element into updated and the group
     * description into description.
     */
    public void addYoutubeRules(ArrayList array) {
        array.add(new YoutubeThumbnailRule(this, RuleType.ATTRIBUTE, (new StringBuilder()).append(getGroupPath()).append("/[http://search.yahoo.com/mrss/]thumbnail").toString(), new String[] {
                "url"
        }));
        array.add(new YoutubeFormatRule(this, RuleType.ATTRIBUTE, (new StringBuilder()).append(getGroupPath()).append("/[http://search.yahoo.com/mrss/]content").toString(), new String[] {
                "url", "[http://gdata.youtube.com/schemas/2007]format"
        }));
        RSSEntryFieldExtractor.addTextElement(array, "updated", (new StringBuilder()).append(getGroupPath()).append("/[http://gdata.youtube.com/schemas/2007]uploaded").toString());
        RSSEntryFieldExtractor.addTextElement(array, "description", (new StringBuilder()).append(getGroupPath()).append("/[http://search.yahoo.com/mrss/]description").toString());
    }

    /**
     * Builds the media group element path under the item path, so group rules follow whatever path
     * a subclass returns.
     */
    public String getGroupPath() {
        return (new StringBuilder()).append(getItemPath()).append("/[http://search.yahoo.com/mrss/]group").toString();
    }

}
