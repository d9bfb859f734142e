package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

/**
 * Stores the text under fieldName with leading whitespace stripped; trailing whitespace is kept.
 */
final class TrimmedTextRule extends Rule
{

    final String fieldName;

    TrimmedTextRule(RuleType c, String s, String as[], String s1)
    {
        super(c, s, as);
        fieldName = s1;
    }

    @Override
    public final void handleParsedText(String s, Object obj)
    {
        FeedEntry feedentry = (FeedEntry)obj;
        feedentry.setValue(fieldName, s.replaceAll("^\\s+", ""));
    }
}
