package org.zallavex.conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    @Test public void startShowsThePageWithBothBridges() throws Exception {
        Studio studio = Robolectric.buildActivity(Studio.class).setup().get();
        WebView page = (WebView) ((ViewGroup) studio.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(page).getJavascriptInterface("CTMBridge") instanceof CTMBridge);
        assertTrue(shadowOf(page).getJavascriptInterface("EcosystemBridge") instanceof EcosystemBridge);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream html = studio.getAssets().open("index.html")) {
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("CTMBridge.audio("));
        }
    }
}
