/*
 * Tells whether a URL or origin belongs to the viewer, https://viewer.example on the default port
 * and without user info. Bridges, web permissions and speed tests trust only such pages.
 */
package za.zenletor.app;

import okhttp3.HttpUrl;

final class ViewerOrigin {
  private ViewerOrigin() {
  }

  static boolean trusted(String value) {
    HttpUrl url = value == null ? null : HttpUrl.parse(value);
    return url != null && url.isHttps() && url.host().equals("viewer.example") && url.port() == 443
        && url.username().isEmpty() && url.password().isEmpty();
  }
}
