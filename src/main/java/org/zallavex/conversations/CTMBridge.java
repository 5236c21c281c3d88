/*
 * Exposes methods to a WebView page: one opens https links on three allowed hosts in a browser
 * when the network is validated, one forwards audio commands as intents to CTMAudioService, and
 * one returns that service's JSON snapshot. UI work and service starts are posted to the
 * activity's UI thread.
 */
package org.zallavex.conversations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.Arrays;

public final class CTMBridge {
    final Activity activity;

    CTMBridge(Activity activity) { this.activity = activity; }

    @JavascriptInterface
    public void openLink(String target) {
        // Any rejection is raised as an exception so it reaches the same catch and error dialog as
        // a failed launch, e.g. a link with user info before the host, or an http scheme.
        activity.runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse(target);
                String host = uri.getHost();
                if (!"https".equals(uri.getScheme()) ||
                        (!"www.atelier-north.example".equals(host)
                            && !"theatre.atelier-north.example".equals(host)
                            && !"app.atelier-north.example".equals(host))
                        || uri.getUserInfo() != null)
                    throw new Exception();
                ConnectivityManager connectivity =
                        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities capabilities =
                        connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
                // Requires a validated network, not merely a connected one; a null active network
                // gives null capabilities and shows the offline dialog.
                if (capabilities == null ||
                        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    new AlertDialog.Builder(activity)
                            .setMessage("You are offline. Your private workspace remains available. Connect to open this institutional resource.")
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                }
            } catch (Exception ignored) {
                new AlertDialog.Builder(activity)
                        .setMessage("This institutional link could not be opened. Your saved work is preserved.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    @JavascriptInterface
    public void audio(String action, String recordingId, double seconds) {
        // Only one recording id and the five listed actions pass, and NaN or infinite seconds are
        // dropped silently before any intent is built. seconds is passed unchanged as "value":
        // seconds for play and seek, a rate for speed.
        if (!"VOICE-03".equals(recordingId) ||
                !Arrays.asList("play", "pause", "seek", "speed", "stop").contains(action) ||
                !Double.isFinite(seconds)) return;
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(activity, CTMAudioService.class)
                        .setAction(action)
                        .putExtra("value", seconds);
                // Play uses startForegroundService, matched by the immediate startForeground in
                // onStartCommand; other actions use startService, which can throw when the app may
                // not start services, and that reaches the dialog.
                if ("play".equals(action)) activity.startForegroundService(intent);
                else activity.startService(intent);
            } catch (Exception ignored) {
                new AlertDialog.Builder(activity)
                        .setMessage("Audio could not start. Please reopen the conversation and try again.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    /**
     * Returns the latest snapshot, or its initial zero value if the service has not updated it.
     */
    @JavascriptInterface
    public String audioState() { return CTMAudioService.snapshot; }
}
