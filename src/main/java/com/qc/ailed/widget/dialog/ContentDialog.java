/*
 * Wraps a given view in a Dialog with the mdailog style, and sizes and places the dialog window
 * each time it is shown. Width, height and gravity are read in show, so they must be set before
 * show to take effect.
 */
package com.qc.ailed.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.qc.ailed.R;

public class ContentDialog extends Dialog {

    protected ContentDialog self;
    protected Context context;
    protected View firstChild;

    public View contentView;
    protected int gravity;
    public int width = 0;
    public int height = 0;
    public boolean shown = false;



    public ContentDialog(Context context, View content) {
        super(context, R.style.mdailog);
        this.self = this;
        this.context = context;
        this.contentView = content;
        if (content instanceof ViewGroup) {
            // firstChild is the first child of a ViewGroup content, which is null when the group
            // has no children, or else the content view itself.
            firstChild = ((ViewGroup) content).getChildAt(0);
        } else {
            firstChild = content;
        }
        setContentView(contentView);
    }



    @Override
    public void show() {
        Window window = self.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A value of 0 means unset: a width or height of 0 becomes WRAP_CONTENT, and a gravity of
        // 0 becomes CENTER.
        lp.width = width != 0 ? width : WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = height != 0 ? height : WindowManager.LayoutParams.WRAP_CONTENT;

        if (gravity == 0) {
            gravity = Gravity.CENTER;
        }
        window.setGravity(gravity);
        // The attributes are applied before super.show so the window opens with this size and
        // position.
        window.setAttributes(lp);
        shown = true;
        super.show();
    }




}
