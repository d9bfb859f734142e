/*
 * Rule on the item element that turns the collected FeedEntry into one stored row when the item's
 * closing tag is parsed. It first fills empty description or content from encoded and falls back
 * from pubDate to updated. It then picks a thumbnail and builds a plain-text summary. The row is
 * inserted through the entry's content resolver. When the thumbnail downloads and decodes, a JPEG
 * is written to the inserted row's stream.
 */
package com.mivorio.dev245803.app290823;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

final class EntryWriter extends Rule
{
    final RSSEntryFieldExtractor owner;

    EntryWriter(RSSEntryFieldExtractor owner, RuleType type, String path, String... attributeNames)
    {
        super(type, path, attributeNames);
        this.owner = owner;
    }

    @Override
    public final void handleParsedTag(boolean isStart, Object user)
    {
        FeedEntry feedentry = (FeedEntry)user;
        // A start tag resets the entry for the next item and writes nothing.
        if(isStart)
        {
            feedentry.reset();
            return;
        }
        // A closing tag seen while inItem is false inserts nothing.
        if(!feedentry.inItem)
        {
            return;
        }
        ContentValues contentvalues = new ContentValues();
        // An empty or null description or content is filled from encoded, but only when encoded
        // has text.
        if((feedentry.description == null || feedentry.description.equals("")) && feedentry.encoded != null && !feedentry.encoded.equals(""))
            feedentry.description = feedentry.encoded;
        if((feedentry.content == null || feedentry.content.equals("")) && feedentry.encoded != null && !feedentry.encoded.equals(""))
            feedentry.content = feedentry.encoded;
        // pubDate must be non-null here. If it still equals defaultDate, a non-empty updated takes
        // its place; otherwise has_date is stored as false.
        if(feedentry.pubDate.equals(feedentry.defaultDate))
        {
            if(feedentry.updated == null || feedentry.updated.equals(""))
                feedentry.hasDate = false;
            else
            {
                feedentry.pubDate = feedentry.updated;
                feedentry.hasDate = true;
            }
        } else
        {
            feedentry.hasDate = true;
        }
        // Thumbnail fallback order is the parsed thumb, then mediaLink. The channel image is used
        // only when none of description, content or encoded contains an image according to
        // hasImage.
        if(feedentry.thumbnailsEnabled && (feedentry.thumb == null || feedentry.thumb.equals("")))
            feedentry.thumb = feedentry.mediaLink;
        if(feedentry.thumbnailsEnabled && (feedentry.thumb == null || feedentry.thumb.equals(""))
                && !feedentry.hasImage(feedentry.description) && !feedentry.hasImage(feedentry.content) && !feedentry.hasImage(feedentry.encoded))
            feedentry.thumb = feedentry.channelImage;

        contentvalues.put("title", feedentry.title);
        contentvalues.put("link", feedentry.link);
        contentvalues.put("media_link", feedentry.mediaLink);
        contentvalues.put("description", feedentry.description);
        contentvalues.put("content", feedentry.content);
        contentvalues.put("channel_id", Long.valueOf(feedentry.channelId));
        contentvalues.put("pubdate", feedentry.pubDate);
        contentvalues.put("updated", feedentry.updated);
        contentvalues.put("thumb", feedentry.thumb);
        // The summary comes from description, or from content when description is empty. Jsoup
        // reduces the HTML to body text, so "<p>Hi <b>there</b></p>" becomes "Hi there".
        String s = feedentry.description;
        if(s == null || s.equals(""))
            s = feedentry.content;
        Document document = Jsoup.parse(s);
        if(document == null)
            document = Jsoup.parseBodyFragment(s);
        if(document != null)
            s = document.body().text();
        // Caps the summary at 300 characters; a 450-character text keeps characters 0 to 299.
        if(s.length() > 300)
            s = s.substring(0, 300);
        contentvalues.put("summary", s);
        contentvalues.put("has_date", Boolean.valueOf(feedentry.hasDate));
        Bitmap bitmap = null;
        // The download runs synchronously inside the parse callback and only when thumbnails are
        // enabled and a URL is present.
        if(feedentry.thumbnailsEnabled && feedentry.thumb != null && !feedentry.thumb.equals(""))
        {
            try
            {
                // First pass only reads the image bounds to pick a sample size.
                InputStream imageStream = new URL(feedentry.thumb).openStream();
                BufferedInputStream bufferedStream = new BufferedInputStream(imageStream, 4096);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this pass reads only outWidth and outHeight and
                // returns no bitmap.
                BitmapFactory.decodeStream(new ImageStreamWrapper(bufferedStream), null, options);
                // A width or height of -1 means no bounds were read, so options become null and
                // the second decode uses defaults.
                if(options.outWidth != -1 && options.outHeight != -1)
                {
                    boolean scaleByHeight;
                    // Scales by whichever side is farther from 100. For 800x600, 500 is less than
                    // 700, so the width is used.
                    if(Math.abs(options.outHeight - 100) < Math.abs(options.outWidth - 100))
                        scaleByHeight = false;
                    else
                        scaleByHeight = true;
                    // Only images over 40000 pixels are subsampled, using the largest power of two
                    // not above side/100. For an 800-wide image that is 800/100 = 8, giving sample
                    // size 8 and about 100x75.
                    if(options.outHeight * options.outWidth > 40000)
                        options.inSampleSize = (int)Math.pow(2D, Math.floor(Math.log(scaleByHeight ? options.outHeight / 100 : options.outWidth / 100) / Math.log(2D)));
                    options.inJustDecodeBounds = false;
                } else
                {
                    options = null;
                }
                // The first stream was consumed by the bounds pass, so it is closed and the URL is
                // opened a second time.
                bufferedStream.close();
                if(imageStream != null)
                    imageStream.close();
                imageStream = new URL(feedentry.thumb).openStream();
                bufferedStream = new BufferedInputStream(imageStream, 4096);
                bitmap = BitmapFactory.decodeStream(new ImageStreamWrapper(bufferedStream), null, options);
                // A failed decode, or any exception in the block, stores an empty thumb so the row
                // keeps no unusable URL.
                if(bitmap == null)
                    contentvalues.put("thumb", "");
                bufferedStream.close();
                if(imageStream != null)
                    imageStream.close();
            }
            catch(Exception exception)
            {
                contentvalues.put("thumb", "");
            }
        }
        // The returned row Uri is where the compressed image is written.
        Uri uri = feedentry.resolver.insert(EntriesContract.CONTENT_URI, contentvalues);
        if(bitmap != null)
            try
            {
                OutputStream outputstream = feedentry.resolver.openOutputStream(uri, "w");
                // JPEG at quality 50. Failures while writing are swallowed, leaving the row
                // inserted without image data.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputstream);
                outputstream.flush();
                outputstream.close();
            }
            catch(Exception exception1) { }
    }
}
