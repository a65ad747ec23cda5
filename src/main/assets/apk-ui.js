(function () {
  // Layers of the page that Back closes: the search box and the page's own video.
  window.__wnApkCloseSearch = function () {
    var search = document.getElementById('wsq');
    if (!search || (!search.value && document.activeElement !== search)) return false;
    search.value = '';
    search.dispatchEvent(new Event('input', {bubbles: true}));
    search.blur();
    return true;
  };
  window.__wnApkClosePlayer = function () {
    var videos = document.querySelectorAll('video');
    for (var i = 0; i < videos.length; i++) {
      if (!videos[i].paused || document.fullscreenElement) {
        videos[i].pause();
        if (document.fullscreenElement && document.exitFullscreen) document.exitFullscreen();
        return true;
      }
    }
    return false;
  };
})()
