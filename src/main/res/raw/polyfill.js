// Built-in polyfill: the app answers bridge calls through SDKCallbackHandler(returnChannel, response, error);
// the page registers one function per return channel in window._LINK_UI_SDK.handlers.
window._LINK_UI_SDK = window._LINK_UI_SDK || { handlers: {} };
window.SDKCallbackHandler = function (returnChannel, response, error) {
  var handler = window._LINK_UI_SDK.handlers[returnChannel];
  if (typeof handler === 'function') handler(response, error);
};
