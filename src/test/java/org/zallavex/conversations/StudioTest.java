/*
 * Drives Studio end to end under Robolectric. Setup builds the activity, takes the WebView from
 * the content frame and pulls out the CTMBridge instance the page would call. Each audio step
 * calls that bridge, takes back the service intent the activity started and delivers it to one
 * ServiceController, so later steps reach the same CTMAudioService as repeated start commands
 * would. Results are read through the bridge's JSON state, the service's player field, shared
 * preferences and the posted notification, with the main looper advanced so playback time passes.
 * Two shadow classes add the device behaviour that the speed and notification checks depend on.
 */
package org.zallavex.conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/** Each job through Studio's bridges and the service, delivered as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StudioTest.DevicePlayer.class, StudioTest.DeviceService.class})
public class StudioTest {
    /** Host gap: keeps the playback params and, as a device does, starts playback on a positive speed. */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        /**
         * Starts at speed 1, so a read before any set reports normal speed.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1);

        @Implementation protected PlaybackParams getPlaybackParams() { return params; }

        @Implementation protected void setPlaybackParams(PlaybackParams next) {
            params = next;
            // Any positive speed calls start(), so the last assertFalse(playing()) in the speed
            // test holds only if a paused player stays paused through a speed change.
            if (next.getSpeed() > 0) start();
        }
    }

    /** Host gap: as on a device, a detached notification stays when the foreground is removed. */
    @Implements(Service.class)
    public static class DeviceService extends ShadowService {
        @Implementation protected void stopForeground(int flags) {
            // Requested flags pass through only while the last foreground notification is still
            // attached; otherwise the call is forced to detach, so a notification the service
            // already detached is not taken down with the foreground state.
            super.stopForeground(isLastForegroundNotificationAttached() ? flags : Service.STOP_FOREGROUND_DETACH);
        }
    }

    private Studio studio;
    private WebView page;
    private CTMBridge bridge;
    // Null until the first delivery; tests that destroy the service reset it to null, so the next
    // delivery builds a fresh instance.
    private ServiceController<CTMAudioService> service;
    // Start id counter: each delivery gets the next id, 1, 2, 3 and so on, as distinct system
    // starts would.
    private int starts;

    @Before public void startStudio() {
        // Every source reports a 600 000 ms recording with no preparation delay, which is why
        // duration reads 600 000 and a seek past the end stops there.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600_000, 0));
        // setup() runs create, start and resume, so onCreate has already added the WebView and
        // both bridges.
        studio = Robolectric.buildActivity(Studio.class).setup().get();
        // The WebView is the content view itself, so it is the only child of the content frame.
        page = (WebView) ((ViewGroup) studio.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (CTMBridge) shadowOf(page).getJavascriptInterface("CTMBridge");
        // The active network starts validated, so links take their online path unless a test calls
        // online(false).
        online(true);
    }

    /** The page's call; the intent it sends goes to the running service, or to a new one. */
    private CTMAudioService audio(String action, double seconds) {
        // The bridge's only visible effect is a started service intent, which is popped here and
        // delivered by hand.
        bridge.audio(action, "VOICE-03", seconds);
        return deliver(shadowOf(studio).getNextStartedService());
    }

    private CTMAudioService deliver(Intent intent) {
        // Only the first intent builds and creates the service; later intents reuse the
        // controller, as the system routes a start to an already running service.
        if (service == null) service = Robolectric.buildService(CTMAudioService.class, intent).create();
        return service.withIntent(intent).startCommand(0, ++starts).get();
    }

    // audioState returns JSON text; the tests read playing, and position and duration in
    // milliseconds.
    private JSONObject state() throws Exception { return new JSONObject(bridge.audioState()); }

    private boolean playing() throws Exception { return state().getBoolean("playing"); }

    // The default of -1 separates a missing key from a position saved as 0 after completion.
    private int saved() { return studio.getSharedPreferences("ctm-audio", Context.MODE_PRIVATE).getInt("position", -1); }

    // Speed and volume are not part of audioState, so the service's private player is read by
    // reflection.
    private static MediaPlayer player(CTMAudioService running) { return ReflectionHelpers.getField(running, "player"); }

    // Advancing the main looper runs the shadow player's clock, so the position grows by about the
    // given seconds while playing, and scheduled errors and completion fire.
    private static void listen(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    // Returns the notification posted under id 31, or null when none is showing.
    private Notification posted() { return shadowOf(studio.getSystemService(NotificationManager.class)).getNotification(31); }

    // Delivers the button's saved intent straight to the service, as a tap would; the tests use
    // button 0 as play or pause and button 1 as stop.
    private void press(int button) { deliver(shadowOf(posted().actions[button].actionIntent).getSavedIntent()); }

    private String dialog() {
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Resetting keeps a later check from seeing a dialog raised by an earlier call.
        ShadowAlertDialog.reset();
        return message;
    }

    private void online(boolean validated) {
        ConnectivityManager connectivity = studio.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network stays the same and only its capabilities are swapped; without the
        // validated capability the bridges treat the device as offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    // Checks the wiring the other tests rely on, including that the packaged page really calls
    // CTMBridge.audio, so the bridge name and the page stay in step.
    @Test public void startShowsThePageWithBothBridges() throws Exception {
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(page).getJavascriptInterface("EcosystemBridge") instanceof EcosystemBridge);
        assertTrue(bridge != null);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream html = studio.getAssets().open("index.html")) {
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("CTMBridge.audio("));
        }
    }

    @Test public void playPauseSeekAndSpeed() throws Exception {
        // Speed is set before any player exists and must still be applied when the next play
        // creates one: 1.5 here.
        audio("speed", 1.5);
        // Seconds become milliseconds: 12.5 s is 12 500 ms, so three seconds of playing moves the
        // position past that.
        CTMAudioService running = audio("play", 12.5);
        assertEquals(1.5f, player(running).getPlaybackParams().getSpeed(), 0);
        assertEquals("Where a Better Life Begins",
                shadowOf(running).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        listen(3);
        assertTrue(playing());
        assertTrue(state().getInt("position") > 12_500);
        assertEquals(600_000, state().getInt("duration"));

        audio("pause", 0);
        assertFalse(playing());
        assertEquals("Play", posted().actions[0].title);

        // 900 s lies past the 600 s recording and ends at 600 000 ms, while 30 s lands exactly on
        // 30 000 ms.
        audio("seek", 900);
        listen(1);
        assertEquals(600_000, state().getInt("position"));
        audio("seek", 30);
        listen(1);
        assertEquals(30_000, state().getInt("position"));

        // 3 is refused and the speed stays 1.5; .75 is taken, yet playback stays paused.
        audio("speed", 3);
        assertEquals(1.5f, player(running).getPlaybackParams().getSpeed(), 0);
        audio("speed", .75);
        assertEquals(.75f, player(running).getPlaybackParams().getSpeed(), 0);
        assertFalse(playing());
    }

    @Test public void stopSavesThePositionForTheNextServiceAndCompletionRewinds() throws Exception {
        CTMAudioService first = audio("play", 12.5);
        listen(3);
        // The position is saved while playing, so three seconds in the stored value already
        // exceeds 12 500.
        assertTrue(saved() > 12_500);
        audio("stop", 0);
        assertTrue(shadowOf(first).isStoppedBySelf());
        assertTrue(shadowOf(first).isForegroundStopped());
        // Stop ends the service by itself, leaves the foreground and removes the notification.
        assertNull(posted());
        service.destroy();
        int position = saved();

        // Clearing the controller makes the next play build a new service, which must resume from
        // the saved position rather than from zero.
        service = null;
        audio("play", 0);
        listen(1);
        assertTrue(state().getInt("position") >= position);
        // 599 s leaves one second of a 600 s recording; after two seconds completion has fired,
        // pausing, rewinding to 0 and saving 0.
        audio("seek", 599);
        listen(2);
        assertFalse(playing());
        assertEquals(0, state().getInt("position"));
        assertEquals(0, saved());
    }

    @Test public void notificationButtonsControlTheServiceAndOpenStudio() throws Exception {
        CTMAudioService running = audio("play", 0);
        // Tapping the notification body opens Studio.
        assertEquals(Studio.class.getName(),
                shadowOf(posted().contentIntent).getSavedIntent().getComponent().getClassName());
        press(0);
        assertFalse(playing());
        press(0);
        assertTrue(playing());
        press(1);
        assertTrue(shadowOf(running).isStoppedBySelf());
    }

    @Test public void mediaSessionCallbacksControlTheService() throws Exception {
        CTMAudioService running = audio("play", 0);
        Object handler = ReflectionHelpers.getField(ReflectionHelpers.getField(running, "media"), "mCallback");
        // The session keeps the service's callback inside an internal handler object, so two
        // reflective reads of mCallback reach the MediaSession.Callback, whose methods are then
        // called directly.
        MediaSession.Callback session = ReflectionHelpers.getField(handler, "mCallback");
        session.onPause();
        assertFalse(playing());
        // onSeekTo takes milliseconds, unlike the bridge's seconds: 45 000 here is 45 s.
        session.onSeekTo(45_000);
        listen(1);
        assertEquals(45_000, state().getInt("position"));
        session.onPlay();
        assertTrue(playing());
        session.onStop();
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertNull(posted());
    }

    @Test public void audioFocusAndUnpluggedHeadphones() throws Exception {
        CTMAudioService running = audio("play", 0);
        AudioManager audio = studio.getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        // A transient loss pauses but keeps focus, so a later gain can resume.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking drops the volume to 0.25; the next gain restores 1.
        assertEquals(.25f, shadowOf(player(running)).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player(running)).getLeftVolume(), 0);

        // After a transient loss a gain would resume: a loss, or unplugged headphones, cancel that.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        audio("play", 0);
        // A permanent loss pauses and clears the pending resume, so the gain that follows leaves
        // playback stopped.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());

        audio("play", 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        audio("play", 0);
        studio.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast is handled on the main looper, which must be idled before the state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());

        // When focus is refused, play must not start.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        audio("play", 0);
        assertFalse(playing());
    }

    @Test public void openLinkOpensOnlyListedHttpsHostsWhenOnline() {
        // Only https links on listed hosts open, as a browsable view intent.
        bridge.openLink("https://theatre.atelier-north.example/season");
        Intent view = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        for (String refused : new String[] {"http://www.atelier-north.example",
                "https://atelier-north.example.net", "https://guest@app.atelier-north.example"}) {
            bridge.openLink(refused);
            assertNull(shadowOf(studio).getNextStartedActivity());
            assertEquals("This institutional link could not be opened. Your saved work is preserved.", dialog());
        }
        // Offline is checked as well, and blocks an address that would otherwise pass, with its
        // own message.
        online(false);
        bridge.openLink("https://www.atelier-north.example");
        assertNull(shadowOf(studio).getNextStartedActivity());
        assertTrue(dialog().startsWith("You are offline. Your private workspace remains available."));
    }

    @Test public void websiteAndDemonstrationOpenTheirFixedAddresses() {
        EcosystemBridge ecosystem = (EcosystemBridge) shadowOf(page).getJavascriptInterface("EcosystemBridge");
        ecosystem.openWebsite();
        assertEquals("https://www.atelier-north.example", shadowOf(studio).getNextStartedActivity().getDataString());
        ecosystem.openDemonstration();
        Intent demonstration = shadowOf(studio).getNextStartedActivity();
        assertEquals("https://www.atelier-north.example/applications/experience/", demonstration.getDataString());
        assertTrue(demonstration.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With activity checks on, startActivity fails when nothing resolves the intent, which
        // produces the no-browser dialog.
        shadowOf(studio.getApplication()).checkActivities(true);
        ecosystem.openWebsite();
        assertTrue(dialog().startsWith("No browser is available."));
        online(false);
        // Offline also blocks the demonstration link, with a message of its own.
        ecosystem.openDemonstration();
        assertTrue(dialog().startsWith("You are offline. Connect to the internet"));
    }

    // Each call has exactly one bad part, an unknown recording, an unknown action, NaN or infinite
    // seconds, and none may start the service.
    @Test public void bridgeDropsUnknownRecordingActionAndSeconds() {
        bridge.audio("play", "VOICE-99", 1);
        bridge.audio("rewind", "VOICE-03", 1);
        bridge.audio("seek", "VOICE-03", Double.NaN);
        bridge.audio("seek", "VOICE-03", Double.POSITIVE_INFINITY);
        assertNull(shadowOf(studio).getNextStartedService());
    }

    @Test public void playerErrorOrUnopenableRecordingEndsTheService() {
        MediaInfo failing = new MediaInfo(600_000, 0);
        // An error one second into playback: the service stays up at first and stops itself once
        // the looper passes that point.
        failing.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        CTMAudioService broken = audio("play", 0);
        assertFalse(shadowOf(broken).isStoppedBySelf());
        listen(2);
        assertTrue(shadowOf(broken).isStoppedBySelf());

        service.destroy();
        service = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // With no media info for any source the recording cannot be opened, and the service must
        // stop itself within the very first start command.
        assertTrue(shadowOf(audio("play", 0)).isStoppedBySelf());
    }
}
