(function () {
  // The check-for-updates action: one button in the navigation.
  var token = __WN_UPDATES_TOKEN__;
  var nav = document.getElementById('wnav');
  if (!nav || document.getElementById('wn-apk-updates')) return;
  var button = document.createElement('button');
  button.id = 'wn-apk-updates';
  button.type = 'button';
  button.textContent = 'Check for updates';
  button.onclick = function () { if (window.NativeUpdates) NativeUpdates.check(token); };
  nav.appendChild(button);
})()
