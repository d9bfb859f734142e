/*
 * Tells the generic entry rule engine where Atom data lives. getItemPath names the entry element,
 * and getFieldPaths maps field keys to child element paths. addBaseRules adds attribute rules for
 * links and xml:base, plus the feed logo.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.RuleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rule set for Atom 1.0 entries under /feed/entry. The link comes from the link elements'
 * attributes, never from their (empty) text.
 */
public final class FeedRules extends EntryRules
{
    /**
     * Namespaced names are written as the namespace URI in brackets before the local name.
     */
    private static final String ATOM = "[http://www.w3.org/2005/Atom]";
    private static final String XML_BASE = "[http://www.w3.org/XML/1998/namespace]base";

    @Override
    public final Map getFieldPaths()
    {
        Map fields = new HashMap();
        fields.put("title", getItemPath() + "/" + ATOM + "title");
        fields.put("description", getItemPath() + "/" + ATOM + "summary");
        fields.put("content", getItemPath() + "/" + ATOM + "content");
        fields.put("pubdate", getItemPath() + "/" + ATOM + "published");
        fields.put("updated", getItemPath() + "/" + ATOM + "updated");
        // ITEM maps to the entry path itself rather than to a child.
        fields.put("ITEM", getItemPath());
        return fields;
    }

    @Override
    public final void addBaseRules(ArrayList array)
    {
        // rel, type, href: AtomLinkRule decides at href with the other two already seen.
        array.add(new AtomLinkRule(this, RuleType.ATTRIBUTE, getItemPath() + "/" + ATOM + "link", "rel", "type", "href"));
        array.add(new XmlBaseRule(this, RuleType.ATTRIBUTE, getItemPath(), XML_BASE));
        // The feed-level xml:base is read on the root feed element; the entry-level one is read on
        // each entry.
        array.add(new FeedXmlBaseRule(this, RuleType.ATTRIBUTE, "/" + ATOM + "feed", XML_BASE));
        RSSEntryFieldExtractor.addTextElement(array, "channel_image", "/" + ATOM + "feed/" + ATOM + "logo");
    }

    @Override
    public final String getItemPath()
    {
        return "/" + ATOM + "feed/" + ATOM + "entry";
    }
}
