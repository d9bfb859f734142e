/*
 * Receives the results of one parse as two lists, apps and weights.
 */
package com.mivorio.dev245803.app290823;

import java.util.List;

public interface FeedCallback
{

    public abstract void onParsed(List apps, List weights);
}
