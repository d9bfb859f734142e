/*
 * A list that is told through applyEmptyView which view to show while empty.
 */
package com.mivorio.dev245803.app290823;

import android.view.View;

/**
 * A list that sets its empty view on itself when asked, while its own setEmptyView forwards elsewhere.
 */
public interface EmptyViewHost {
    void applyEmptyView(View emptyView);
}
