/*
 * Reuses every RdfItemParser path with the RSS 0.90 namespace in place of the RSS 1.0 one, for
 * items and the channel image alike.
 */
package com.mivorio.dev245803.app290823;

/**
 * Rule set for RSS 0.90, the older RDF format, whose items live in the Netscape namespace; its
 * paths never meet RdfItemParser's, so no item is written twice.
 */
public final class RdfFeedParser extends RdfItemParser
{
    public RdfFeedParser()
    {
        super("[http://my.netscape.com/rdf/simple/0.9/]");
    }
}
