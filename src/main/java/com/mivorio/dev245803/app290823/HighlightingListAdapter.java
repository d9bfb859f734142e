/*
 * Wraps the list adapter's rows so every row view it returns gets the light list-selector drawable
 * as its background, giving each row a highlight state.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class HighlightingListAdapter extends ContextListAdapter {

    public HighlightingListAdapter(Context context) {
        super(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);
        // The superclass may return null, so the background is only set on a real view and null is
        // passed straight through.
        if (itemView != null)
            itemView.setBackgroundResource(R.drawable.dash_list_selector_holo_light);
        return itemView;
    }
}
