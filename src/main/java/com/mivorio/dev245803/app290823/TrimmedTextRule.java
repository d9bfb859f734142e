/*
 * Stores the matched element's text in the FeedEntry field named at construction, removing leading
 * whitespace only. For example, "\n  Title " becomes "Title ".
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

final class TrimmedTextRule extends Rule
{

    final String fieldName;

    TrimmedTextRule(RuleType type, String path, String[] attributeNames, String fieldName)
    {
        super(type, path, attributeNames);
        this.fieldName = fieldName;
    }

    @Override
    public final void handleParsedText(String text, Object user)
    {
        ((FeedEntry)user).setValue(fieldName, text.replaceAll("^\\s+", ""));
    }
}
