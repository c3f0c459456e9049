/*
 * Lets the user pick camera or album as a photo source, passes the choice to a PhotoSourceListener
 * and then closes.
 */
package com.qc.ailed.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.qc.ailed.R;

public final class PhotoSourceDialog extends b.a.a.a.a.a_2 implements View.OnClickListener {

    private final Context context;
    /**
     * Read when a button is clicked, so it can be set or changed after the view is built.
     */
    private PhotoSourceListener listener;


    public final void setListener(PhotoSourceListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates dialog_album_option and sends clicks on cancel, camera and album to onClick.
     */
    @Override
    protected View a() {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.dialog_album_option, null);
        view.findViewById(R.id.mTvCancel).setOnClickListener(this);
        view.findViewById(R.id.mTvCamera).setOnClickListener(this);
        view.findViewById(R.id.mTvAlbum).setOnClickListener(this);
        return view;
    }

    /**
     * Album and camera each call their listener method if one is set, cancel reaches default, and
     * the dialog is dismissed in every case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvAlbum: {
                if (listener != null) {
                    listener.onAlbum();
                }
                break;
            }
            case R.id.mTvCamera: {
                if (listener != null) {
                    listener.onCamera();
                }
                break;
            }
            default:
                break;
        }

        this.dismiss();
    }

    public PhotoSourceDialog(Context context) {
        super(context, true);
        this.context = context;
    }

    public interface PhotoSourceListener {

        void onCamera();

        void onAlbum();
    }
}
