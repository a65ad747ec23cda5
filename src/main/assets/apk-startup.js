function (patches) {
  // Evaluated at page start and every 100 ms after: runs the patches once per document, then
  // answers true once the page's layout is there and every patch is in place.
  try {
    if (!document.body || document.readyState === 'loading') return false;
    if (window.__wnApkStarted !== document) {
      patches();
      window.__wnApkStarted = document;
    }
    return !!(document.querySelector('header') && window.__WN_APK_UI__ && window.__WN_CAB_NATIVE__
      && window.__wnApkHandleBack && window.__wnApkRemoteKey && window.__wnGuideResult);
  } catch (e) {
    console.log('[ZenleTor] startup failed: ' + e);
    return false;
  }
}
