/*
 * Gives the native player the Media3 data source for a stream: Media3's own HTTP data source,
 * sending the provider user agent and following redirects between http and https.
 */
package za.zenletor.app;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

final class ViewerMediaSource {
  DataSource.Factory factory(String url) {
    return new DefaultHttpDataSource.Factory()
        .setUserAgent(CabBridge.USER_AGENT)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(20_000);
  }
}
