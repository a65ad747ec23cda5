(function () {
  // The microphone action beside the search box; a recognised phrase lands in the search box.
  var token = __WN_AUDIO_TOKEN__;
  window.__wnSpeechEvent = function (state, message) {
    var mic = document.getElementById('wn-apk-mic'), search = document.getElementById('wsq');
    if (!mic || !search) return;
    mic.setAttribute('data-state', state);
    mic.title = message;
    if (state === 'result') {
      search.value = message;
      search.dispatchEvent(new Event('input', {bubbles: true}));
      search.focus();
    }
  };
  window.__wnSpeechCancel = function () { if (window.AdvisorSpeech) AdvisorSpeech.cancel(token); };
  var search = document.getElementById('wsq');
  if (!search || document.getElementById('wn-apk-mic')) return;
  var mic = document.createElement('button');
  mic.id = 'wn-apk-mic';
  mic.type = 'button';
  mic.textContent = 'Mic';
  mic.title = 'Tap microphone to speak, or type your question.';
  mic.onclick = function () { if (window.AdvisorSpeech) AdvisorSpeech.start(token); };
  search.insertAdjacentElement('afterend', mic);
})()
