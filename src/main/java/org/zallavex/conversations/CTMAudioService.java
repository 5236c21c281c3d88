/*
 * Plays one bundled speech recording inside a service that is driven by start intents, media
 * session callbacks and notification buttons, and publishes its progress as a JSON string in a
 * static field. onCreate sets up the channel, session, headphone-unplug receiver and a
 * once-a-second tick; play and seek go through prepare, which builds the player lazily and
 * restores the saved position from preferences. update writes the snapshot, the saved position and
 * the session state. notification makes the service foreground while playing and otherwise posts
 * the same notification id. Audio focus is requested on each play and abandoned on pause, stop,
 * completion and destroy, except while a transient loss awaits resumption.
 */
package org.zallavex.conversations;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class CTMAudioService extends Service {
    // JSON state polled by the web page through CTMBridge.audioState()
    public static volatile String snapshot = "{\"position\":0,\"duration\":0,\"playing\":false}";
    /**
     * One id shared by startForeground, notify and cancel, so every path updates or removes the
     * same notification.
     */
    private static final int NOTIFY = 31;
    private MediaPlayer player;
    private MediaSession media;
    private AudioManager audio;
    private AudioFocusRequest focus;
    /**
     * True only while a transient focus loss interrupted actual playback; it makes the next gain
     * resume and keeps pause from abandoning focus.
     */
    private boolean focusResume = false;
    /**
     * Survives player rebuilds: applied after each start and reported in the playback state, with
     * the 0.5–2 range enforced in onStartCommand.
     */
    private float speed = 1f;
    private Handler handler;

    /**
     * The GAIN-with-focusResume branch resumes, and the separate check below runs on every gain to
     * undo ducking. For example, playing, then a transient loss sets focusResume true and pause
     * keeps focus, then a gain calls play and restores volume 1.
     */
    private final AudioManager.OnAudioFocusChangeListener listener = change -> {
        if (player == null) return;
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            focusResume = false;
            pause();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            focusResume = player.isPlaying();
            // Records whether audio was actually playing, so a gain after a loss that hit a paused
            // player does not start it.
            pause();
        } else if (change == AudioManager.AUDIOFOCUS_GAIN && focusResume) {
            focusResume = false;
            play();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking only lowers volume to a quarter; playback continues.
            player.setVolume(.25f, .25f);
        }
        if (change == AudioManager.AUDIOFOCUS_GAIN) player.setVolume(1f, 1f);
    };

    /**
     * Audio is about to come out of the speaker; pause and clear focusResume so a later focus gain
     * does not restart it.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            focusResume = false;
            pause();
        }
    };

    /**
     * Runs on the main looper from onCreate until onDestroy; update returns at once when no player
     * exists, so the snapshot and saved position refresh each second only while a player is
     * loaded.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            update();
            handler.postDelayed(this, 1000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        handler = new Handler(getMainLooper());
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                "ctm-listening",
                "Conversation listening",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Controls for public conversation recordings. No private diary content is displayed.");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        media = new MediaSession(this, "CTM listening");
        // Session transport controls map onto the same methods as intents; the long seek position
        // is narrowed to int.
        media.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { play(); }
            @Override public void onPause() { pause(); }
            @Override public void onSeekTo(long position) { seek((int) position); }
            @Override public void onStop() { stop(); }
        });
        media.setActive(true);
        // Registered here and unregistered in onDestroy; the two must stay paired.
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        handler.post(tick);
    }

    /**
     * Returns true at once when a player exists. On any failure the partial player is released and
     * false is returned, so callers bail out instead of using a half-built player.
     */
    private boolean prepare() {
        if (player != null) return true;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            AssetFileDescriptor descriptor = getAssets().openFd("media/recording-3-approved-cleaned.mp3");
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // Synchronous prepare, so duration and seeking are valid on the next lines.
            player.prepare();
            // Resumes from the position update saves each tick; defaults to 0 on first use.
            player.seekTo(getSharedPreferences("ctm-audio", MODE_PRIVATE).getInt("position", 0));
            // Rewinds and saves 0 so the next play starts at the beginning, and gives up focus.
            // Detaching leaves the paused notification visible while the service leaves the
            // foreground.
            player.setOnCompletionListener(mp -> {
                player.seekTo(0);
                getSharedPreferences("ctm-audio", MODE_PRIVATE).edit().putInt("position", 0).apply();
                update();
                notification();
                stopForeground(STOP_FOREGROUND_DETACH);
                if (focus != null) audio.abandonAudioFocusRequest(focus);
            });
            // Any player error releases the player, removes the notification and ends the service;
            // returning true marks the error handled, so the completion listener is not also
            // called.
            player.setOnErrorListener((mp, what, extra) -> {
                releasePlayer();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return true;
            });
            // Duration is read after prepare so the session shows the real length.
            media.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "Where a Better Life Begins")
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "Atelier North · Founder presentation")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, player.getDuration()).build());
            return true;
        } catch (Exception failure) {
            releasePlayer();
            return false;
        }
    }

    /**
     * A failed prepare ends the service. A new focus request is built on each call, and the
     * listener acts on whichever request was last granted.
     */
    private void play() {
        if (!prepare()) { stopSelf(); return; }
        try {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_MEDIA).build())
                    .setOnAudioFocusChangeListener(listener).build();
            // When focus is denied nothing starts; the paused notification replaces the
            // placeholder that onStartCommand put up, and the service leaves the foreground.
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                notification();
                stopForeground(STOP_FOREGROUND_DETACH);
                return;
            }
            player.start();
            // Speed is applied after start, so the call does not start a paused player.
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
            notification();
            update();
        } catch (Exception rejected) {
            pause();
        }
    }

    private void pause() {
        if (player != null) {
            // An exception from pause in an invalid player state is ignored so the update,
            // notification and focus steps still run.
            try { player.pause(); } catch (Exception ignored) { }
            update();
            notification();
        }
        // Runs even when no player exists, so stop still drops focus and leaves the foreground.
        // Focus is kept while a transient loss waits for the gain that resumes playback.
        if (focus != null && !focusResume) audio.abandonAudioFocusRequest(focus);
        stopForeground(STOP_FOREGROUND_DETACH);
    }

    /**
     * pause runs first so the final position is saved and focus dropped before the notification is
     * removed and the service stops.
     */
    private void stop() {
        pause();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // pause() has already detached the notification, so it is removed by its id.
        getSystemService(NotificationManager.class).cancel(NOTIFY);
        stopSelf();
    }

    /**
     * Clamps to the range 0 to duration: seek(-500) goes to 0, and a position past the end goes to
     * the duration. prepare may create the player, so a seek before play sets where playback
     * begins, and update saves it.
     */
    private void seek(int position) {
        if (prepare()) {
            player.seekTo(Math.max(0, Math.min(position, player.getDuration())));
            update();
        }
    }

    /**
     * Each action string gets its own request code and intent, which is delivered back to
     * onStartCommand.
     */
    private PendingIntent command(String action) {
        Intent intent = new Intent(this, CTMAudioService.class).setAction(action);
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The button shows Pause or Play from isPlaying at call time; both actions appear in compact
     * view, and the notification is ongoing only while playing.
     */
    private void notification() {
        boolean active = player != null && player.isPlaying();
        Notification notification = new Notification.Builder(this, "ctm-listening")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Conversations That Matter")
                .setContentText("Where a Better Life Begins")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, Studio.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        active ? "Pause" : "Play", command(active ? "pause" : "play")).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                        "Stop", command("stop")).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(media.getSessionToken())
                        .setShowActionsInCompactView(0, 1))
                .setOngoing(active)
                .build();
        // While playing, the service is foreground; otherwise the same id is posted normally,
        // replacing the detached notification in place.
        if (active) startForeground(NOTIFY, notification);
        else getSystemService(NotificationManager.class).notify(NOTIFY, notification);
    }

    /**
     * Numbers and a boolean are joined into JSON in milliseconds, e.g. position 61500, duration
     * 180000, playing gives {"position":61500,"duration":180000,"playing":true}. Player exceptions
     * are swallowed, leaving the previous snapshot.
     */
    private void update() {
        if (player == null) return;
        try {
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            boolean playing = player.isPlaying();
            snapshot = "{\"position\":" + position + ",\"duration\":" + duration + ",\"playing\":" + playing + "}";
            getSharedPreferences("ctm-audio", MODE_PRIVATE).edit().putInt("position", position).apply();
            media.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP)
                    .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            position, speed)
                    .build());
        } catch (Exception ignored) { }
    }

    /**
     * Unknown or null actions fall through all branches; every path returns START_NOT_STICKY.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent is treated as pause.
        String action = intent == null ? "pause" : intent.getAction();
        if ("play".equals(action)) {
            // A placeholder is made foreground immediately because the bridge starts play with
            // startForegroundService, which requires startForeground promptly.
            startForeground(NOTIFY, new Notification.Builder(this, "ctm-listening")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("Conversations That Matter")
                    .setContentText("Opening approved recording")
                    .build());
            // value is in seconds and becomes milliseconds, e.g. 12.5 gives 12500; only positive
            // values seek, so 0 keeps the saved resume position.
            if (intent.getDoubleExtra("value", 0) > 0)
                seek((int) (intent.getDoubleExtra("value", 0) * 1000));
            play();
        } else if ("pause".equals(action)) {
            pause();
        } else if ("seek".equals(action)) {
            seek((int) (intent.getDoubleExtra("value", 0) * 1000));
        } else if ("speed".equals(action)) {
            double value = intent.getDoubleExtra("value", 1);
            // Values outside 0.5–2 are ignored. With no player, the speed is only stored and
            // applied at the next play.
            if (value >= .5 && value <= 2) {
                speed = (float) value;
                if (player != null) {
                    boolean playing = player.isPlaying();
                    // Changing playback params starts the player, so restore the paused state
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                    if (!playing) player.pause();
                    update();
                }
            }
        } else if ("stop".equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    private void releasePlayer() {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) { }
            player = null;
        }
    }

    /**
     * update runs first so the last position is saved before the player is released.
     */
    @Override public void onDestroy() {
        update();
        handler.removeCallbacks(tick);
        if (focus != null) audio.abandonAudioFocusRequest(focus);
        unregisterReceiver(noisy);
        releasePlayer();
        media.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
