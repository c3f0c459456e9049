/*
 * Shows short messages in one shared toast that uses a custom layout. The toast and its message
 * text view live in static fields. show creates them on the first call, or whenever the toast
 * field has been set back to null. After that it only replaces the text and duration and shows the
 * same toast again, so repeated calls reuse one toast instead of creating new ones.
 */
package com.qc.ailed.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qc.ailed.R;

public final class ToastHelper {

    private static Toast toast;
    private static TextView messageView;

    /**
     * This is the single entry point for show, and its constructor is private.
     */
    public static final ToastHelper.Companion companion = new ToastHelper.Companion();

    public static final Toast getToast() {
        return toast;
    }

    public static final void setToast(Toast toast) {
        ToastHelper.toast = toast;
    }

    public static final TextView getMessageView() {
        return messageView;
    }

    public static final void setMessageView(TextView messageView) {
        ToastHelper.messageView = messageView;
    }

    public static final class Companion {

        private Companion() {
        }

        public final void show(Context context, String text, int duration) {

            // The first call builds one toast with the custom layout; later calls only change its text.
            if (getToast() != null) {
                getMessageView().setText(text);
            } else {
                // Only the context passed on this building call creates the toast and its view;
                // contexts passed on later calls are not used.
                setToast(new Toast(context));
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.transient_notification, null);
                setMessageView((TextView) view.findViewById(R.id.tvMessage));
                getMessageView().setText(text);
                getToast().setView(view);
            }

            getToast().setDuration(duration);
            getToast().show();
        }
    }
}
