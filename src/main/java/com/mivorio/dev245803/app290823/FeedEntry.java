/*
 * Collects one feed item at a time. reset clears the per-item fields, and setValue stores each
 * parsed value by key, resolving link values against the item's or the feed's xml:base. hasImage
 * tests markup for an img tag.
 */
package com.mivorio.dev245803.app290823;

import android.content.ContentResolver;

import java.net.URI;
import java.util.regex.Pattern;

/**
 * The parse user object: the rules fill one item's fields through setValue, and EntryWriter turns
 * them into a row at the item's end tag.
 */
public final class FeedEntry {
    /**
     * Matches "<img" followed by whitespace, ">" or "/", in any case, so "<image" and "<imgx" do
     * not count.
     */
    private static final Pattern IMG_TAG = Pattern.compile("<img[\\s>/]", Pattern.CASE_INSENSITIVE);

    final ContentResolver resolver;
    final long channelId;
    final boolean thumbnailsEnabled;
    boolean inItem;
    String title = "";
    String link = "";
    String description = "";
    String content = "";
    String encoded = "";
    /** Never a parsed value, so a pubDate still equal to it means the item had no date. */
    final String defaultDate = "";
    String pubDate = defaultDate;
    String updated = "";
    boolean hasDate;
    String thumb = "";
    String mediaLink = "";
    String channelImage = "";
    private String xmlbase;
    private String feedXmlbase;

    public FeedEntry(ContentResolver resolver, long channelId, boolean thumbnailsEnabled) {
        this.resolver = resolver;
        this.channelId = channelId;
        this.thumbnailsEnabled = thumbnailsEnabled;
    }

    /** Starts a new item; the channel image and the feed's xml:base carry over. */
    void reset() {
        inItem = true;
        title = link = description = content = encoded = updated = thumb = mediaLink = "";
        pubDate = defaultDate;
        hasDate = false;
        // The item's own xml:base is cleared, so a base from one item never resolves the next
        // item's links.
        xmlbase = null;
    }

    /** Stores a parsed value; link, thumb and media_link are resolved against xml:base. */
    void setValue(String key, String value) {
        // Resolution uses whatever base was stored before this call, so an xml:base must arrive
        // before the links it applies to.
        if ("link".equals(key) || "thumb".equals(key) || "media_link".equals(key)) {
            value = resolve(value);
        }
        // Unknown keys are ignored; a repeated key overwrites the earlier value.
        if ("title".equals(key)) title = value;
        else if ("link".equals(key)) link = value;
        else if ("description".equals(key)) description = value;
        else if ("content".equals(key)) content = value;
        else if ("encoded".equals(key)) encoded = value;
        else if ("pubdate".equals(key)) pubDate = value;
        else if ("updated".equals(key)) updated = value;
        else if ("thumb".equals(key)) thumb = value;
        else if ("media_link".equals(key)) mediaLink = value;
        else if ("channel_image".equals(key)) channelImage = value;
        else if ("xmlbase".equals(key)) xmlbase = value;
        else if ("feed_xmlbase".equals(key)) feedXmlbase = value;
    }

    boolean hasImage(String html) {
        return html != null && IMG_TAG.matcher(html).find();
    }

    private String resolve(String value) {
        // The item's base wins over the feed's; base "/feeds/a/" with value "b.mp3" gives
        // "/feeds/a/b.mp3".
        String base = xmlbase != null ? xmlbase : feedXmlbase;
        if (value == null || base == null) {
            return value;
        }
        try {
            return new URI(base.trim()).resolve(value.trim()).toString();
        } catch (Exception e) {
            return value;
        }
    }
}
