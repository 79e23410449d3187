package com.mivorio.dev230101.app308857;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so the screen can cancel whichever one is running.
 * The tasks call their listeners from the background thread.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
}
