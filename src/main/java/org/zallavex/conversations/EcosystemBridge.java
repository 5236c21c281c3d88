/*
 * Gives a web page two entry points that open either the site's home page or a showcase page in an
 * external browser. Both share one UI-thread routine that first checks for a validated network and
 * shows an offline dialog instead of launching when there is none.
 */
package org.zallavex.conversations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public final class EcosystemBridge {
    private final Activity activity;

    public EcosystemBridge(final Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openWebsite() {
        openDestination(false);
    }

    @JavascriptInterface
    public void openDemonstration() {
        openDestination(true);
    }

    /**
     * showcaseTab selects the showcase page over the home page.
     */
    private void openDestination(final boolean showcaseTab) {
        activity.runOnUiThread(() -> {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            final Network network = connectivityManager.getActiveNetwork();
            final NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(network);

            // Returns before building any intent, so nothing launches without a validated network.
            if (capabilities == null || !capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                new AlertDialog.Builder(activity)
                        .setMessage("You are offline. Connect to the internet to explore the Atelier North website. Your Studio remains available.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            try {
                final Uri address = Uri.parse(showcaseTab
                        ? "https://www.atelier-north.example/applications/experience/"
                        : "https://www.atelier-north.example");
                final Intent browser = new Intent(Intent.ACTION_VIEW, address);
                browser.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(browser);
            } catch (final ActivityNotFoundException missingBrowser) {
                new AlertDialog.Builder(activity)
                        .setMessage("No browser is available. Open https://www.atelier-north.example in your preferred browser.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }
}
