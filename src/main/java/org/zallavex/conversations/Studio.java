/*
 * Builds a WebView with JavaScript enabled, registers a CTMBridge and an EcosystemBridge that each
 * hold this activity, loads index.html from the packaged assets and makes the WebView the whole
 * content view.
 */
package org.zallavex.conversations;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Launcher activity: shows the app's page from its assets and hands it both JavaScript bridges
 * under the names the page calls.
 */
public class Studio extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        // Both interfaces are added before loadUrl, so the first page load already sees them under
        // the names the page script uses.
        page.addJavascriptInterface(new CTMBridge(this), "CTMBridge");
        page.addJavascriptInterface(new EcosystemBridge(this), "EcosystemBridge");
        page.loadUrl("file:///android_asset/index.html");
        setContentView(page);
    }
}
