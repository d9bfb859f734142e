package com.mivorio.dev245803.app290823;

import android.os.AsyncTask;

/**
 * A track-info lookup the screens hold while dialog 3 shows, and cancel when it goes. Each task
 * hands its result to its callback on the main thread; a cancelled task calls none.
 */
abstract class TrackInfoAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
