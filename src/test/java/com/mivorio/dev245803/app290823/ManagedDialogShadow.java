/*
 * Replaces ShadowActivity's dialog handling with pass-through calls. Each overridden method builds
 * a direct reflector on the real activity and forwards its arguments unchanged, returning the
 * framework's result where there is one.
 */
package com.mivorio.dev245803.app290823;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for the screens' managed dialogs: Robolectric's ShadowActivity keeps a dialog
 * map of its own, so these run Android's Activity code instead, which prepares a dialog on each
 * show, dismisses it on remove and restores a showing one after a rotation. Registered for the
 * whole test tree in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    /**
     * direct = true makes the reflector call the real Activity methods and bypass this shadow.
     * Without it, forwarding would enter these same overrides again and recurse.
     */
    @ForType(value = Activity.class, direct = true)
    interface FrameworkDialogs {
        void showDialog(int id);

        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }

    /**
     * A new reflector is made on each call, bound to realActivity, the activity this shadow is
     * attached to.
     */
    private FrameworkDialogs framework() {
        return reflector(FrameworkDialogs.class, realActivity);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        framework().showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return framework().showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        framework().dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        framework().removeDialog(id);
    }
}
