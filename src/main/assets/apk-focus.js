(function () {
  // Focus after native layers, remote media keys on the page, and the INFO-hold diagnostics.
  window.__wnFocusAfterNative = function () {
    var active = document.activeElement;
    if (active && active !== document.body) return;
    var first = document.querySelector('#wnav button, #wnav a, #wsq');
    if (first) first.focus();
  };
  window.__wnApkRemoteKey = function (name, repeat) {
    var video = document.querySelector('video');
    if (name === 'ChUp' || name === 'Next') { if (!repeat) window.__wnNativeChannel(1); return; }
    if (name === 'ChDown' || name === 'Prev') { if (!repeat) window.__wnNativeChannel(-1); return; }
    if (!video) return;
    if (name === 'PlayPause') { if (!repeat) { if (video.paused) video.play(); else video.pause(); } }
    else if (name === 'Play') video.play();
    else if (name === 'Pause') video.pause();
    else if (name === 'RW') video.currentTime = Math.max(0, video.currentTime - 10);
    else if (name === 'FF') video.currentTime += 10;
  };
  var box = document.getElementById('wn-focus-diag');
  window.__wnFocusDiag = {
    toggle: function (on) {
      if (!on) { if (box) box.remove(); box = null; return; }
      box = document.createElement('pre');
      box.id = 'wn-focus-diag';
      box.style.cssText = 'position:fixed;left:8px;bottom:8px;z-index:99999;margin:0;padding:6px;background:#000c;color:#0f0;font:12px monospace';
      box.textContent = 'Focus diagnostics';
      document.body.appendChild(box);
    },
    nativeKey: function (code, name, touch, player, focus) {
      if (!box) return;
      var active = document.activeElement;
      box.textContent = name + ' (' + code + ') touch=' + touch + ' player=' + player + ' native=' + focus
        + ' page=' + (active ? active.tagName + (active.id ? '#' + active.id : '') : 'none');
    }
  };
})()
