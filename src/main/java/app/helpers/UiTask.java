package app.helpers;

import android.view.View;

/**
 * {@link Runnable} that dispatches a UI action on its view by an integer code.
 */
public final class UiTask implements Runnable {
    public final int code;
    public final View view;

    public UiTask(int code, View view) {
        this.code = code;
        this.view = view;
    }

    @Override public final void run() {
        // Code 1 is the long press; any other value does nothing.
        if (code == 1) view.performLongClick();
    }
}
