/*
 * Relays each result posted to this ResultReceiver to a listener held only through a weak
 * reference, so the receiver never keeps that listener alive.
 */
package com.cytera.datasource;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

public class DataResultsReceiver extends ResultReceiver {
    public WeakReference<ResultListener> listenerRef;

    public DataResultsReceiver(Handler handler) {
        super(handler);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before a listener is set, or after it has been collected, are
        // dropped silently.
        ResultListener listener = (listenerRef != null) ? listenerRef.get() : null;
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }
}
