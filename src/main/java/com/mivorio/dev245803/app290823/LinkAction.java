/*
 * Three constants with no fields or methods; nothing here defines what each one selects.
 */
package com.mivorio.dev245803.app290823;

public enum LinkAction {
	SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER
}
