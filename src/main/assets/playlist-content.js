(function () {
  // Provider catalogs (player_api.php on hosts other than iptv.cab, which FETCH_PATCH bridges)
  // are fetched natively from the viewer's network instead of by the page.
  if (window.__WN_CATALOG_NATIVE__ || !window.__wnCatalog) return;
  window.__WN_CATALOG_NATIVE__ = true;
  var orig = window.fetch.bind(window);
  window.fetch = function (input, init) {
    var url = typeof input === 'string' ? input : (input && input.url) || '';
    var method = (init && init.method) || 'GET';
    if (method !== 'GET' || !/^https?:\/\/[^\/?#]+\/(.*\/)?player_api\.php(\?|$)/i.test(url)
      || /^https?:\/\/([^\/?#@]*\.)?iptv\.cab(:\d+)?\//i.test(url)) return orig(input, init);
    var r = window.__wnCatalog(url);
    if (!r.ok) return orig(input, init);
    return Promise.resolve(new Response(r.body, {status: 200, headers: {'Content-Type': 'application/json'}}));
  };
})()
