/*
 * Checks that HighlightingListAdapter rows get the dash_list_selector_holo_light background and
 * that it shows a different colour while pressed.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighlightingListAdapterTest {
    @Test
    public void rowsCarryTheSelectorWhosePressedStateShows() {
        Context context = RuntimeEnvironment.getApplication();
        HighlightingListAdapter adapter = new HighlightingListAdapter(context);
        adapter.add("row");
        Drawable background = adapter.getView(0, null, new FrameLayout(context)).getBackground();
        // The background must be created from that resource id, not merely look the same.
        assertEquals(R.drawable.dash_list_selector_holo_light, shadowOf(background).getCreatedFromResId());

        // Both states must resolve to ColorDrawables; the casts fail if the selector's items
        // change to another drawable type.
        background.setState(new int[] {android.R.attr.state_pressed});
        int pressed = ((ColorDrawable) background.getCurrent()).getColor();
        background.setState(new int[0]);
        assertNotEquals(pressed, ((ColorDrawable) background.getCurrent()).getColor());
    }
}
