/*
 * Builds a full-screen overlay on top of `root` that hosts a Media3 player, a header, a guide
 * panel and a previous/next row, and turns TV remote keys into channel steps, seeks and timeline
 * scrubbing. `open()` first tears down any earlier overlay, then builds the views and calls
 * `start()`, which creates a fresh ExoPlayer. A generation counter goes up on every start and
 * release, so listener events and the 25 s timeout from a replaced player are ignored. For live
 * streams on iptv.cab hosts whose path starts with `/live/`, playback tries a `.ts` URL first and,
 * on failure or timeout, retries once with `.m3u8` HLS before showing failure controls. `close()`
 * nulls every view field, which is why most methods first check for a null overlay or view.
 * `hideForGuide()` and `restoreGuide()` pause and resume the same player, remembering whether it
 * was playing.
 */
package za.zenletor.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Native Media3 player overlay for live channels, programmes and episodes. */
final class NativeLivePlayer {
    /**
     * Step used for the player's seek increments, the DefaultTimeBar key increment and the RW/FF
     * keys. The "Rewind 10s"/"Forward 10s" flash text in `seek()` is fixed and does not follow
     * this value.
     */
    static final long SEEK_MS = 10_000L;
    /**
     * Longest pause allowed between separate (non-repeat) horizontal presses for a scrub to keep
     * speeding up. A longer gap sets the press count back to zero, so the step falls back to 10 s.
     */
    static final long SCRUB_GAP_MS = 1_200L;

    private final Activity activity;
    private final FrameLayout root;
    private final Runnable home;
    /**
     * Runs on the main looper, so the timeout and flash-hide callbacks posted here touch views on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ViewerMediaSource media = new ViewerMediaSource();
    /**
     * -1 means no scrub is pending. Otherwise it holds a preview position in ms, shown on the time
     * bar but not yet sought. The fields after it hold the start position, the run of
     * same-direction presses, the uptime of the last press and that press's direction sign.
     */
    private long scrubTarget = -1;
    private long scrubFrom;
    private int scrubCount;
    private long scrubAt;
    private int scrubDir;
    private View timeBar;
    private FrameLayout overlay;
    private PlayerView view;
    private TextView status;
    private TextView flash;
    private LinearLayout header;
    private LinearLayout channelControls;
    private Button exitButton;
    private Button previous;
    private Button next;
    /**
     * Callbacks for the previous/next row. Either may be null, in which case the buttons do
     * nothing and the keys only show the "First"/"Last" flash.
     */
    private Runnable previousChannel;
    private Runnable nextChannel;
    private boolean episodeMode;
    private LinearLayout bottomDock;
    private LinearLayout programmePanel;
    private TextView programme;
    private TextView programmeNext;
    private Button guideButton;
    /**
     * Starts as the constructor's home action but can be replaced by `setHomeAction()`. Only the
     * logo click uses it; Exit always runs `home`.
     */
    private Runnable logoHome;
    private GuideAction guideAction;
    private LiveAction liveAction;
    private Button catchup;
    private CastCoordinator casting;
    private ExoPlayer player;
    /**
     * The pending 25 s connection watchdog, or null when none is armed. `armTimeout()` refuses to
     * queue a second one while this is set.
     */
    private Runnable timeout;
    private Runnable flashHide;
    /**
     * Both hold the same Uri unless `open()` rewrote a cab live path, in which case they differ
     * only by extension. `failed()` relies on that difference to know an HLS fallback exists.
     */
    private Uri tsUri;
    private Uri hlsUri;
    private boolean cabRewrite;
    private boolean usingHls;
    private boolean liveMode;
    /**
     * Set once playback has given up. It keeps the header, dock and controller pinned visible and
     * stops Back from hiding them.
     */
    private boolean failedControls;
    private boolean guideOpen;
    private String channelId = "";
    private String returnLive = "";
    /**
     * Each `start()` captures its value after incrementing it. Callbacks compare against it and
     * drop themselves once `releasePlayer()` or a newer `start()` has moved it on.
     */
    private int generation;
    /**
     * The playWhenReady value captured by `pause()`, so `resume()` restarts only playback that was
     * running before.
     */
    private boolean wasPlaying;

    /**
     * No views are built here; everything visual is created in `open()` and dropped in `close()`.
     */
    NativeLivePlayer(Activity activity, FrameLayout root, Runnable home) {
        this.activity = activity;
        this.root = root;
        this.home = home;
        logoHome = home;
    }

