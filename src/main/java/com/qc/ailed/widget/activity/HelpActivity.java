package com.qc.ailed.widget.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.qc.ailed.R;

import java.util.HashMap;

/**
 * Shows the help page in a WebView with a back button.
 */
public final class HelpActivity extends AppCompatActivity {

    private HashMap _$_findViewCache;

    /**
     * Per-id view cache. A null lookup is retried on the next call.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View) this._$_findViewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this._$_findViewCache.put(id, view);
        }

        return view;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must come first, because the lookups below search it.
        this.setContentView(R.layout.activity_help);
        (
                (ImageButton) this._$_findCachedViewById(R.id.activity_timerlist_btnBack))
                .setOnClickListener(new View.OnClickListener() {
                    // The back button is found under the id activity_timerlist_btnBack, so
                    // activity_help must contain a view with that id.
                    public final void onClick(View it) {
                        finish();
                    }
                });
        ((WebView) this._$_findCachedViewById(R.id.webView)).loadUrl("http://help.example/instructions.html");
    }
}
