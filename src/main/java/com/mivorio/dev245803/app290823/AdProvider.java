/*
 * Abstract base for banner ad providers: a subclass builds and sizes the ad view, reports whether
 * it can serve ads, sets itself up against an Activity and attaches its view to a container,
 * reporting to an AdCallback.
 */
package com.mivorio.dev245803.app290823;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in: the base of a banner ad provider. No ad service is rebuilt; NullAdProvider is the only
 * provider.
 */
public abstract class AdProvider {

    public abstract View createView(LayoutInflater inflater);

    protected abstract int getAdWidth();

    protected abstract int getAdHeight();

    protected abstract boolean isAvailable();

    public abstract boolean initialize(Activity activity);

    protected abstract boolean ownsView(View view);

    public abstract boolean attach(Activity activity, ViewGroup container, AdCallback callback);
}