    /** Formats a position in milliseconds as h:mm:ss, or m:ss under an hour. */
    static String scrubClock(long ms) {
        // Negative input clamps to 0:00. Example: 3725000 ms gives s=3725, h=1, m=2, sec=5, so
        // "1:02:05"; 65000 ms gives "1:05".
        long s = Math.max(0, ms / 1000);
        long h = s / 3600, m = s % 3600 / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    void setHomeAction(Runnable action) { logoHome = action; }

    void setGuideAction(GuideAction action) { guideAction = action; }

    void setLiveAction(LiveAction action) { liveAction = action; }

    void setCasting(CastCoordinator coordinator) { casting = coordinator; }

    /**
     * Stores the id used both to filter guide messages and to pass to the guide action. It must
     * follow `open()`, because `open()` calls `close()`, which clears both fields and the header.
     * Each call with a non-empty return URL while a header exists appends one more "Return to
     * live" button.
     */
    void context(String id, String liveReturnUrl) {
        channelId = id;
        returnLive = liveReturnUrl;
        if (!returnLive.isEmpty() && header != null) header.addView(channelButton("Return to live",
                () -> { if (liveAction != null) liveAction.play(returnLive); }));
    }

    /**
     * Hides the overlay without releasing the player, so `restoreGuide()` can carry on from the
     * same position. `guideOpen` also makes `handleKey()` and `backHidesControls()` step aside.
     */
    void hideForGuide() {
        if (overlay == null) return;
        guideOpen = true;
        pause();
        overlay.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless `hideForGuide()` ran first. `resume()` only plays if playback was
     * running when the guide opened.
     */
    void restoreGuide() {
        if (!guideOpen || overlay == null) return;
        guideOpen = false;
        overlay.setVisibility(View.VISIBLE);
        resume();
        view.showController();
    }

    boolean guideOpen() { return guideOpen; }

    /**
     * A "clear" message hides catch-up and the programme panel. Any other message is applied only
     * when its id matches the current channel in live mode. It shows the "now" entry, or falls
     * back to "next" labelled UP NEXT. The panel's Boolean tag records whether it has content, and
     * the controller visibility listener reads that tag.
     */
    void guide(JSONObject message) {
        if (message.optBoolean("clear")) {
            if (catchup != null) catchup.setVisibility(View.GONE);
            if (programmePanel != null) programmePanel.setVisibility(View.GONE);
            return;
        }
        // A reply for another channel id, or one arriving during non-live playback, is dropped, so
        // a late guide reply after zapping cannot overwrite the panel.
        if (!channelId.equals(message.optString("id")) || !liveMode) return;
        if (catchup != null) catchup.setVisibility(message.optBoolean("catchup") ? View.VISIBLE : View.GONE);
        JSONObject now = message.optJSONObject("now"), next = message.optJSONObject("next");
        JSONObject show = now != null ? now : next;
        // `open()` creates the panel and `close()` nulls it together with `programme` and
        // `programmeNext`, so this check also covers those two fields below.
        if (programmePanel == null) return;
        if (show == null) {
            programmePanel.setVisibility(View.GONE);
            programmePanel.setTag(false);
            return;
        }
        programmePanel.setTag(true);
        // The lead line carries the label and the start–end times of the chosen entry; the title
        // follows after a newline.
        String lead = (now != null ? "ON NOW  ·  " : "UP NEXT  ·  ")
                + clock(show.optLong("s")) + "–" + clock(show.optLong("e")) + "  SAST";
        SpannableString label = new SpannableString(lead + "\n" + show.optString("title"));
        // The lead is red and 11dp. The title starts at lead.length()+1 to skip the newline, and
        // is bold and 16dp.
        label.setSpan(new ForegroundColorSpan(0xffff5261), 0, lead.length(), 0);
        label.setSpan(new AbsoluteSizeSpan(11, true), 0, lead.length(), 0);
        label.setSpan(new StyleSpan(Typeface.BOLD),
                lead.length() + 1, label.length(), 0);
        label.setSpan(new AbsoluteSizeSpan(16, true), lead.length() + 1, label.length(), 0);
        programme.setText(label);
        // The second line is filled only when both now and next exist. Otherwise it is empty, and
        // the next statement hides it.
        programmeNext.setText(now != null && next != null
                ? "NEXT  " + clock(next.optLong("s")) + "  ·  " + next.optString("title") : "");
        programmeNext.setVisibility(programmeNext.length() > 0 ? View.VISIBLE : View.GONE);
        // The panel appears at once only if the controls are up or pinned. Otherwise the tag set
        // above lets the visibility listener show it with the controls next time.
        programmePanel.setVisibility(failedControls || view.isControllerFullyVisible()
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes epoch seconds and multiplies by 1000 for Date. Johannesburg has a fixed +2 offset, so
     * 0 formats as "02:00".
     */
    private String clock(long seconds) {
        // Guide times are shown in South African time (SAST).
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
        return format.format(new Date(seconds * 1000));
    }

    boolean isOpen() { return overlay != null; }

    /**
     * Works out the flags for the full overload. A host counts as cab if it is exactly iptv.cab or
     * ends in ".iptv.cab" (case-insensitive), so a host that merely ends in "iptv.cab" without the
     * dot does not match. HLS means the path ends in `.m3u8`. It always opens as live, with both
     * row buttons disabled.
     */
    void open(String url, String title) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        boolean cab = host != null && (host.equalsIgnoreCase("iptv.cab") ||
                host.toLowerCase(Locale.ROOT).endsWith(".iptv.cab"));
        boolean hls = uri.getPath() != null && uri.getPath().endsWith(".m3u8");
        open(url, title, cab, hls, true, false, false);
    }

    void setChannelActions(Runnable previous, Runnable next) {
        previousChannel = previous;
        nextChannel = next;
    }

    void open(String url, String title, boolean cab, boolean hls, boolean live,
              boolean previousEnabled, boolean nextEnabled) {
        open(url, title, cab, hls, live, previousEnabled, nextEnabled, false);
    }

    /**
     * `close(false)` must come first: it releases the old player and clears state before the new
     * fields are assigned, without running the home action.
     */
    void open(String url, String title, boolean cab, boolean hls, boolean live,
              boolean previousEnabled, boolean nextEnabled, boolean episode) {
        close(false);
        cabRewrite = cab;
        liveMode = live;
        // Episode mode never applies to live playback, so live always gets channel labels and live
        // key handling.
        episodeMode = episode && !live;
        failedControls = false;
        Uri source = Uri.parse(url);
        // Example: for a cab live path "/live/a/b/1", tsUri becomes "/live/a/b/1.ts" and hlsUri
        // becomes "/live/a/b/1.m3u8". For any other source, both stay the parsed URL.
        boolean rewrite = cab && live && source.getPath() != null
                && source.getPath().startsWith("/live/");
        tsUri = rewrite ? withExtension(source, ".ts") : source;
        hlsUri = rewrite ? withExtension(source, ".m3u8") : source;

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xff000000);
        view = new PlayerView(activity);
        // The controller hides after 3 s and animations are off. The rewind and fast-forward
        // buttons appear only for non-live playback.
        view.setUseController(true);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        view.setControllerShowTimeoutMs(3_000);
        view.setControllerAnimationEnabled(false);
        view.setControllerAutoShow(true);
        view.setControllerHideOnTouch(true);
        view.setShowNextButton(false);
        view.setShowPreviousButton(false);
        view.setShowFastForwardButton(!live);
        view.setShowRewindButton(!live);
        view.setShutterBackgroundColor(0xff000000);
        overlay.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(8), dp(16), dp(8));
        header.setBackgroundColor(0x99000000);
        exitButton = new Button(activity);
        // Exit closes and runs `home`. `requestFocus()` near the end of `open()` makes it the
        // first focused control.
        PlayerButtonStyle.exit(exitButton, live ? "Exit live" : "Exit");
        exitButton.setAllCaps(false);
        exitButton.setId(View.generateViewId());
        exitButton.setOnClickListener(v -> close(true));
        header.addView(exitButton);
        // Hidden until `guide()` reports catch-up for this channel. Clicking it hides the overlay
        // and asks the guide action for the catch-up list (flag true).
        catchup = channelButton("↶", () -> {
            if (guideAction != null) { hideForGuide(); guideAction.show(channelId, true); }
        });
        catchup.setTextSize(22);
        catchup.setContentDescription("Catch Up: choose a past programme");
        catchup.setTextColor(0xffff3448);
        catchup.setVisibility(View.GONE);
        header.addView(catchup, new LinearLayout.LayoutParams(dp(44), dp(44)));
        ImageView brand = new ImageView(activity);
        brand.setImageResource(R.drawable.wordmark);
        brand.setContentDescription("ZenleTor Home");
        brand.setFocusable(true);
        brand.setClickable(true);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(dp(130), dp(40));
        brandParams.setMargins(dp(12), 0, dp(12), 0);
        header.addView(brand, brandParams);
        // Closes without running `home` and then runs `logoHome`, so exactly one home action
        // fires.
        brand.setOnClickListener(v -> {
            close(false);
            logoHome.run();
        });
        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextColor(Color.WHITE);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // When casting takes over, the local player is released while the overlay stays up with a
        // status note. `close()` later calls `casting.clear()`.
        if (casting != null)
            casting.attach(header, url, title, cab, live, () -> {
                        releasePlayer();
                        status.setText("Playing on selected Cast receiver");
                        status.setVisibility(View.VISIBLE);
                        view.showController();
            });
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        overlay.addView(header, topParams);

        channelControls = new LinearLayout(activity);
        channelControls.setGravity(Gravity.CENTER);
        // The labels depend on `episodeMode`. Up from either button goes to Exit, and left/right
        // move between the two.
        previous = channelButton(episodeMode ? "‹ Previous episode" : "‹ Previous channel", () -> {
            if (previousChannel != null) previousChannel.run();
        });
        next = channelButton(episodeMode ? "Next episode ›" : "Next channel ›", () -> {
            if (nextChannel != null) nextChannel.run();
        });
        previous.setId(View.generateViewId());
        next.setId(View.generateViewId());
        channelControls.addView(previous);
        channelControls.addView(next);
        previous.setNextFocusUpId(exitButton.getId());
        next.setNextFocusUpId(exitButton.getId());
        previous.setNextFocusRightId(next.getId());
        next.setNextFocusLeftId(previous.getId());
        // Only in episode mode does Down from Exit go straight to Next.
        if (episodeMode) {
            exitButton.setNextFocusDownId(next.getId());
            previous.setTextSize(14);
            next.setTextSize(14);
        }
        // Sets the enabled state now that both buttons exist. `updateChannels()` does nothing to a
        // button that is null.
        updateChannels(previousEnabled, nextEnabled);
        bottomDock = new LinearLayout(activity);
        bottomDock.setOrientation(LinearLayout.VERTICAL);
        programmePanel = new LinearLayout(activity);
        programmePanel.setOrientation(LinearLayout.VERTICAL);
        programmePanel.setPadding(dp(18), dp(10), dp(18), dp(10));
        GradientDrawable dock = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xf01b1b22, 0xe609090e});
        dock.setCornerRadius(dp(10));
        dock.setStroke(dp(1), 0x44e50914);
        bottomDock.setBackground(dock);
        programmePanel.setVisibility(View.GONE);
        // Tag false means no guide content yet. The visibility listener keeps the panel hidden
        // until `guide()` sets it to true.
        programmePanel.setTag(false);
        LinearLayout nowRow = new LinearLayout(activity);
        nowRow.setGravity(Gravity.CENTER_VERTICAL);
        programme = new TextView(activity);
        programme.setTextColor(Color.WHITE);
        programme.setTextSize(14);
        programme.setMaxLines(3);
        programme.setEllipsize(TextUtils.TruncateAt.END);
        nowRow.addView(programme, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        guideButton = channelButton("Guide  ›", () -> {
            if (guideAction != null) { hideForGuide(); guideAction.show(channelId, false); }
        });
        guideButton.setTextColor(0xffff5261);
        nowRow.addView(guideButton);
        programmePanel.addView(nowRow);
        programmeNext = new TextView(activity);
        programmeNext.setTextColor(0xffbbbbc8);
        programmeNext.setTextSize(12);
        programmeNext.setSingleLine(true);
        programmeNext.setEllipsize(TextUtils.TruncateAt.END);
        programmePanel.addView(programmeNext);
        bottomDock.addView(programmePanel);
        bottomDock.addView(channelControls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(38)));
        FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The bottom margin is 100dp in episode mode and 72dp otherwise.
        dockParams.setMargins(dp(18), 0, dp(18), dp(episodeMode ? 100 : 72));
        overlay.addView(bottomDock, dockParams);
        // The dock is shown only for live or episode playback.
        bottomDock.setVisibility(rowMode() ? View.VISIBLE : View.GONE);
        // Mirrors the controller's visibility onto the header, the dock, the programme panel (live
        // and tagged only) and the row, while `failedControls` forces them visible. When the
        // controller hides, any pending scrub is dropped so a preview target never outlives the
        // controls.
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            if (header != null) header.setVisibility(failedControls ? View.VISIBLE : visibility);
            if (bottomDock != null)
                bottomDock.setVisibility(rowMode()
                        ? (failedControls ? View.VISIBLE : visibility) : View.GONE);
            if (programmePanel != null) programmePanel.setVisibility(liveMode && Boolean.TRUE.equals(
                    programmePanel.getTag()) ? (failedControls ? View.VISIBLE : visibility) : View.GONE);
            if (channelControls != null) channelControls.setVisibility(rowMode()
                    ? (failedControls ? View.VISIBLE : visibility) : View.GONE);
            if (visibility != View.VISIBLE) cancelScrub();
        });
        // Runs after the PlayerView exists, because it looks up the controller's `exo_progress`
        // view.
        setupTimeBar();
        flash = new TextView(activity);
        flash.setTextColor(Color.WHITE);
        flash.setTextSize(20);
        flash.setTypeface(Typeface.DEFAULT_BOLD);
        flash.setGravity(Gravity.CENTER);
        flash.setPadding(dp(22), dp(12), dp(22), dp(12));
        flash.setVisibility(View.GONE);
        GradientDrawable flashShape = new GradientDrawable();
        flashShape.setColor(0xc8000000);
        flashShape.setCornerRadius(dp(10));
        flashShape.setStroke(dp(1), 0xff666666);
        flash.setBackground(flashShape);
        FrameLayout.LayoutParams flashParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        flashParams.topMargin = dp(96);
        overlay.addView(flash, flashParams);
        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(0x99000000);
        status.setPadding(dp(16), dp(12), dp(16), dp(12));
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        overlay.addView(status, statusParams);
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        exitButton.requestFocus();
        view.showController();

        // HLS is used straight away only when there was no rewrite and the URL itself is `.m3u8`.
        // A rewritten cab live stream always tries `.ts` first.
        start(!rewrite && hls);
    }

    /**
     * `releasePlayer()` already bumps `generation`. The `++` here then gives this player its own
     * value, which the listener and timeout capture.
     */
    private void start(boolean hls) {
        releasePlayer();
        usingHls = hls;
        final int gen = ++generation;
        status.setText(liveMode ? (hls ? "Connecting live (HLS)…" : "Connecting live…")
                : "Opening programme…");
        status.setVisibility(View.VISIBLE);
        // The factory is built for the exact URL about to play: hlsUri or tsUri, depending on the
        // mode.
        DataSource.Factory source = media.factory((hls ? hlsUri : tsUri).toString());
        player = new ExoPlayer.Builder(activity)
                .setSeekBackIncrementMs(SEEK_MS)
                .setSeekForwardIncrementMs(SEEK_MS)
                .build();
        // Passing true makes the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // Pauses playback when audio output becomes noisy, such as headphones being unplugged.
        player.setHandleAudioBecomingNoisy(true);
        view.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Events from a replaced player, or any event after `close()`, are ignored.
                if (generation != gen || overlay == null) return;
                if (state == Player.STATE_READY) {
                    cancelTimeout();
                    status.setVisibility(View.GONE);
                } else if (state == Player.STATE_BUFFERING) {
                    status.setText(liveMode ? "Buffering live…" : "Buffering programme…");
                    status.setVisibility(View.VISIBLE);
                    armTimeout(gen);
                } else if (state == Player.STATE_ENDED) {
                    // A live stream that ends has failed; a programme that ends has finished.
                    if (liveMode) failed(gen); else cancelTimeout();
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                failed(gen);
            }
        });
        // HLS uses the HLS factory. A rewritten cab live `.ts` is forced to progressive MPEG-TS.
        // Anything else lets the default factory infer the format from the URI.
        if (hls) {
            player.setMediaSource(new HlsMediaSource.Factory(source)
                    .createMediaSource(new MediaItem.Builder()
                            .setUri(hlsUri)
                            .setMimeType(MimeTypes.APPLICATION_M3U8)
                            .build()));
        } else if (cabRewrite && liveMode && tsUri.getPath() != null && tsUri.getPath().startsWith("/live/")) {
            player.setMediaSource(new ProgressiveMediaSource.Factory(source)
                    .createMediaSource(new MediaItem.Builder()
                            .setUri(tsUri)
                            .setMimeType(MimeTypes.VIDEO_MP2T)
                            .build()));
        } else {
            player.setMediaSource(new DefaultMediaSourceFactory(source).createMediaSource(MediaItem.fromUri(tsUri)));
        }
        player.prepare();
        player.play();
        // This first watchdog covers the initial connection. Reaching READY cancels it.
        armTimeout(gen);
    }

    /**
     * The callback clears the field before calling `failed()`, so a later `armTimeout()` can post
     * a new one.
     */
    private void armTimeout(int gen) {
        if (timeout != null) return;
        timeout = () -> {
            timeout = null;
            failed(gen);
        };
        handler.postDelayed(timeout, 25_000);
    }

    /**
     * The first failure of a rewritten cab live `.ts` stream retries as HLS. `start(true)` sets
     * `usingHls`, so a second failure falls through to the failure screen.
     */
    private void failed(int gen) {
        if (generation != gen || overlay == null) return;
        cancelTimeout();
        if (!usingHls && cabRewrite && liveMode && !tsUri.equals(hlsUri)) {
            start(true);
            return;
        }
        // A controller timeout of 0 keeps the controls up, and `failedControls` stops the listener
        // and Back from hiding them.
        failedControls = true;
        releasePlayer();
        view.setControllerShowTimeoutMs(0);
        view.showController();
        header.setVisibility(View.VISIBLE);
        if (bottomDock != null) bottomDock.setVisibility(rowMode() ? View.VISIBLE : View.GONE);
        channelControls.setVisibility(rowMode() ? View.VISIBLE : View.GONE);
        // Child 0 of the header is always the Exit button, added first in `open()`.
        header.getChildAt(0).requestFocus();
        status.setText(liveMode ? "Unable to play this channel. Choose another channel or Exit live."
                : "Unable to play this programme. Choose Exit and try again.");
        status.setVisibility(View.VISIBLE);
    }

    private void cancelTimeout() {
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = null;
    }

    /**
     * Bumping `generation` makes any pending callbacks from the old player no-ops. The view is
     * detached before release.
     */
    private void releasePlayer() {
        generation++;
        cancelTimeout();
        if (view != null) view.setPlayer(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * After this, every view field is null, which the guards elsewhere treat as "not open". The
     * row callbacks, guide and live actions, casting coordinator and `logoHome` are kept. Only
     * Exit passes true.
     */
    void close(boolean runHome) {
        releasePlayer();
        if (casting != null) casting.clear();
        channelId = "";
        returnLive = "";
        guideOpen = false;
        programmePanel = null;
        bottomDock = null;
        programme = null;
        programmeNext = null;
        catchup = null;
        if (overlay != null) root.removeView(overlay);
        if (flashHide != null) handler.removeCallbacks(flashHide);
        flashHide = null;
        flash = null;
        exitButton = null;
        timeBar = null;
        scrubTarget = -1;
        scrubCount = 0;
        overlay = null;
        view = null;
        status = null;
        header = null;
        channelControls = null;
        previous = null;
        next = null;
        episodeMode = false;
        tsUri = null;
        hlsUri = null;
        wasPlaying = false;
        failedControls = false;
        if (runHome) home.run();
    }

    /**
     * In a StateListDrawable the first matching state wins, so the focused and pressed states
     * share the highlighted drawable and the empty state set goes last as the fallback.
     */
    private Button channelButton(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setTextColor(Color.WHITE);
        button.setElevation(0);
        button.setStateListAnimator(null);
        button.setIncludeFontPadding(false);
        GradientDrawable rest = new GradientDrawable();
        rest.setColor(0xe6202027);
        rest.setStroke(dp(1), 0x66555560);
        rest.setCornerRadius(dp(5));
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xff383840);
        focused.setStroke(dp(1), 0xffffffff);
        focused.setCornerRadius(dp(5));
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused}, focused);
        selector.addState(new int[]{android.R.attr.state_pressed}, focused);
        selector.addState(new int[]{}, rest);
        button.setBackground(selector);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private boolean rowMode() { return liveMode || episodeMode; }

    /**
     * Tries Next first, then Previous. It returns false when neither is enabled or able to take
     * focus.
     */
    private boolean focusEpisodeRow() {
        if (next != null && next.isEnabled() && next.requestFocus()) return true;
        return previous != null && previous.isEnabled() && previous.requestFocus();
    }

    private boolean controlsVisible() {
        return failedControls || (view != null && view.isControllerFullyVisible());
    }

    /**
     * Replaces any pending hide, so only the latest message's 1.2 s timer runs.
     */
    private void showFlash(String message) {
        if (flash == null) return;
        flash.setText(message);
        flash.setVisibility(View.VISIBLE);
        if (flashHide != null) handler.removeCallbacks(flashHide);
        flashHide = () -> {
            if (flash != null) flash.setVisibility(View.GONE);
        };
        handler.postDelayed(flashHide, 1200);
    }

    /**
     * Sets up only for non-live playback, and only if the controller has an `exo_progress` view.
     * It recolours a DefaultTimeBar, sets its key step and adds a focus highlight. Losing focus
     * cancels any pending scrub.
     */
    private void setupTimeBar() {
        timeBar = null;
        scrubTarget = -1;
        if (liveMode || view == null) return;
        View found = view.findViewById(androidx.media3.ui.R.id.exo_progress);
        if (found == null) return;
        timeBar = found;
        found.setFocusable(true);
        found.setContentDescription("Timeline");
        if (found instanceof DefaultTimeBar) {
            DefaultTimeBar bar = (DefaultTimeBar) found;
            bar.setPlayedColor(0xffe50914);
            bar.setScrubberColor(0xffffffff);
            bar.setBufferedColor(0xccffffff);
            bar.setUnplayedColor(0x80ffffff);
            bar.setKeyTimeIncrement(SEEK_MS);
        }
        GradientDrawable effect = new GradientDrawable();
        effect.setColor(0x40e50914);
        effect.setStroke(dp(3), 0xffffffff);
        effect.setCornerRadius(dp(8));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, effect);
        states.addState(new int[]{}, new ColorDrawable(0x59000000));
        found.setBackground(states);
        found.setOnFocusChangeListener((View v, boolean focus) -> {
            if (!focus) cancelScrub();
        });
    }

    private boolean timeBarShown() {
        return timeBar != null && timeBar.isShown();
    }

    private boolean focusTimeBar() {
        return timeBarShown() && timeBar.requestFocus();
    }

    /**
     * Matches the play/pause, rewind and fast-forward controls, including the variants that show
     * the skip amount.
     */
    private static boolean isTransport(View v) {
        if (v == null) return false;
        int id = v.getId();
        return id == androidx.media3.ui.R.id.exo_play_pause || id == androidx.media3.ui.R.id.exo_rew
                || id == androidx.media3.ui.R.id.exo_ffwd
                || id == androidx.media3.ui.R.id.exo_rew_with_amount
                || id == androidx.media3.ui.R.id.exo_ffwd_with_amount;
    }

    /**
     * Presses 1–3 step 10 s, 4–6 step 30 s, 7–9 step 60 s, and 10 or more step 120 s. For example,
     * the 5th press moves 30 s.
     */
    static long scrubStepMs(int presses) {
        int seconds = presses <= 3 ? 10 : presses <= 6 ? 30
                : presses <= 9 ? 60 : 120;
        return seconds * 1000L;
    }

    /**
     * Steps accumulate on `scrubTarget` rather than on the playing position. Example: starting at
     * 60000 ms, four quick right presses give 70000, 80000, 90000 and then 120000. The preview
     * then shows "2:00 / …  (+1:00)", since scrubClock(60000+500) rounds down to 1:00.
     */
    private void scrub(int dir, boolean repeat) {
        if (player == null) return;
        long now = SystemClock.uptimeMillis();
        long actual = Math.max(0, player.getCurrentPosition());
        long len = player.getDuration();
        // The first press of a scrub seeds both the start and the target from the real position.
        if (scrubTarget < 0) {
            scrubFrom = actual;
            scrubTarget = actual;
            scrubCount = 0;
            scrubDir = dir;
        }
        // Key-repeat events never count as a gap. A direction change always restarts the speed-up.
        if (dir != scrubDir || (!repeat && now - scrubAt > SCRUB_GAP_MS)) {
            scrubCount = 0;
        }
        scrubDir = dir;
        scrubAt = now;
        scrubCount++;
        long target = Math.max(0, scrubTarget + dir * scrubStepMs(scrubCount));
        if (len != C.TIME_UNSET && len > 0) {
            // Seek targets stay at least 500 ms before the end, so a scrub never ends the
            // programme. The clamp is skipped while the duration is unknown.
            target = Math.min(target, Math.max(0, len - 500));
        }
        scrubTarget = target;
        // Only the bar's thumb moves here; nothing is sought until `commitScrub()`.
        if (timeBar instanceof DefaultTimeBar) ((DefaultTimeBar) timeBar).setPosition(target);
        long delta = target - scrubFrom;
        showPreview(scrubClock(target)
                + (len != C.TIME_UNSET && len > 0 ? " / " + scrubClock(len) : "")
                + "  (" + (delta < 0 ? "−" : "+") + scrubClock(Math.abs(delta) + 500)
                + ")  OK to jump");
    }

    /**
     * Clears `flashHide` so the preview stays on screen. `cancelScrub()` uses the null `flashHide`
     * to tell that the flash is showing a preview.
     */
    private void showPreview(String message) {
        if (flash == null) return;
        flash.setText(message);
        flash.setVisibility(View.VISIBLE);
        if (flashHide != null) handler.removeCallbacks(flashHide);
        flashHide = null;
    }

    /**
     * Returns true only if a scrub was pending, which lets `backHidesControls()` consume Back. It
     * hides the flash only when no timed message is queued.
     */
    private boolean cancelScrub() {
        if (scrubTarget < 0) return false;
        scrubTarget = -1;
        scrubCount = 0;
        if (flash != null && flashHide == null) flash.setVisibility(View.GONE);
        return true;
    }

    /**
     * OK with a pending target seeks there and plays. Without one, OK on the time bar toggles play
     * and pause.
     */
    private void commitScrub() {
        if (player == null) return;
        long target = scrubTarget;
        if (target >= 0) {
            scrubTarget = -1;
            scrubCount = 0;
            player.seekTo(target);
            player.play();
            showFlash("Jumped to " + scrubClock(target));
        } else if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    long pendingScrubMs() {
        return scrubTarget;
    }

    int scrubPresses() {
        return scrubCount;
    }

    /**
     * Returns whether the action ran. A disabled button or a missing callback shows a
     * "First"/"Last" flash instead.
     */
    private boolean channel(int direction) {
        Button selected = direction < 0 ? previous : next;
        Runnable action = direction < 0 ? previousChannel : nextChannel;
        if (episodeMode) {
            if (selected == null || !selected.isEnabled() || action == null) {
                showFlash(direction < 0 ? "First episode" : "Last episode");
                return false;
            }
            showFlash(direction < 0 ? "Previous episode" : "Next episode");
            action.run();
            return true;
        }
        if (selected == null || !selected.isEnabled() || action == null) {
            showFlash(direction < 0 ? "First channel" : "Last channel");
            return false;
        }
        showFlash(direction < 0 ? "Previous channel" : "Next channel");
        action.run();
        return true;
    }

    /**
     * Clamps to the range 0 to length−500 ms, like the scrub; that upper clamp applies only when
     * the duration is known.
     */
    private void seek(long delta) {
        if (player == null) return;
        long length = player.getDuration();
        long target = Math.max(0, player.getCurrentPosition() + delta);
        if (length != C.TIME_UNSET && length > 0) target = Math.min(target, Math.max(0, length - 500));
        player.seekTo(target);
        showFlash(delta < 0 ? "Rewind 10s" : "Forward 10s");
    }

    /**
     * Live playback with the row visible focuses Next, then Previous. Non-live playback focuses
     * play/pause. Exit is the fallback for both.
     */
    void focusDefault() {
        if (overlay == null) return;
        if (liveMode && channelControls != null && channelControls.getVisibility() == View.VISIBLE) {
            if (next != null && next.isEnabled()) {
                next.requestFocus();
                return;
            }
            if (previous != null && previous.isEnabled()) {
                previous.requestFocus();
                return;
            }
        }
        View playPause = view == null ? null
                : view.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        if (!liveMode && playPause != null && playPause.getVisibility() == View.VISIBLE
                && playPause.requestFocus()) return;
        if (exitButton != null) exitButton.requestFocus();
    }

    /**
     * Returns true when the key was consumed. Named remote keys are handled first. With the
     * controls hidden, left/right zap (live) or seek (non-live), and other D-pad keys just reveal
     * the controls. With the controls shown, keys drive scrubbing and move focus between the
     * transport controls, time bar, row and Exit.
     */
    boolean handleKey(KeyEvent event) {
        if (overlay == null || view == null || guideOpen) return false;
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // `first` means the first down event of a press, so zapping does not repeat on a long
        // press. Seeking and scrubbing do use repeats.
        boolean first = down && event.getRepeatCount() == 0;
        String command = TvKeys.remoteName(code);
        if (command != null) {
            // Up events of named keys are consumed along with their down events.
            if (!down) return true;
            switch (command) {
                // Channel keys step channels or episodes in row mode; Next/Prev are passed on otherwise.
                case "ChUp": case "Next":
                    // Outside row mode, Next and Prev return false so the key is passed on. ChUp
                    // and ChDown are still consumed.
                    if (rowMode()) { if (first) channel(1); } else if ("Next".equals(command)) return false;
                    return true;
                case "ChDown": case "Prev":
                    if (rowMode()) { if (first) channel(-1); } else if ("Prev".equals(command)) return false;
                    return true;
                case "RW":
                    if (!liveMode) seek(-SEEK_MS);
                    return true;
                case "FF":
                    if (!liveMode) seek(SEEK_MS);
                    return true;
                default: return false;
            }
        }
        int horizontal = TvKeys.horizontal(code);
        boolean select = TvKeys.isSelect(code);
        boolean vertical = TvKeys.vertical(code);
        if (horizontal == 0 && !select && !vertical) return false;
        if (!controlsVisible()) {
            if (!down) return true;
            if (horizontal != 0) {
                if (liveMode) { if (first) channel(horizontal); } else seek(horizontal * SEEK_MS);
                return true;
            }
            view.showController();
            focusDefault();
            return true;
        }
        // Every down key while the controls are shown calls `showController()` again, keeping them
        // up during navigation.
        if (down) view.showController();
        if (!liveMode && timeBarShown()) {
            if (timeBar.hasFocus()) {
                if (horizontal != 0) {
                    if (down) scrub(horizontal, event.getRepeatCount() > 0);
                    return true;
                }
                if (select) {
                    if (first) commitScrub();
                    return true;
                }
                if (vertical) {
                    // Up from the time bar drops the scrub and moves focus to the episode row if
                    // possible, else play/pause, else Exit.
                    if (down && code == KeyEvent.KEYCODE_DPAD_UP) {
                        cancelScrub();
                        if (!(episodeMode && channelControls != null
                                && channelControls.getVisibility() == View.VISIBLE
                                && focusEpisodeRow())) {
                            View playPause = view.findViewById(androidx.media3.ui.R.id.exo_play_pause);
                            if (playPause == null || !playPause.requestFocus()) {
                                if (exitButton != null) exitButton.requestFocus();
                            }
                        }
                    }
                    return true;
                }
            } else if (down && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                boolean rowFocused = episodeMode && channelControls != null
                        && channelControls.hasFocus();
                boolean transportFocused = !episodeMode && view.hasFocus()
                        && isTransport(view.findFocus());
                if ((rowFocused || transportFocused)
                        && focusTimeBar()) {
                    return true;
                }
            }
        }
        // In live mode, Down from anywhere in the header jumps to the row, preferring Next.
        if (down && code == KeyEvent.KEYCODE_DPAD_DOWN && liveMode
                && header != null && header.hasFocus()
                && channelControls != null
                && channelControls.getVisibility() == View.VISIBLE) {
            if (next != null && next.isEnabled()) next.requestFocus();
            else if (previous != null && previous.isEnabled()) previous.requestFocus();
            return true;
        }
        if (episodeMode && channelControls != null
                && channelControls.getVisibility() == View.VISIBLE) {
            // The time bar is recognised by its class name containing "TimeBar", so Down from it
            // is not redirected.
            if (down && code == KeyEvent.KEYCODE_DPAD_DOWN
                    && !channelControls.hasFocus()
                    && ((header != null && header.hasFocus())
                    || (view.hasFocus() && !view.findFocus().getClass().getName().contains("TimeBar")))
                    && focusEpisodeRow()) return true;
            // Left/right inside the row only move between enabled buttons, and are always
            // consumed.
            if (horizontal != 0 && channelControls.hasFocus()) {
                if (down) {
                    Button selected = horizontal < 0 ? previous : next;
                    if (selected != null && selected.isEnabled()) selected.requestFocus();
                }
                return true;
            }
        }
        if (down && code == KeyEvent.KEYCODE_DPAD_UP && channelControls != null
                && channelControls.hasFocus() && exitButton != null) {
            exitButton.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * A pending scrub is cancelled first, with the controls kept up. Then visible controls are
     * hidden. It returns false while failed, while the guide is open, or when the controls are
     * already hidden, so the caller handles Back itself.
     */
    boolean backHidesControls() {
        if (overlay == null || view == null || failedControls || guideOpen) return false;
        if (cancelScrub()) {
            view.showController();
            return true;
        }
        if (!view.isControllerFullyVisible()) return false;
        view.hideController();
        return true;
    }

    /**
     * In episode mode, disabled buttons also become unfocusable and dimmed to 35% alpha. In live
     * mode they stay focusable but disabled.
     */
    void updateChannels(boolean previousEnabled, boolean nextEnabled) {
        if (previous != null) previous.setEnabled(previousEnabled);
        if (next != null) next.setEnabled(nextEnabled);
        if (episodeMode) {
            if (previous != null) {
                previous.setFocusable(previousEnabled);
                previous.setAlpha(previousEnabled ? 1f : 0.35f);
            }
            if (next != null) {
                next.setFocusable(nextEnabled);
                next.setAlpha(nextEnabled ? 1f : 0.35f);
            }
        }
    }

    /**
     * Cancelling the timeout stops a paused, still-buffering stream from being reported as failed.
     */
    void pause() {
        if (player != null) {
            wasPlaying = player.getPlayWhenReady();
            player.pause();
        }
        cancelTimeout();
    }

    /**
     * Re-arms the watchdog with the current generation if the stream is still buffering after
     * resuming.
     */
    void resume() {
        if (player != null && wasPlaying) {
            player.play();
            if (player.getPlaybackState() == Player.STATE_BUFFERING) armTimeout(generation);
        }
    }

    /**
     * Example: at density 2.0, dp(16) gives 32 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Accepts only http or https URLs that have a host and no user-info part.
     */
    static boolean validUrl(String raw) {
        Uri uri = Uri.parse(raw);
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null && uri.getUserInfo() == null;
    }

    /**
     * Strips one trailing `.m3u8` or `.ts` (any case) and appends the new extension, keeping the
     * other parts via `buildUpon()`. For example, "/live/a/1.M3U8" with ".ts" gives
     * "/live/a/1.ts", and "/live/a/1" gives "/live/a/1.ts".
     */
    static Uri withExtension(Uri uri, String extension) {
        String path = uri.getEncodedPath();
        if (path == null) path = "";
        if (path.toLowerCase(Locale.ROOT).endsWith(".m3u8") || path.toLowerCase(Locale.ROOT).endsWith(".ts"))
            path = path.replaceFirst("(?i)\\.(m3u8|ts)$", "");
        return uri.buildUpon().encodedPath(path + extension).build();
    }

    /**
     * Receives the return-to-live URL stored by `context()` when "Return to live" is clicked.
     */
    interface LiveAction {
        void play(String returnUrl);
    }

    /**
     * The flag is true from the catch-up button and false from the Guide button. `channelId` is
     * the id from `context()`.
     */
    interface GuideAction {
        void show(String channelId, boolean catchup);
    }
}
