/*
 * Holds a path, a rule type and a list of attribute names, all fixed when a subclass is built.
 * Every callback is empty here, so a subclass overrides only the one its type uses; the user
 * object passed to each callback is opaque to this class.
 */
package com.xmlparser.rules.core;

/**
 * A callback bound to one element path, such as "/rss/channel/item" or
 * "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry". Subclasses override
 * the callback that matches their type.
 */
public abstract class Rule {
    private final RuleType type;
    private final String path;
    private final String[] attributeNames;

    protected Rule(RuleType type, String path, String... attributeNames) {
        this.type = type;
        this.path = path;
        // The varargs array is kept as given, and getAttributeNames returns that same array, so
        // its indexes are the ones handleParsedAttribute receives; a rule built with no names gets
        // an empty array.
        this.attributeNames = attributeNames;
    }

    public RuleType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String[] getAttributeNames() {
        return attributeNames;
    }

    /** ATTRIBUTE rules: value of attribute index in getAttributeNames(), null when absent. */
    public void handleParsedAttribute(int index, String value, Object user) {
    }

    /** CHARACTER rules: all text inside the element, descendants included, at its end tag. */
    public void handleParsedText(String text, Object user) {
    }

    /** TAG rules: the element's start (true) and end (false). */
    public void handleParsedTag(boolean isStart, Object user) {
    }
}
