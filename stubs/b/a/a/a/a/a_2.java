/*
 * Dialog base whose onCreate sets the view from the abstract builder as content, then gives the
 * window a flat theme background, bottom gravity and full width.
 */
package b.a.a.a.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Stand-in for the obfuscated library class b.a.a.a.a.a_2, which can't be had: the base of the
 * bottom menu dialogs. It shows the view that a() builds at the bottom of the window, full width,
 * with no title. The boolean says whether a touch outside the dialog closes it.
 */
public abstract class a_2 extends Dialog {

    public a_2(Context context, boolean cancelOnTouchOutside) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    /**
     * Builds the content view. Called once, when the dialog is first shown, so the subclass
     * fields (set after super) are ready.
     */
    protected abstract View a();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(a());
        Window window = getWindow();
        // A plain background of the theme colour instead of the inset dialog frame, so the
        // content reaches both edges.
        TypedValue background = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        window.setBackgroundDrawable(new ColorDrawable(background.data));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
