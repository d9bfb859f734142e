/*
 * Fills a rule list for the entry parser. Each entry field that has a configured path gets a
 * TrimmedTextRule, the ITEM path gets an EntryWriter built with this extractor, and then come
 * entryRules' base rules and either its YouTube rules or its media rules.
 */
package com.mivorio.dev245803.app290823;

import com.xmlparser.rules.core.RuleType;

import java.util.ArrayList;
import java.util.Map;

public final class RSSEntryFieldExtractor {

	/**
	 * Adds a text rule that maps the element at path to field.
	 */
	public static void addTextElement(ArrayList list, String field, String path) {
		list.add(new TrimmedTextRule(RuleType.CHARACTER, path, new String[]{}, field));
	}

	public final void addRules(ArrayList list, EntryRules entryRules, boolean haveMediaRss,
			boolean feedIsYoutube, boolean keepMediaLinks) {

		// Only fields with a configured path get a rule, and rules are added in the order below.
		Map fieldPaths = entryRules.getFieldPaths();
		String field;

		field = (String) fieldPaths.get("title");
		if (field != null) {
			addTextElement(list, "title", field);
		}

		field = (String) fieldPaths.get("link");
		if (field != null) {
			addTextElement(list, "link", field);
		}

		field = (String) fieldPaths.get("description");
		if (field != null) {
			addTextElement(list, "description", field);
		}

		field = (String) fieldPaths.get("content");
		if (field != null) {
			addTextElement(list, "content", field);
		}

		field = (String) fieldPaths.get("pubdate");
		if (field != null) {
			addTextElement(list, "pubdate", field);
		}

		field = (String) fieldPaths.get("updated");
		if (field != null) {
			addTextElement(list, "updated", field);
		}

		field = (String) fieldPaths.get("encoded");
		if (field != null) {
			addTextElement(list, "encoded", field);
		}

		field = (String) fieldPaths.get("ITEM");
		if (field != null) {
			// The ITEM path gets an EntryWriter instead of a text rule.
			list.add(new EntryWriter(this, RuleType.TAG, field));
		}

		// The base rules always follow the field rules and the entry writer, whatever the flags
		// are.
		entryRules.addBaseRules(list);
		// YouTube rules replace media rules. feedIsYoutube is false in that branch, so the media
		// call always passes true.
		if (feedIsYoutube) {
			entryRules.addYoutubeRules(list);
		}
		else if (haveMediaRss) {
			entryRules.addMediaRules(list, !feedIsYoutube, keepMediaLinks);
		}
	}
}
