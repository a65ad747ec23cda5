/*
 * Stand-in for Google Play services' Cast framework and one Cast receiver, for the tests (Play
 * services and receivers are not present on these machines). Robolectric shadows of the Cast
 * entry points that CastCoordinator reaches (CastContext, its SessionManager, CastSession,
 * RemoteMediaClient), with only those members. RECEIVER.pick() is the user choosing the receiver
 * in the route chooser: a session starts and every session listener hears of it. The receiver
 * records each MediaInfo it is asked to load and answers success.
 */
package za.zenletor.stubs;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class CastStandIn {
    public static final Receiver RECEIVER = new Receiver();

  private CastStandIn() {
  }

  /** The one receiver on the network. */
  public static final class Receiver {
    public final List<MediaInfo> loaded = new ArrayList<>();
    public CastSession session;
    public boolean ended;
    public final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    SessionManager sessions;
    RemoteMediaClient client;

    /** The user picks this receiver: its session starts. */
    public void pick() {
      session = Shadow.newInstanceOf(CastSession.class);
      client = Shadow.newInstanceOf(RemoteMediaClient.class);
      ended = false;
      for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
      for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarted(session, "session-1");
    }

    public void reset() {
      loaded.clear();
      listeners.clear();
      session = null;
      sessions = null;
      ended = false;
    }
  }

  @Implements(CastContext.class)
  public static class Context_ {
    private static CastContext shared;

    @Implementation protected static CastContext getSharedInstance(Context context) {
      if (shared == null) shared = Shadow.newInstanceOf(CastContext.class);
      return shared;
    }

    @Implementation protected SessionManager getSessionManager() {
      if (RECEIVER.sessions == null) RECEIVER.sessions = Shadow.newInstanceOf(SessionManager.class);
      return RECEIVER.sessions;
    }

    @Implementation protected MediaRouteSelector getMergedSelector() {
      return new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(
          CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)).build();
    }
  }

  @Implements(SessionManager.class)
  public static class Sessions {
    @Implementation protected CastSession getCurrentCastSession() {
      return RECEIVER.session;
    }

    @SuppressWarnings("unchecked")
    @Implementation protected <T extends com.google.android.gms.cast.framework.Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
      RECEIVER.listeners.add((SessionManagerListener<CastSession>) listener);
    }

    @Implementation protected <T extends com.google.android.gms.cast.framework.Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
      RECEIVER.listeners.remove(listener);
    }

    /**
     * Ignores stopCasting and reports the end with error code 0, without the onSessionEnding call
     * the Cast framework makes before onSessionEnded.
     */
    @Implementation protected void endCurrentSession(boolean stopCasting) {
      CastSession session = RECEIVER.session;
      if (session == null) return;
      RECEIVER.session = null;
      RECEIVER.ended = true;
      for (SessionManagerListener<CastSession> listener : new ArrayList<>(RECEIVER.listeners)) listener.onSessionEnded(session, 0);
    }
  }

  /** CastSession's base, where isConnected is declared. */
  @Implements(com.google.android.gms.cast.framework.Session.class)
  public static class BaseSession {
    /**
     * Connected whenever the receiver has any session, whichever session object is asked.
     */
    @Implementation protected boolean isConnected() {
      return RECEIVER.session != null;
    }
  }

  @Implements(CastSession.class)
  public static class Session extends BaseSession {
    @Implementation protected RemoteMediaClient getRemoteMediaClient() {
      return RECEIVER.client;
    }
  }

  @Implements(RemoteMediaClient.class)
  public static class Client {
    /**
     * Records the request and answers success at once, with no error. The Cast library's load
     * sends the request to the receiver and its result arrives later.
     */
    @Implementation protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
      RECEIVER.loaded.add(request.getMediaInfo());
      return PendingResults.immediatePendingResult(new RemoteMediaClient.MediaChannelResult() {
        @Override public Status getStatus() { return Status.RESULT_SUCCESS; }
        @Override public JSONObject getCustomData() { return null; }
        @Override public MediaError getMediaError() { return null; }
      });
    }
  }
}
