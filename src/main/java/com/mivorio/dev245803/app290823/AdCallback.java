package com.mivorio.dev245803.app290823;

/**
 * Stand-in: the listener an ad provider reports to. No ad service is rebuilt, so nothing reports.
 */
public interface AdCallback {
}
