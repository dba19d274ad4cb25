/*
 * Displays HTML text taken from a string resource in a WebView, with JavaScript enabled and
 * vertical scrolling on.
 */
package co.cyrovio.flattimer.settings;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.cyrovio.flattimer.R;

public class OpenSauce extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_web);

        WebView webView = findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);

        String data = getString(R.string.OpenSauce);
        // The text is loaded as UTF-8 HTML with no base URL and no history URL.
        webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "utf-8", null);
    }
}
