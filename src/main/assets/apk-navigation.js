(function () {
  // Cast action, home, and Back as the page answers it to the native side.
  var token = __WN_CAST_TOKEN__;
  var nav = document.getElementById('wnav');
  if (nav && !document.getElementById('wn-apk-cast')) {
    var cast = document.createElement('button');
    cast.id = 'wn-apk-cast';
    cast.type = 'button';
    cast.textContent = 'Cast';
    cast.onclick = function () { if (window.NativeCast) NativeCast.open(token); };
    nav.appendChild(cast);
  }
  window.__wnApkHome = function () {
    if (location.pathname === '/' && !location.hash) window.scrollTo(0, 0);
    else location.assign('/');
  };
  // 'closed' when an open layer was closed, 'back' for history back, 'minimize' at home.
  window.__wnApkHandleBack = function () {
    if (window.__wnApkCloseSearch && window.__wnApkCloseSearch()) return 'closed';
    if (window.__wnCatchupClose && window.__wnCatchupClose()) return 'closed';
    if (window.__wnApkClosePlayer && window.__wnApkClosePlayer()) return 'closed';
    return location.pathname !== '/' || location.hash || location.search ? 'back' : 'minimize';
  };
})()
