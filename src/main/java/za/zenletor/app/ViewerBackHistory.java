/*
 * Decides whether Back may step to the previous WebView history entry: only when both the current
 * and the previous entry are pages of the viewer, under its home.
 */
package za.zenletor.app;

import okhttp3.HttpUrl;

final class ViewerBackHistory {
  private ViewerBackHistory() {
  }

  static boolean canReturn(String current, String previous, String viewerHome) {
    return within(current, viewerHome) && within(previous, viewerHome);
  }

  private static boolean within(String page, String viewerHome) {
    HttpUrl url = page == null ? null : HttpUrl.parse(page);
    HttpUrl home = viewerHome == null ? null : HttpUrl.parse(viewerHome);
    return url != null && home != null && ViewerOrigin.trusted(page)
        && UpdateDownloadSource.sameOrigin(url, home) && url.encodedPath().startsWith(home.encodedPath());
  }
}
