/*
 * Builds an element path for each start tag and fires only the rules registered under that exact
 * path. Two parallel stacks are pushed on a start tag and popped on the matching end tag: one
 * holds the element's path and the other its text buffer. Text events feed every open buffer. The
 * constructor groups the rules once. Each parse call keeps its stacks in local variables, so the
 * same rules can serve several documents.
 */
package com.feed.parser;

import android.util.Xml;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Namespace-aware pull parser that fires rules by element path. A path step is the local name,
 * prefixed with "[namespace-uri]" when the element has a namespace; paths are compared as whole
 * strings. On a start tag TAG rules fire first, then ATTRIBUTE rules once per listed attribute (null
 * when absent); on the end tag CHARACTER rules get the element's text, then TAG rules fire.
 */
public class XmlParser {
    /**
     * Rules grouped by exact path, kept in array order; several rules may share a path and then
     * fire in that order.
     */
    private final Map<String, List<Rule>> rulesByPath = new HashMap<String, List<Rule>>();
    /**
     * Volatile so a stop() from another thread reaches the loop condition; it is never reset, so
     * any later parse returns after its first event.
     */
    private volatile boolean stopped;

    public XmlParser(Rule[] rules) {
        for (Rule rule : rules) {
            List<Rule> list = rulesByPath.get(rule.getPath());
            if (list == null) {
                list = new ArrayList<Rule>();
                rulesByPath.put(rule.getPath(), list);
            }
            list.add(rule);
        }
    }

    /** May be called from another thread; parse then returns at the next event. */
    public void stop() {
        stopped = true;
    }

    /** Parses the stream, which is left open, handing user to every callback. */
    public void parse(InputStream in, Object user) throws XmlParseException {
        // Indexed by depth: paths.get(d) and texts.get(d) belong to the same open element, so both
        // are always pushed and popped together.
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            // Stopping leaves open elements without their end-tag callbacks.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !stopped; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // The document element's parent is "", so rss then channel gives "/rss" then
                    // "/rss/channel"; an item element in namespace ns gives
                    // "/rss/channel/[ns]item".
                    String parent = paths.isEmpty() ? "" : paths.get(paths.size() - 1);
                    String path = parent + "/" + step(parser.getNamespace(), parser.getName());
                    paths.add(path);
                    List<Rule> rules = rulesByPath.get(path);
                    // A buffer exists only where a CHARACTER rule listens, so the CHARACTER branch
                    // at the end tag always finds a non-null buffer for the same path.
                    texts.add(rules != null && hasType(rules, RuleType.CHARACTER) ? new StringBuilder() : null);
                    if (rules != null) {
                        startElement(parser, rules, user);
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // Text goes to every open buffer, so an element's text also holds its
                    // descendants' text, concatenated in document order.
                    for (StringBuilder text : texts) {
                        if (text != null) text.append(parser.getText());
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Pops the path its start tag pushed; the parser rejects mismatched tags, so
                    // the stacks stay aligned.
                    List<Rule> rules = rulesByPath.get(paths.remove(paths.size() - 1));
                    StringBuilder text = texts.remove(texts.size() - 1);
                    if (rules != null) {
                        for (Rule rule : rules) {
                            if (rule.getType() == RuleType.CHARACTER) rule.handleParsedText(text.toString(), user);
                        }
                        for (Rule rule : rules) {
                            if (rule.getType() == RuleType.TAG) rule.handleParsedTag(false, user);
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Both failure kinds keep the original as cause, so callers need catch only
            // XmlParseException.
            throw new XmlParseException(e.getMessage(), e);
        } catch (IOException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }

    private static void startElement(XmlPullParser parser, List<Rule> rules, Object user) {
        // Every TAG rule fires before any ATTRIBUTE rule of the path, whatever their order in the
        // list.
        for (Rule rule : rules) {
            if (rule.getType() == RuleType.TAG) rule.handleParsedTag(true, user);
        }
        for (Rule rule : rules) {
            if (rule.getType() != RuleType.ATTRIBUTE) continue;
            String[] names = rule.getAttributeNames();
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                String namespace = "";
                // "[ns]href" splits into namespace "ns" and local name "href"; a bare name keeps
                // namespace "", which namespace-aware parsing uses for unprefixed attributes.
                if (name.startsWith("[")) {
                    namespace = name.substring(1, name.indexOf(']'));
                    name = name.substring(name.indexOf(']') + 1);
                }
                // The index i tells the rule which of its names this value belongs to; a missing
                // attribute gives null.
                rule.handleParsedAttribute(i, parser.getAttributeValue(namespace, name), user);
            }
        }
    }

    private static boolean hasType(List<Rule> rules, RuleType type) {
        for (Rule rule : rules) {
            if (rule.getType() == type) return true;
        }
        return false;
    }

    private static String step(String namespace, String name) {
        // Null and empty namespaces both give the bare name, so such steps are written without
        // brackets.
        return namespace == null || namespace.length() == 0 ? name : "[" + namespace + "]" + name;
    }
}
