/*
 * A Runnable that shows the message as a long Toast; it must run on the main thread, and a null
 * message shows as "null".
 */
package com.mivorio.dev245803.app290823;

import android.widget.Toast;

/** Shows a feed error to the user; posted to the main thread by RssService. */
final class ErrorNotifier implements Runnable {
    private final RssService owner;
    private final String message;

    ErrorNotifier(RssService owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(owner, String.valueOf(message), Toast.LENGTH_LONG).show();
    }
}
