(function () {
  // Speed test of the viewer's style.css from the navigation, or of a provider through
  // __wnSpeedTest('cab', url); and the token-holding catalog fetch that playlist-content.js uses.
  var token = __WN_TOOLS_TOKEN__;
  // Pending tests and their ids are kept across runs of this patch.
  var state = window.__wnSpeedState = window.__wnSpeedState || {pending: {}, seq: 0};
  window.__wnSpeedTest = function (kind, url) {
    return new Promise(function (resolve) {
      var id = 'speed' + (++state.seq);
      state.pending = {};
      state.pending[id] = resolve;
      NativeSpeed.test(token, id, kind, url);
    });
  };
  window.__wnSpeedCancel = function () { state.pending = {}; NativeSpeed.cancel(token); };
  window.__wnSpeedResult = function (id, json) {
    var done = state.pending[id];
    delete state.pending[id];
    if (done) done(JSON.parse(json));
  };
  window.__wnCatalog = function (url) { return JSON.parse(NativeSpeed.catalog(token, String(url))); };
  var nav = document.getElementById('wnav');
  if (!nav || document.getElementById('wn-apk-speed')) return;
  var button = document.createElement('button');
  button.id = 'wn-apk-speed';
  button.type = 'button';
  button.textContent = 'Speed test';
  button.onclick = function () {
    button.textContent = 'Testing…';
    window.__wnSpeedTest('zenletor', location.origin + '/style.css').then(function (r) {
      button.textContent = !r.ok ? r.message : r.mbps ? r.mbps + ' Mbps' : r.latencyMs + ' ms';
    });
  };
  nav.appendChild(button);
})()
