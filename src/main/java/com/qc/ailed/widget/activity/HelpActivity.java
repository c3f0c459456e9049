/*
 * Shows a help screen: a web view loads a fixed help page when the activity is created, and the
 * back button finishes the activity. Views are found through findCachedView, which remembers
 * findViewById results by id.
 */
package com.qc.ailed.widget.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.qc.ailed.R;

import java.util.HashMap;

public final class HelpActivity extends AppCompatActivity {

    private HashMap<Integer, View> viewCache;

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because findCachedView searches it.
        this.setContentView(R.layout.activity_help);
        (
                (ImageButton) this.findCachedView(R.id.activity_timerlist_btnBack))
                .setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        finish();
                    }
                });
        ((WebView) this.findCachedView(R.id.webView)).loadUrl("http://help.example/instructions.html");
    }
}
