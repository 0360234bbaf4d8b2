// AChat VR: sidans del av inspelningskanalen. WebHost kör skriptet i början och i slutet av varje
// laddning, så en andra körning i samma dokument gör ingenting.
(function () {
  if (window.achatVr || !window.AChatVR) return;
  var port = null;
  var listeners = [];
  window.achatVr = {
    // Sidan skickar "start:{json}", "ack", "kf" och "stop".
    send: function (text) {
      if (!port) return false;
      port.postMessage(String(text));
      return true;
    },
    // Sidan får "s:", "f:", "v:" och "a:"; se CaptureController för formaten.
    onMessage: function (listener) { listeners.push(listener); },
    capabilities: function () { return JSON.parse(AChatVR.getCaptureCapabilities()); },
    ready: function () { return port !== null; }
  };
  window.addEventListener('message', function (event) {
    if (event.data !== 'achat-vr-port' || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = function (message) {
      for (var i = 0; i < listeners.length; i++) listeners[i](message.data);
    };
    window.dispatchEvent(new CustomEvent('achatvrready', { detail: port }));
  });
  AChatVR.portReady();
})();
