// The functions that the native side calls in the page
function show(text) {
  var line = document.createElement('div');
  line.textContent = text;
  document.body.appendChild(line);
}

var callBack = {
  // deferId -> function that takes the Rslt text of that call
  handlers: {},
  resolve: function (deferId) {
    var data = Native_Main.getResolveData(deferId);
    var handler = callBack.handlers[deferId];
    delete callBack.handlers[deferId];
    if (handler) handler(data);
  }
};

function onCallback(name, params) {
  if (typeof window[name] === 'function') window[name](params);
}

// The back key: answer 1 to stay, anything else lets the app close
var onBack = { back: function () { return 0; } };

function onActionIntent() { show('Shared items arrived'); }

function onLocationChanged() { show('Location changed'); }
