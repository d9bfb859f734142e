/*
 * Stands in as an AdProvider with no ad: it creates no view, reports zero size, and answers false
 * to availability, setup, view ownership and attach, so callers see that nothing can be shown.
 */
package com.mivorio.dev245803.app290823;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdProvider extends AdProvider {
    @Override
    public final View createView(LayoutInflater inflater) {
        return null;
    }

    @Override
    protected final int getAdWidth() {
        return 0;
    }

    @Override
    protected final int getAdHeight() {
        return 0;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean initialize(Activity activity) {
        return false;
    }

    @Override
    protected final boolean ownsView(View view) {
        return false;
    }

    @Override
    public final boolean attach(Activity activity, ViewGroup container, AdCallback callback) {
        return false;
    }
}
