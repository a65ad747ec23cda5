(function () {
  // The page's play(url, title, options) goes to the native player; the page's own player is
  // used when the native one refuses the stream. The element focused before playback is kept
  // across runs of this patch.
  var state = window.__wnPlayerState = window.__wnPlayerState || {last: null};
  window.__wnApkReturnFromPlayback = function () {
    var last = state.last;
    if (last && last.isConnected && last.focus) last.focus();
  };
  // Channel and episode steps from the native player are the page's to take.
  window.__wnNativeChannel = function (step) {
    window.dispatchEvent(new CustomEvent('wn-native-channel', {detail: step}));
  };
  var own = window.play;
  if (typeof own !== 'function' || own.__wnNative) return;
  function native(url, title, options) {
    var o = options && typeof options === 'object' ? options : {};
    var link = document.createElement('a');
    link.href = String(url);
    var opts = {
      cab: /(^|\.)iptv\.cab$/i.test(link.hostname), hls: /\.m3u8$/i.test(link.pathname),
      live: 'live' in o ? !!o.live : /^\/live\//.test(link.pathname),
      previous: !!o.previous, next: !!o.next, episodes: !!o.episodes,
      id: String(o.id || ''), returnLive: String(o.returnLive || '')
    };
    state.last = document.activeElement;
    try {
      if (window.NativePlayer && NativePlayer.play(String(url), String(title || ''), JSON.stringify(opts))) return true;
    } catch (e) {}
    return own.apply(this, arguments);
  }
  native.__wnNative = true;
  window.play = native;
})()
