/*
 * Handler that holds its target only weakly, passes it to onMessage, and drops a message once the
 * target has been collected.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> reference;

    public WeakHandler(Looper looper, T obj) {
        super(looper);
        reference = new WeakReference<T>(obj);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (reference.get() == null) return;
        onMessage(reference.get(), msg);
    }

    protected abstract void onMessage(T obj, Message msg);
}
