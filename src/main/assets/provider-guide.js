(function () {
  // Programme guide: native EPG and XMLTV requests, the player's ON NOW / UP NEXT panel, and the
  // Guide and Catch-up lists that the native player opens.
  var token = __WN_GUIDE_TOKEN__;
  // Pending requests, their ids, the rows and the open list are kept across runs of this patch.
  var state = window.__wnGuideState = window.__wnGuideState || {pending: {}, seq: 0, rows: {}, layer: null};
  window.__wnGuideResult = function (id, json) {
    var done = state.pending[id];
    delete state.pending[id];
    if (done) done(JSON.parse(json));
  };
  function ask(url, map) {
    return new Promise(function (resolve) {
      var id = 'guide' + (++state.seq);
      state.pending[id] = resolve;
      if (map) NativeGuide.xmltv(token, id, url, JSON.stringify(map));
      else NativeGuide.request(token, id, url);
    });
  }
  function text(value) {
    try { return decodeURIComponent(escape(atob(value))); } catch (e) { return String(value || ''); }
  }
  // Loads a JSON EPG (get_short_epg) for one stream, or XMLTV rows for a map of streams to XMLTV
  // channels, and keeps rows by stream id.
  window.__wnGuideLoad = function (streamId, url, map) {
    return ask(url, map).then(function (r) {
      if (!r.ok) return r;
      if (map) for (var key in r.channels) state.rows[key] = r.channels[key];
      else state.rows[streamId] = r.data.epg_listings.map(function (p) {
        return {start_timestamp: +p.start_timestamp, stop_timestamp: +p.stop_timestamp,
          title: text(p.title), description: text(p.description)};
      });
      return r;
    });
  };
  window.__wnGuideCancel = function () { state.pending = {}; NativeGuide.cancel(token); };
  // Sends the open channel's programme now and next to the native player.
  window.__wnGuideSend = function (streamId, catchup) {
    var now = Date.now() / 1000, list = state.rows[streamId] || [], on = null, next = null;
    for (var i = 0; i < list.length; i++) {
      if (list[i].start_timestamp <= now && list[i].stop_timestamp > now) on = list[i];
      else if (list[i].start_timestamp > now && (!next || list[i].start_timestamp < next.start_timestamp)) next = list[i];
    }
    function row(p) { return p && {s: p.start_timestamp, e: p.stop_timestamp, title: p.title}; }
    NativePlayer.guide(token, JSON.stringify({id: String(streamId), catchup: !!catchup, now: row(on), next: row(next)}));
  };
  function open(streamId, past) {
    var now = Date.now() / 1000;
    var list = (state.rows[streamId] || []).filter(function (p) { return past ? p.stop_timestamp <= now : p.stop_timestamp > now; });
    if (!list.length) return false;
    if (state.layer) state.layer.remove();
    var layer = state.layer = document.createElement('div');
    layer.id = 'wn-apk-guide';
    layer.style.cssText = 'position:fixed;inset:0;z-index:99998;overflow:auto;padding:24px;background:#000e;color:#fff';
    list.forEach(function (p) {
      var item = document.createElement('button');
      item.type = 'button';
      item.style.cssText = 'display:block;width:100%;text-align:left;margin:4px 0';
      item.textContent = new Date(p.start_timestamp * 1000).toTimeString().slice(0, 5) + '  ' + p.title;
      layer.appendChild(item);
    });
    document.body.appendChild(layer);
    layer.querySelector('button').focus();
    return true;
  }
  window.__wnProgrammeOpen = function (streamId) { return open(streamId, false); };
  window.__wnCatchupOpen = function (streamId) { return open(streamId, true); };
  // Closes the Guide or Catch-up list and brings the native player back.
  window.__wnCatchupClose = function () {
    if (!state.layer) return false;
    state.layer.remove();
    state.layer = null;
    NativePlayer.restoreGuide(token);
    return true;
  };
  window.__wnGuideScopeReset = function () { NativePlayer.resetGuideScope(token); };
})()
