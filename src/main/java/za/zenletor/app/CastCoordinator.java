/*
 * Offers a Google Cast button for the current programme and sends its stream to a connected
 * receiver after the user confirms. The stream URL is filtered so that only HTTPS HLS or MP4
 * sources on public hosts are kept. attach stores the filtered URL, the title, the live flag and
 * the callback that stops local playback, then adds a route button or a fallback button. A route
 * click either opens the receiver picker or, when a session is connected, offers casting or
 * receiver controls. When a session starts within two minutes of a picker click, the confirm step
 * runs on its own. resume and pause add and remove the session listener, resetScope ends only a
 * session this object loaded media into, and clear drops the stored source so confirm refuses
 * until attach runs again.
 */
package za.zenletor.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.net.URI;
import java.util.Locale;

final class CastCoordinator {
    /**
     * listening stops resume and pause from registering or removing the listener twice. ownsLoad
     * is set just before a load and read by resetScope. userSelecting and selectionTime tie a
     * picker click to the next session start. releaseLocal is null when nothing is open.
     * headerRoute is a hidden route button that showPicker builds on demand.
     */
    private final FragmentActivity activity; private CastContext context; private boolean listening, ownsLoad, live, userSelecting; private String url, title; private long selectionTime; private Runnable releaseLocal; private Button send; private MediaRouteButton headerRoute;

    CastCoordinator(FragmentActivity activity){
        this.activity = activity;
        // If Cast cannot start here, context stays null; attach then shows a disabled button, and
        // showPicker tries again later.
        try { this.context = CastContext.getSharedInstance(activity); } catch (RuntimeException ignored) {}
    }

