package co.cyrovio.flattimer.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;

import co.cyrovio.flattimer.R;

public class WebPagesTest extends SettingsTestBase {

    @Test
    public void privacyAndOpenSourcePagesShowTheirHtml() {
        assertPage(openFromSettings(Personal.class), R.string.Personal);
        assertPage(openFromSettings(OpenSauce.class), R.string.OpenSauce);
    }

    private static void assertPage(Activity page, int html) {
        WebView webView = page.findViewById(R.id.webview);
        assertEquals(page.getString(html), shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html; charset=utf-8", shadowOf(webView).getLastLoadDataWithBaseURL().mimeType);
    }
}
