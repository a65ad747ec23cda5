function (patches) {
  // Evaluated at page start and every 100 ms after: runs the patches each time once the body is
  // there (each is safe to run again, so a late layout gets them), then answers true once the
  // page's layout is there and every patch is in place.
  try {
    if (!document.body) return false;
    patches();
    if (document.readyState === 'loading') return false;
    return !!(document.querySelector('header') && window.__WN_APK_UI__ && window.__WN_CAB_NATIVE__
      && window.__wnApkHandleBack && window.__wnApkRemoteKey && window.__wnGuideResult);
  } catch (e) {
    console.log('[ZenleTor] startup failed: ' + e);
    return false;
  }
}
