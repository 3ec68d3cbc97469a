package net.ixdavik.posba;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

public final class AboutActivity extends android.support.v7.app.AppCompatActivity {
    private HashMap _$_findViewCache;

    /**
     * Looks each view up once and keeps it in the map. A null result is stored too, so the next
     * call for that id runs findViewById again.
     */
    public View _$_findCachedViewById(int i) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }
        View view = (View) _$_findViewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            _$_findViewCache.put(i, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        ((WebView) _$_findCachedViewById(R.id.about_webview)).loadUrl("file:///android_asset/about.html");
    }
}
