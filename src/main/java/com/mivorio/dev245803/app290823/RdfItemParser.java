/*
 * Builds element paths for RSS 1.0 feeds, writing each namespace in square brackets before the
 * local name. getItemPath gives the item path under the rdf:RDF root, getFieldPaths builds each
 * field path from it, and addBaseRules adds the channel image URL rule. The item namespace is
 * fixed at construction, which lets RdfFeedParser reuse every path with another namespace.
 */
package com.mivorio.dev245803.app290823;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rule set for RSS 1.0 (RDF): items are siblings of the channel under /rdf:RDF.
 */
public class RdfItemParser extends EntryRules
{
    static final String RDF = "[http://www.w3.org/1999/02/22-rdf-syntax-ns#]";
    private final String ns;

    public RdfItemParser()
    {
        this("[http://purl.org/rss/1.0/]");
    }

    RdfItemParser(String itemNamespace)
    {
        ns = itemNamespace;
    }

    @Override
    public final Map getFieldPaths()
    {
        Map fields = new HashMap();
        // Title, link and description use the item namespace. Date and encoded use fixed Dublin
        // Core and content-module namespaces, so they are the same for the 0.90 subclass.
        fields.put("title", getItemPath() + "/" + ns + "title");
        fields.put("link", getItemPath() + "/" + ns + "link");
        fields.put("description", getItemPath() + "/" + ns + "description");
        fields.put("pubdate", getItemPath() + "/[http://purl.org/dc/elements/1.1/]date");
        fields.put("encoded", getItemPath() + "/[http://purl.org/rss/1.0/modules/content/]encoded");
        // The ITEM key maps to the item path itself rather than to a field inside it.
        fields.put("ITEM", getItemPath());
        return fields;
    }

    @Override
    public final void addBaseRules(ArrayList array)
    {
        RSSEntryFieldExtractor.addTextElement(array, "channel_image", "/" + RDF + "RDF/" + ns + "image/" + ns + "url");
    }

    @Override
    public final String getItemPath()
    {
        return "/" + RDF + "RDF/" + ns + "item";
    }
}
