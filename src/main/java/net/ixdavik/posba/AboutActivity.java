/*
 * Shows a screen whose only content is a web view loading a bundled HTML asset. View lookups go
 * through a lazily built map, so each id is resolved once.
 */
package net.ixdavik.posba;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

public final class AboutActivity extends android.support.v7.app.AppCompatActivity {
    private HashMap<Integer, View> viewCache;

    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // A null from findViewById is stored too, so a missing id is looked up again on every
        // call.
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        ((WebView) findCachedViewById(R.id.about_webview)).loadUrl("file:///android_asset/about.html");
    }
}