    // Only HTTPS HLS or MP4 sources on public hosts are castable. The app's own hosts,
    // local and literal IP hosts, and the /api and /__wn_media__ paths are rejected.
static String supportedUrl(String value, boolean providerLive, boolean mayUpgradeLive){
        // A malformed URL throws URISyntaxException, which the catch below turns into null.
        try {
            URI uri = new URI(value);
            String host = uri.getHost(), path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null) return null;
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (normalizedHost.equals("appserver.example") || normalizedHost.endsWith(".appserver.example")
                    || normalizedHost.equals("localhost") || normalizedHost.endsWith(".local")
                    || normalizedHost.indexOf(':') >= 0 || normalizedHost.matches("[0-9.]+")) return null;
            if (path == null) return null;
            String normalizedPath = path.toLowerCase(Locale.ROOT);
            if (normalizedPath.startsWith("/api/") || normalizedPath.startsWith("/__wn_media__")) return null;
            // Provider live .ts streams are offered to the receiver as their .m3u8 playlist.
            if (providerLive && mayUpgradeLive && (normalizedHost.equals("iptv.cab") || normalizedHost.endsWith(".iptv.cab"))
                    && path.startsWith("/live/") && normalizedPath.endsWith(".ts")) {
                return NativeLivePlayer.withExtension(Uri.parse(value), ".m3u8").toString();
            }
            return normalizedPath.endsWith(".m3u8") || normalizedPath.endsWith(".mp4") ? value : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Expects a URL that already passed supportedUrl, because URI.create throws on unparsable
     * input. A null or URL-like title becomes "ZenleTor", so a stream address never shows on the
     * receiver. Control characters are stripped and the title is cut to 160 characters.
     */
    static MediaInfo media(String streamUrl, String rawTitle, boolean liveContent){
        // The metadata type is always movie, even when the stream type below is live.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        String cleanTitle = rawTitle == null || rawTitle.contains("://") ? "ZenleTor" :
                rawTitle.replaceAll("[\\p{Cntrl}]", "");
        metadata.putString(MediaMetadata.KEY_TITLE, cleanTitle.substring(0, Math.min(160, cleanTitle.length())));
        // supportedUrl only passes .m3u8 or .mp4 paths, so any path that is not .m3u8 is given the
        // MP4 type here.
        return new MediaInfo.Builder(streamUrl)
                .setContentType(URI.create(streamUrl).getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8") ? "application/x-mpegURL" : "video/mp4")
                .setStreamType(liveContent ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata).build();
    }

    void attach(LinearLayout parent, String rawUrl, String title, boolean providerLive, boolean isLive,
                Runnable releaseLocal){
        // url becomes null for sources that cannot be cast. The button is still added, and confirm
        // explains the refusal later. isLive doubles as the permission to rewrite a provider live
        // .ts URL.
        this.url = supportedUrl(rawUrl, providerLive, isLive); this.title = title; this.live = isLive;
        this.releaseLocal = releaseLocal;
        // Without a CastContext, a disabled button is shown and no route button or listener is
        // created.
        if(context == null){
            Button unavailable = new Button(activity);
            unavailable.setText("Cast unavailable");
            unavailable.setEnabled(false);
            parent.addView(unavailable);
            return;
        }
        try {
            // Any RuntimeException from building the themed route button falls through to the
            // plain fallback button.
            MediaRouteButton button = makeRoute();
            parent.addView(button, new LinearLayout.LayoutParams(dp(44), dp(44)));
        } catch (RuntimeException ignored) {
            // Fall back to a plain button that tries to open the receiver picker.
            Button unavailable = new Button(activity);
            unavailable.setText("Cast unavailable");
            unavailable.setOnClickListener(v -> showPicker());
            parent.addView(unavailable);
        }
    }
    private MediaRouteButton makeRoute(){
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, R.style.CastTheme);
        // performClick is overridden so that the same button either picks a receiver or acts on
        // the current session.
        MediaRouteButton button = new MediaRouteButton(themed) {
            @Override public boolean performClick(){
                CastSession current = session();
                // With no connected session, the normal picker opens. The click time is recorded
                // so that onSessionStarted can confirm the cast on its own.
                if (current == null || !current.isConnected()) {
                    // Remember the selection; the session callback checks its age.
                    userSelecting = true; selectionTime = SystemClock.elapsedRealtime();
                    return super.performClick();
                }
                // With a connected session, the first menu item runs confirm, and the other opens
                // the route button's own controller dialog through showDialog.
                new AlertDialog.Builder(activity).setTitle("Google Cast")
                        .setItems(new String[]{"Cast current programme", "Receiver controls / Disconnect"}, (dialog, which) -> {
                            if (which == 0) confirm();
                            else showDialog();
                        }).show();
                return true;
            }
        };
        button.setContentDescription("Choose Google Cast receiver");
        // Binds the button to the Cast route selector before the custom dialog factory replaces
        // its dialogs.
        CastButtonFactory.setUpMediaRouteButton(themed, button);
        button.setDialogFactory(new ZenleTorRouteDialogs.Factory());
        return button;
    }

    void showPicker(){
        // Retries CastContext creation. On success, resume registers the session listener that
        // this object would otherwise lack.
        if (context == null) { try { context = CastContext.getSharedInstance(activity); resume(); } catch (RuntimeException ignored) {} }
        if (context == null) {
            new AlertDialog.Builder(activity).setTitle("Google Cast unavailable")
                    .setMessage("Google Play services and a compatible Cast receiver are required. No media has been sent.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        try {
            if (headerRoute == null) {
                // The button is transparent, 1×1 px, not focusable and hidden from accessibility.
                // It is added once to the content root and reused on later calls.
                headerRoute = makeRoute(); headerRoute.setAlpha(0f); headerRoute.setFocusable(false);
                headerRoute.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(headerRoute, new ViewGroup.LayoutParams(1, 1));
            }
            // A false click result is treated like an exception, so both end in the same "picker
            // could not open" dialog.
            if (!headerRoute.performClick()) throw new IllegalStateException();
        } catch (RuntimeException unavailable) {
            new AlertDialog.Builder(activity).setTitle("Google Cast unavailable")
                    .setMessage("The receiver picker could not open. Check Google Play services and your local network. No media has been sent.")
                    .setPositiveButton("OK", null).show();
        }
    }
    /**
     * Converts dp to pixels; for example, at density 2.75, 44 dp gives 121 px.
     */
    private int dp(int value){ return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private CastSession session(){
        return context == null ? null : context.getSessionManager().getCurrentCastSession();
    }
    private void confirm(){
        CastSession current = session();
        // Snapshots the fields, so the Cast button acts on the values seen when the dialog opened
        // even if attach or clear runs meanwhile.
        final String castUrl = url, castTitle = title; final boolean castLive = live; final Runnable release = releaseLocal;
        // With no connected session, the call returns silently, with no dialog.
        if (current == null || !current.isConnected()) { return; }
        // clear nulls releaseLocal, so this branch covers a player that has been closed.
        if (release == null) {
            Toast.makeText(activity, "Open a channel or movie first, then choose Cast current programme.", Toast.LENGTH_LONG).show();
            return;
        }
        if (castUrl == null) {
            new AlertDialog.Builder(activity).setTitle("This source cannot be cast directly")
                    .setMessage("Google's receiver needs a supported HTTPS HLS or MP4 source. Raw transport streams, authenticated ZenleTor URLs and private addresses stay on this device. No conversion or relay is used.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Play on selected Cast receiver?")
                .setMessage("The selected receiver must reach your provider directly and support its codecs. " +
                        "The provider stream address, including any required access credentials, is sent to that receiver on your network. " +
                        "Provider device/connection limits still apply.")
                .setNegativeButton("Cancel", null).setPositiveButton("Cast", (dialog, which) -> {
                    // Guard selection and load from the exact receiver that was shown.
                    if (!(session() == current && current.isConnected() && castUrl.equals(url))) return;
                    // Without a media client, the Cast action does nothing and local playback
                    // keeps running.
                    RemoteMediaClient client = current.getRemoteMediaClient(); if (client == null) return;
                    try {
                        // ownsLoad is set before the release and the load, so resetScope still
                        // ends the session if the load fails or throws.
                        ownsLoad = true;
                        // Local playback is stopped before the load request is sent, and it is not
                        // restarted if the receiver rejects the media.
                        release.run();
                        PendingResult<RemoteMediaClient.MediaChannelResult> load = client.load(
                                new MediaLoadRequestData.Builder().setMediaInfo(media(castUrl, castTitle, castLive))
                                        .setAutoplay(true).build());
                        // Reports the receiver's load result when it arrives, with a longer toast
                        // for failure.
                        load.setResultCallback(result -> Toast.makeText(activity,
                                result.getStatus().isSuccess() ? "Sent to selected Cast receiver" :
                                        "Receiver could not load this format. Exit and reopen to play locally.",
                                result.getStatus().isSuccess() ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show());
                    } catch (RuntimeException ignored) {
                        // Local playback may already have been released here, so the message asks
                        // the user to reopen it.
                        Toast.makeText(activity, "Cast unavailable. Exit and reopen to play locally.", Toast.LENGTH_LONG).show();
                    }
                }).show();
    }
    /**
     * The listening flag makes repeated resume calls safe; each registration is matched by one
     * removal in pause.
     */
    void resume(){ if(context!=null && !listening){ context.getSessionManager().addSessionManagerListener(listener, CastSession.class); listening=true;
            state(); } }
    void pause(){ if(context!=null&&listening){ context.getSessionManager().removeSessionManagerListener(listener, CastSession.class); listening=false; } }
    // Ends the current Cast session only if this coordinator loaded media into it.
    void resetScope(){ userSelecting=false; if (ownsLoad && context != null) context.getSessionManager().endCurrentSession(true); ownsLoad=false; }
    /**
     * Once cleared, confirm shows the "open a channel first" toast, and a session start no longer
     * casts automatically.
     */
    void clear(){ userSelecting=false; url=null; releaseLocal=null; send=null; }
    /**
     * onSessionStarted auto-confirms only when a picker click happened under 120000 ms earlier.
     * For example, a click at 10,000 ms and a start at 40,000 ms is 30,000 ms apart, so confirm
     * runs. The flag is reset either way, so a later unrelated session start does not cast.
     */
    private final SessionManagerListener<CastSession> listener = new SessionManagerListener<CastSession>() { public void onSessionStarting(CastSession s){} public void onSessionStarted(CastSession s,String id){ state(); boolean selected = userSelecting && SystemClock.elapsedRealtime() - selectionTime < 120000; userSelecting=false; if (selected && releaseLocal != null) confirm(); } public void onSessionStartFailed(CastSession s,int e){ state(); } public void onSessionEnding(CastSession s){} public void onSessionEnded(CastSession s,int e){ state(); } public void onSessionResuming(CastSession s,String id){} public void onSessionResumed(CastSession s,boolean wasSuspended){ state(); } public void onSessionResumeFailed(CastSession s,int e){ state(); } public void onSessionSuspended(CastSession s,int r){ state(); } };
    private void state(){ }
}
