/*
 * Checked exception that XmlParser throws, wrapping the pull parser's or the stream's failure as
 * cause.
 */
package com.feed.parser;

/** The document is not well-formed XML. */
public class XmlParseException extends Exception {
    public XmlParseException(String message) {
        super(message);
    }

    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
