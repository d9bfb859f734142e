/*
 * The three modes a Rule can listen for on its path.
 */
package com.xmlparser.rules.core;

/** What a rule listens for on its path: the element's attributes, its text, or its start and end. */
public enum RuleType {
    ATTRIBUTE, CHARACTER, TAG
}
