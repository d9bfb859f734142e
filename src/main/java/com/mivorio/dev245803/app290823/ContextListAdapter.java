/*
 * An ArrayAdapter of CharSequence rows drawn with the platform's single-TextView layout, so each
 * added item shows as its text.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Base list adapter bound to a context: one text row per item added.
 */
public class ContextListAdapter extends ArrayAdapter<CharSequence> {

    public ContextListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
