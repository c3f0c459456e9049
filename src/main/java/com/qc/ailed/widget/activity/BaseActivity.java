/*
 * Gives activities a reusable spinner progress dialog, a confirm dialog with one button and a view
 * lookup cache for each activity. The progress dialog is kept in a field between showProgress and
 * dismissProgress, so repeated showProgress calls reuse one dialog and only change its message.
 * findCachedView remembers findViewById results by id and is meant to be called after
 * setContentView.
 */
package com.qc.ailed.widget.activity;

import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.HashMap;

/**
 * 描述:
 * 1.显示在等待的对话框
 * 2.显示确认对话框
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Null until the first showProgress and again after dismissProgress, so the next showProgress
     * builds a fresh dialog.
     */
    private ProgressDialog progressDialog;

    public BaseActivity getActivity() {
        return this;
    }


    public final void showProgress(String message){
        Intrinsics.checkParameterIsNotNull(message, "message");

        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    public final synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public final void showConfirmDialog(String title, String message, ResultListener listener) {
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        // Not cancelable, so back or an outside tap cannot close it; the single button is the only
        // way out and always reports true to the listener.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onResult(true);
            }
        }).show();
    }

    public interface ResultListener {
        void onResult(boolean result) ;
    }


    private HashMap<Integer, View> viewCache;





    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        // A lookup that found nothing is stored as null, so the next call for that id runs
        // findViewById again.
        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}//end of class
