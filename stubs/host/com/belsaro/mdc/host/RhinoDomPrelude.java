/*
 * Host part (Robolectric on the JVM): the JavaScript side of RhinoWebViewShadow, the stand-in for
 * the phone's WebView JavaScript. Run at the start of every page's Rhino scope: window, console,
 * timers, storage, location, events and a minimal DOM with an HTML parser, serializer and
 * selector engine (see RhinoWebViewShadow for the supported subset). Talks to Java through the
 * hidden global __host; gives Java the hidden global __rhinoDom.
 */
package com.belsaro.mdc.host;

final class RhinoDomPrelude {
    private RhinoDomPrelude() {
    }

    static final String SOURCE = """
(function (global, host) {
  var slice = Array.prototype.slice;
  var hasOwn = Object.prototype.hasOwnProperty;
  function hidden(o, name, value) {
    Object.defineProperty(o, name, { value: value, writable: true, configurable: true, enumerable: false });
    return value;
  }
  function str(v) { try { return String(v); } catch (e) { return '[object]'; } }
  function lc(s) { return String(s).toLowerCase(); }

  // ---------------------------------------------------------------- window
  global.window = global; global.self = global; global.top = global; global.parent = global;
  global.frames = global; global.globalThis = global;
  global.name = ''; global.closed = false; global.opener = null;
  global.innerWidth = 360; global.innerHeight = 640; global.outerWidth = 360; global.outerHeight = 640;
  global.devicePixelRatio = 2; global.scrollX = 0; global.scrollY = 0; global.pageXOffset = 0; global.pageYOffset = 0;
  global.screen = { width: 360, height: 640, availWidth: 360, availHeight: 640, colorDepth: 24, pixelDepth: 24 };
  global.navigator = {
    userAgent: 'Mozilla/5.0 (Linux; Android 15; Robolectric; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/124.0.0.0 Mobile Safari/537.36',
    appName: 'Netscape', appVersion: '5.0', platform: 'Linux armv8l', vendor: 'Google Inc.',
    language: host.locale(), languages: [host.locale()], onLine: true, cookieEnabled: true,
    product: 'Gecko', maxTouchPoints: 5, hardwareConcurrency: 4
  };

  // ---------------------------------------------------------------- console
  function fmt(args) {
    args = slice.call(args);
    var out = [];
    if (typeof args[0] === 'string' && args.length > 1 && args[0].indexOf('%') >= 0) {
      var first = args.shift();
      first = first.replace(/%([sdifoOc%])/g, function (m, c) {
        if (c === '%') return '%';
        if (!args.length) return m;
        var v = args.shift();
        if (c === 's' || c === 'o' || c === 'O') return str(v);
        if (c === 'd' || c === 'i') return str(parseInt(v, 10));
        if (c === 'f') return str(parseFloat(v));
        return '';
      });
      out.push(first);
    }
    for (var i = 0; i < args.length; i++) out.push(str(args[i]));
    return out.join(' ');
  }
  function logger(level) { return function () { host.console(level, fmt(arguments)); }; }
  var counts = {}, timers = {};
  global.console = {
    log: logger('log'), info: logger('log'), debug: logger('debug'), warn: logger('warning'),
    error: logger('error'), trace: logger('log'), dir: logger('log'), dirxml: logger('log'), table: logger('log'),
    assert: function (cond) {
      if (!cond) host.console('error', 'Assertion failed' + (arguments.length > 1 ? ': ' + fmt(slice.call(arguments, 1)) : ''));
    },
    count: function (l) { l = l === undefined ? 'default' : str(l); counts[l] = (counts[l] || 0) + 1; host.console('log', l + ': ' + counts[l]); },
    countReset: function (l) { counts[l === undefined ? 'default' : str(l)] = 0; },
    time: function (l) { timers[l === undefined ? 'default' : str(l)] = Date.now(); },
    timeLog: function (l) { l = l === undefined ? 'default' : str(l); host.console('log', l + ': ' + (Date.now() - (timers[l] || Date.now())) + ' ms'); },
    timeEnd: function (l) { l = l === undefined ? 'default' : str(l); host.console('log', l + ': ' + (Date.now() - (timers[l] || Date.now())) + ' ms'); delete timers[l]; },
    group: logger('log'), groupCollapsed: logger('log'), groupEnd: function () {}, clear: function () {}
  };

  // ---------------------------------------------------------------- timers and misc
  global.setTimeout = function (fn, ms) { return host.setTimer(fn, +ms || 0, false, slice.call(arguments, 2)); };
  global.setInterval = function (fn, ms) { return host.setTimer(fn, +ms || 0, true, slice.call(arguments, 2)); };
  global.clearTimeout = function (id) { if (id !== undefined && id !== null) host.clearTimer(+id || 0); };
  global.clearInterval = global.clearTimeout;
  global.requestAnimationFrame = function (cb) { return host.setTimer(function () { cb(global.performance.now()); }, 0, false, []); };
  global.cancelAnimationFrame = global.clearTimeout;
  global.queueMicrotask = function (cb) { Promise.resolve().then(cb); };
  var t0 = Date.now();
  global.performance = { now: function () { return Date.now() - t0; }, timing: { navigationStart: t0 }, mark: function () {}, measure: function () {} };
  global.atob = function (s) { return host.atob(str(s)); };
  global.btoa = function (s) { return host.btoa(str(s)); };
  global.alert = function (m) { host.dialog('alert', arguments.length ? str(m) : '', ''); };
  global.confirm = function (m) { return !!host.dialog('confirm', arguments.length ? str(m) : '', ''); };
  global.prompt = function (m, d) { return host.dialog('prompt', arguments.length ? str(m) : '', d === undefined ? '' : str(d)); };
  global.open = function () { return null; };
  global.close = function () {};
  global.print = function () {};
  global.focus = function () {};
  global.blur = function () {};
  global.scrollTo = global.scroll = global.scrollBy = function () {};
  global.postMessage = function () {};
  global.getComputedStyle = function (el) { return el && el.style ? el.style : new Style(); };
  global.matchMedia = function (q) {
    return { matches: false, media: str(q), onchange: null, addListener: function () {}, removeListener: function () {},
      addEventListener: function () {}, removeEventListener: function () {}, dispatchEvent: function () { return true; } };
  };

  function Storage(kind) { hidden(this, '__k', kind); }
  Storage.prototype.getItem = function (k) { var v = host.storage(this.__k, 'get', str(k), null); return v === undefined ? null : v; };
  Storage.prototype.setItem = function (k, v) { host.storage(this.__k, 'set', str(k), str(v)); };
  Storage.prototype.removeItem = function (k) { host.storage(this.__k, 'remove', str(k), null); };
  Storage.prototype.clear = function () { host.storage(this.__k, 'clear', null, null); };
  Storage.prototype.key = function (i) { var v = host.storage(this.__k, 'key', str(i | 0), null); return v === undefined ? null : v; };
  Object.defineProperty(Storage.prototype, 'length', { get: function () { return +host.storage(this.__k, 'length', null, null); } });
  global.Storage = Storage;
  global.localStorage = new Storage('local');
  global.sessionStorage = new Storage('session');

  // ---------------------------------------------------------------- location
  function parseUrl(href) {
    var m = /^([a-zA-Z][a-zA-Z0-9+.\\-]*:)(?:\\/\\/([^\\/?#]*))?([^?#]*)(\\?[^#]*)?(#.*)?$/.exec(href || '');
    if (!m) return { href: href || '', protocol: '', host: '', hostname: '', port: '', pathname: href || '', search: '', hash: '', origin: 'null' };
    var hostPart = m[2] || '', hp = /^(?:[^@]*@)?([^:]*)(?::(\\d*))?$/.exec(hostPart) || ['', hostPart, ''];
    var protocol = lc(m[1]);
    return { href: href, protocol: protocol, host: hostPart, hostname: hp[1] || '', port: hp[2] || '',
      pathname: m[3] || (hostPart ? '/' : ''), search: m[4] || '', hash: m[5] || '',
      origin: (protocol === 'http:' || protocol === 'https:') ? protocol + '//' + hostPart : (protocol === 'file:' ? 'file://' : 'null') };
  }
  function Location() {}
  ['href', 'protocol', 'host', 'hostname', 'port', 'pathname', 'search', 'hash', 'origin'].forEach(function (k) {
    Object.defineProperty(Location.prototype, k, {
      get: function () { return parseUrl(host.url())[k]; },
      set: function (v) {
        if (k === 'hash') return;
        if (k === 'href') host.navigate(str(v));
      }, enumerable: true
    });
  });
  Location.prototype.assign = function (u) { host.navigate(str(u)); };
  Location.prototype.replace = function (u) { host.navigate(str(u)); };
  Location.prototype.reload = function () { host.navigate(null); };
  Location.prototype.toString = function () { return host.url(); };
  var theLocation = new Location();
  Object.defineProperty(global, 'location', { get: function () { return theLocation; }, set: function (v) { host.navigate(str(v)); }, enumerable: true, configurable: true });
  global.history = { length: 1, state: null, back: function () {}, forward: function () {}, go: function () {},
    pushState: function () {}, replaceState: function () {} };

  // ---------------------------------------------------------------- events
  function Event(type, init) {
    init = init || {};
    this.type = str(type); this.bubbles = !!init.bubbles; this.cancelable = !!init.cancelable;
    this.composed = !!init.composed; this.defaultPrevented = false; this.target = null; this.currentTarget = null;
    this.srcElement = null; this.eventPhase = 0; this.timeStamp = Date.now(); this.isTrusted = false;
    hidden(this, '__stop', false); hidden(this, '__stopImm', false);
  }
  Event.prototype.preventDefault = function () { if (this.cancelable) this.defaultPrevented = true; this.returnValue = false; };
  Event.prototype.stopPropagation = function () { this.__stop = true; };
  Event.prototype.stopImmediatePropagation = function () { this.__stop = true; this.__stopImm = true; };
  Event.prototype.initEvent = function (type, bubbles, cancelable) { this.type = str(type); this.bubbles = !!bubbles; this.cancelable = !!cancelable; };
  Event.prototype.composedPath = function () { return []; };
  function CustomEvent(type, init) { Event.call(this, type, init); this.detail = init && init.detail !== undefined ? init.detail : null; }
  CustomEvent.prototype = Object.create(Event.prototype);
  CustomEvent.prototype.constructor = CustomEvent;
  CustomEvent.prototype.initCustomEvent = function (type, b, c, d) { this.initEvent(type, b, c); this.detail = d; };
  global.Event = Event; global.CustomEvent = CustomEvent;
  global.UIEvent = global.MouseEvent = global.KeyboardEvent = global.FocusEvent = global.TouchEvent = global.InputEvent = Event;

  function EventTarget() {}
  var ETP = EventTarget.prototype;
  ETP.addEventListener = function (type, fn, opts) {
    if (!fn) return;
    var all = this.__ls || hidden(this, '__ls', {});
    var list = all[type] || (all[type] = []);
    var capture = opts === true || !!(opts && opts.capture);
    for (var i = 0; i < list.length; i++) if (list[i].fn === fn && list[i].capture === capture) return;
    list.push({ fn: fn, capture: capture, once: !!(opts && typeof opts === 'object' && opts.once) });
  };
  ETP.removeEventListener = function (type, fn, opts) {
    var list = this.__ls && this.__ls[type];
    if (!list) return;
    var capture = opts === true || !!(opts && opts.capture);
    for (var i = 0; i < list.length; i++) if (list[i].fn === fn && list[i].capture === capture) { list.splice(i, 1); return; }
  };
  function parentOf(n) {
    if (n === global) return null;
    if (n.nodeType === 9) return global;
    return n.parentNode || null;
  }
  function callSafe(fn, self, ev) {
    try {
      if (typeof fn === 'function') return fn.call(self, ev);
      if (fn && typeof fn.handleEvent === 'function') return fn.handleEvent(ev);
    } catch (e) { host.reportError(e); }
    return undefined;
  }
  var attrHandlers = {};
  function handlerOf(node, type) {
    var h = node['on' + type];
    if (typeof h === 'function') return h;
    if (node.nodeType === 1) {
      var code = node.getAttribute('on' + type);
      if (code !== null) {
        var key = type + '\\u0000' + code;
        if (!attrHandlers[key]) {
          try { attrHandlers[key] = new Function('event', code); } catch (e) { host.reportError(e); attrHandlers[key] = function () {}; }
        }
        return attrHandlers[key];
      }
    }
    return null;
  }
  function invoke(node, ev, phase) {
    ev.currentTarget = node;
    var list = node.__ls && node.__ls[ev.type];
    if (list && list.length) {
      list = list.slice();
      for (var i = 0; i < list.length; i++) {
        var l = list[i];
        if (phase === 1 && !l.capture) continue;
        if (phase === 3 && l.capture) continue;
        if (l.once) node.removeEventListener(ev.type, l.fn, l.capture);
        callSafe(l.fn, node, ev);
        if (ev.__stopImm) return;
      }
    }
    if (phase !== 1) {
      var h = handlerOf(node, ev.type);
      if (h && callSafe(h, node, ev) === false) ev.preventDefault();
    }
  }
  ETP.dispatchEvent = function (ev) {
    if (!ev.target) { ev.target = this; ev.srcElement = this; }
    var path = [];
    for (var n = this; n; n = parentOf(n)) path.push(n);
    var i;
    for (i = path.length - 1; i >= 1 && !ev.__stop; i--) { ev.eventPhase = 1; invoke(path[i], ev, 1); }
    if (!ev.__stop) { ev.eventPhase = 2; invoke(path[0], ev, 2); }
    if (ev.bubbles) for (i = 1; i < path.length && !ev.__stop; i++) { ev.eventPhase = 3; invoke(path[i], ev, 3); }
    ev.eventPhase = 0; ev.currentTarget = null;
    return !ev.defaultPrevented;
  };
  global.EventTarget = EventTarget;
  global.addEventListener = ETP.addEventListener;
  global.removeEventListener = ETP.removeEventListener;
  global.dispatchEvent = ETP.dispatchEvent;

  // ---------------------------------------------------------------- nodes
  var VOID = { area: 1, base: 1, br: 1, col: 1, embed: 1, hr: 1, img: 1, input: 1, link: 1, meta: 1, param: 1, source: 1, track: 1, wbr: 1, keygen: 1 };
  var RAW = { script: 1, style: 1, noscript: 1, textarea: 1, title: 1, xmp: 1, iframe: 1, noembed: 1, noframes: 1, plaintext: 1 };
  var LITERAL = { script: 1, style: 1, noscript: 1, xmp: 1, iframe: 1, noembed: 1, noframes: 1, plaintext: 1 };
  var ENT = { amp: '&', lt: '<', gt: '>', quot: '"', apos: "'", nbsp: '\\u00a0', copy: '\\u00a9', reg: '\\u00ae',
    euro: '\\u20ac', hellip: '\\u2026', mdash: '\\u2014', ndash: '\\u2013', laquo: '\\u00ab', raquo: '\\u00bb',
    agrave: '\\u00e0', egrave: '\\u00e8', eacute: '\\u00e9', igrave: '\\u00ec', ograve: '\\u00f2', ugrave: '\\u00f9', deg: '\\u00b0' };
  function decode(s) {
    if (s.indexOf('&') < 0) return s;
    return s.replace(/&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z][a-zA-Z0-9]*);/g, function (m, e) {
      if (e.charAt(0) === '#') {
        var cp = (e.charAt(1) === 'x' || e.charAt(1) === 'X') ? parseInt(e.substring(2), 16) : parseInt(e.substring(1), 10);
        if (!(cp >= 0 && cp <= 0x10FFFF)) return m;
        if (cp > 0xFFFF) { cp -= 0x10000; return String.fromCharCode(0xD800 + (cp >> 10), 0xDC00 + (cp & 0x3FF)); }
        return String.fromCharCode(cp);
      }
      return hasOwn.call(ENT, e) ? ENT[e] : (hasOwn.call(ENT, lc(e)) && e === lc(e) ? ENT[e] : m);
    });
  }
  function escText(s) { return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\\u00a0/g, '&nbsp;'); }
  function escAttr(s) { return s.replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/\\u00a0/g, '&nbsp;'); }
  function camel(s) { return s.replace(/-([a-z])/g, function (m, c) { return c.toUpperCase(); }); }
  function dashed(s) { return s.replace(/[A-Z]/g, function (c) { return '-' + c.toLowerCase(); }); }

  function Node() {}
  Node.prototype = Object.create(ETP);
  Node.ELEMENT_NODE = 1; Node.TEXT_NODE = 3; Node.COMMENT_NODE = 8; Node.DOCUMENT_NODE = 9; Node.DOCUMENT_FRAGMENT_NODE = 11;
  var NP = Node.prototype;
  NP.ELEMENT_NODE = 1; NP.TEXT_NODE = 3; NP.COMMENT_NODE = 8; NP.DOCUMENT_NODE = 9; NP.DOCUMENT_FRAGMENT_NODE = 11;
  function kids(n) { return n.__c || hidden(n, '__c', []); }
  function getter(proto, name, get, set) { Object.defineProperty(proto, name, { get: get, set: set || function () {}, configurable: true }); }
  getter(NP, 'childNodes', function () { return kids(this); });
  getter(NP, 'firstChild', function () { var c = kids(this); return c.length ? c[0] : null; });
  getter(NP, 'lastChild', function () { var c = kids(this); return c.length ? c[c.length - 1] : null; });
  getter(NP, 'parentElement', function () { var p = this.parentNode; return p && p.nodeType === 1 ? p : null; });
  function sibling(n, d, elementsOnly) {
    var p = n.parentNode; if (!p) return null;
    var c = kids(p), i = c.indexOf(n) + d;
    while (i >= 0 && i < c.length) { if (!elementsOnly || c[i].nodeType === 1) return c[i]; i += d; }
    return null;
  }
  getter(NP, 'nextSibling', function () { return sibling(this, 1, false); });
  getter(NP, 'previousSibling', function () { return sibling(this, -1, false); });
  getter(NP, 'nextElementSibling', function () { return sibling(this, 1, true); });
  getter(NP, 'previousElementSibling', function () { return sibling(this, -1, true); });
  getter(NP, 'isConnected', function () { var n = this; while (n.parentNode) n = n.parentNode; return n.nodeType === 9; });
  getter(NP, 'textContent', function () {
    if (this.nodeType === 3 || this.nodeType === 8) return this.data;
    if (this.nodeType === 9) return null;
    var out = [];
    (function walk(n) { var c = kids(n); for (var i = 0; i < c.length; i++) { if (c[i].nodeType === 3) out.push(c[i].data); else if (c[i].nodeType === 1 || c[i].nodeType === 11) walk(c[i]); } })(this);
    return out.join('');
  }, function (v) {
    if (this.nodeType === 3 || this.nodeType === 8) { this.data = str(v); return; }
    removeAll(this);
    if (v !== null && v !== undefined && str(v) !== '') this.appendChild(doc().createTextNode(str(v)));
  });
  getter(NP, 'nodeValue', function () { return this.nodeType === 3 || this.nodeType === 8 ? this.data : null; },
    function (v) { if (this.nodeType === 3 || this.nodeType === 8) this.data = str(v); });
  function removeAll(n) { var c = kids(n); for (var i = 0; i < c.length; i++) c[i].parentNode = null; c.length = 0; }
  function detach(child) {
    var p = child.parentNode;
    if (p) { var c = kids(p), i = c.indexOf(child); if (i >= 0) c.splice(i, 1); child.parentNode = null; }
  }
  NP.insertBefore = function (child, ref) {
    if (!child) throw new TypeError("Failed to execute 'insertBefore' on 'Node': parameter 1 is not of type 'Node'.");
    var nodes = child.nodeType === 11 ? kids(child).slice() : [child];
    for (var k = 0; k < nodes.length; k++) {
      var node = nodes[k];
      detach(node);
      var c = kids(this), i = ref ? c.indexOf(ref) : -1;
      if (ref && i < 0) throw new Error("Failed to execute 'insertBefore' on 'Node': The node before which the new node is to be inserted is not a child of this node.");
      if (i < 0) c.push(node); else c.splice(i, 0, node);
      node.parentNode = this;
    }
    return child;
  };
  NP.appendChild = function (child) { return this.insertBefore(child, null); };
  NP.removeChild = function (child) {
    if (!child || child.parentNode !== this) throw new Error("Failed to execute 'removeChild' on 'Node': The node to be removed is not a child of this node.");
    detach(child); return child;
  };
  NP.replaceChild = function (n, old) { this.insertBefore(n, old); return this.removeChild(old); };
  NP.remove = function () { detach(this); };
  NP.hasChildNodes = function () { return kids(this).length > 0; };
  NP.contains = function (n) { for (; n; n = n.parentNode) if (n === this) return true; return false; };
  function toNodes(args) {
    var out = [];
    for (var i = 0; i < args.length; i++) out.push(typeof args[i] === 'object' && args[i] ? args[i] : doc().createTextNode(str(args[i])));
    return out;
  }
  NP.append = function () { var n = toNodes(arguments); for (var i = 0; i < n.length; i++) this.appendChild(n[i]); };
  NP.prepend = function () { var n = toNodes(arguments), f = this.firstChild; for (var i = 0; i < n.length; i++) this.insertBefore(n[i], f); };
  NP.before = function () { var p = this.parentNode; if (!p) return; var n = toNodes(arguments); for (var i = 0; i < n.length; i++) p.insertBefore(n[i], this); };
  NP.after = function () { var p = this.parentNode; if (!p) return; var n = toNodes(arguments), nx = this.nextSibling; for (var i = 0; i < n.length; i++) p.insertBefore(n[i], nx); };
  NP.replaceWith = function () { var p = this.parentNode; if (!p) return; this.before.apply(this, arguments); detach(this); };
  NP.cloneNode = function (deep) {
    var d = this.ownerDocument || doc(), c;
    if (this.nodeType === 3) return d.createTextNode(this.data);
    if (this.nodeType === 8) return d.createComment(this.data);
    if (this.nodeType === 11) c = d.createDocumentFragment();
    else {
      c = d.createElement(this.localName);
      var names = this.getAttributeNames();
      for (var i = 0; i < names.length; i++) c.setAttribute(names[i], this.getAttribute(names[i]));
    }
    if (deep) { var k = kids(this); for (var j = 0; j < k.length; j++) c.appendChild(k[j].cloneNode(true)); }
    return c;
  };
  NP.normalize = function () {};
  NP.isEqualNode = function (o) { return o === this; };
  NP.isSameNode = function (o) { return o === this; };
  NP.getRootNode = function () { var n = this; while (n.parentNode) n = n.parentNode; return n; };
  NP.compareDocumentPosition = function () { return 0; };

  function CharacterData() {}
  CharacterData.prototype = Object.create(NP);
  getter(CharacterData.prototype, 'length', function () { return this.data.length; });
  function Text(data) { this.nodeType = 3; this.nodeName = '#text'; this.data = str(data); this.parentNode = null; }
  Text.prototype = Object.create(CharacterData.prototype);
  getter(Text.prototype, 'wholeText', function () { return this.data; });
  function Comment(data) { this.nodeType = 8; this.nodeName = '#comment'; this.data = str(data); this.parentNode = null; }
  Comment.prototype = Object.create(CharacterData.prototype);
  function DocumentFragment() { this.nodeType = 11; this.nodeName = '#document-fragment'; this.parentNode = null; hidden(this, '__c', []); }
  DocumentFragment.prototype = Object.create(NP);

  // ---------------------------------------------------------------- style, class list
  function Style() {}
  Object.defineProperty(Style.prototype, 'cssText', {
    get: function () {
      var out = [];
      for (var k in this) if (hasOwn.call(this, k) && this[k] !== '' && this[k] !== null && this[k] !== undefined) out.push(dashed(k) + ': ' + this[k] + ';');
      return out.join(' ');
    },
    set: function (v) {
      for (var k in this) if (hasOwn.call(this, k)) delete this[k];
      str(v).split(';').forEach(function (d) {
        var i = d.indexOf(':'); if (i <= 0) return;
        this[camel(d.substring(0, i).trim().toLowerCase())] = d.substring(i + 1).trim();
      }, this);
    }
  });
  Style.prototype.setProperty = function (k, v) { this[camel(str(k))] = v === null || v === undefined ? '' : str(v); };
  Style.prototype.getPropertyValue = function (k) { var v = this[camel(str(k))]; return v === undefined || v === null ? '' : str(v); };
  Style.prototype.removeProperty = function (k) { var v = this.getPropertyValue(k); delete this[camel(str(k))]; return v; };
  global.CSSStyleDeclaration = Style;

  function ClassList(el) { hidden(this, '__el', el); }
  function classes(el) { var c = el.getAttribute('class'); return c ? c.split(/\\s+/).filter(function (x) { return x; }) : []; }
  ClassList.prototype.contains = function (c) { return classes(this.__el).indexOf(str(c)) >= 0; };
  ClassList.prototype.add = function () {
    var l = classes(this.__el);
    for (var i = 0; i < arguments.length; i++) if (l.indexOf(str(arguments[i])) < 0) l.push(str(arguments[i]));
    this.__el.setAttribute('class', l.join(' '));
  };
  ClassList.prototype.remove = function () {
    var l = classes(this.__el), rm = slice.call(arguments).map(str);
    this.__el.setAttribute('class', l.filter(function (x) { return rm.indexOf(x) < 0; }).join(' '));
  };
  ClassList.prototype.toggle = function (c, force) {
    var has = this.contains(c), want = force === undefined ? !has : !!force;
    if (want && !has) this.add(c); else if (!want && has) this.remove(c);
    return want;
  };
  ClassList.prototype.replace = function (a, b) { if (!this.contains(a)) return false; this.remove(a); this.add(b); return true; };
  ClassList.prototype.item = function (i) { var l = classes(this.__el); return i < l.length ? l[i] : null; };
  ClassList.prototype.forEach = function (f, t) { classes(this.__el).forEach(f, t); };
  getter(ClassList.prototype, 'length', function () { return classes(this.__el).length; });
  getter(ClassList.prototype, 'value', function () { return this.__el.getAttribute('class') || ''; });
  ClassList.prototype.toString = function () { return this.__el.getAttribute('class') || ''; };

  // ---------------------------------------------------------------- elements
  function Element(tag, ownerDoc) {
    var t = lc(tag);
    this.nodeType = 1; this.localName = t; this.tagName = t.toUpperCase(); this.nodeName = this.tagName;
    this.parentNode = null; this.ownerDocument = ownerDoc || null;
    hidden(this, '__c', []); hidden(this, '__a', {}); hidden(this, '__an', []);
    this.dataset = {}; this.style = new Style();
  }
  Element.prototype = Object.create(NP);
  var EP = Element.prototype;
  function isData(n) { return n.length > 5 && n.substring(0, 5) === 'data-'; }
  EP.getAttribute = function (name) {
    var n = lc(name);
    if (isData(n)) { var v = this.dataset[camel(n.substring(5))]; return v === undefined ? null : str(v); }
    if (n === 'style') { var css = this.style.cssText; if (css) return css; }
    return hasOwn.call(this.__a, n) ? this.__a[n] : null;
  };
  EP.setAttribute = function (name, value) {
    var n = lc(name), v = str(value);
    if (isData(n)) { this.dataset[camel(n.substring(5))] = v; return; }
    if (n === 'style') this.style.cssText = v;
    if (!hasOwn.call(this.__a, n)) this.__an.push(n);
    this.__a[n] = v;
  };
  EP.removeAttribute = function (name) {
    var n = lc(name);
    if (isData(n)) { delete this.dataset[camel(n.substring(5))]; return; }
    if (n === 'style') this.style.cssText = '';
    if (hasOwn.call(this.__a, n)) { delete this.__a[n]; this.__an.splice(this.__an.indexOf(n), 1); }
  };
  EP.hasAttribute = function (name) { return this.getAttribute(name) !== null; };
  EP.toggleAttribute = function (name, force) {
    var has = this.hasAttribute(name), want = force === undefined ? !has : !!force;
    if (want && !has) this.setAttribute(name, ''); else if (!want && has) this.removeAttribute(name);
    return want;
  };
  EP.getAttributeNames = function () {
    var out = this.__an.slice();
    if (out.indexOf('style') < 0 && this.style.cssText) out.push('style');
    for (var k in this.dataset) if (hasOwn.call(this.dataset, k)) out.push('data-' + dashed(k));
    return out;
  };
  EP.hasAttributes = function () { return this.getAttributeNames().length > 0; };
  getter(EP, 'attributes', function () {
    var self = this;
    return this.getAttributeNames().map(function (n) { return { name: n, localName: n, value: self.getAttribute(n), nodeValue: self.getAttribute(n) }; });
  });
  function reflect(prop, attr) {
    getter(EP, prop, function () { var v = this.getAttribute(attr); return v === null ? '' : v; },
      function (v) { this.setAttribute(attr, v); });
  }
  reflect('id', 'id'); reflect('className', 'class'); reflect('title', 'title'); reflect('lang', 'lang');
  reflect('dir', 'dir'); reflect('src', 'src'); reflect('href', 'href'); reflect('alt', 'alt');
  reflect('name', 'name'); reflect('placeholder', 'placeholder'); reflect('rel', 'rel'); reflect('htmlFor', 'for');
  reflect('action', 'action'); reflect('method', 'method'); reflect('target', 'target'); reflect('role', 'role');
  getter(EP, 'type', function () { var v = this.getAttribute('type'); return v === null ? (this.localName === 'input' ? 'text' : '') : lc(v); },
    function (v) { this.setAttribute('type', v); });
  function boolReflect(prop) {
    getter(EP, prop, function () { return this.hasAttribute(prop); }, function (v) { if (v) this.setAttribute(prop, ''); else this.removeAttribute(prop); });
  }
  boolReflect('disabled'); boolReflect('hidden'); boolReflect('required'); boolReflect('readOnly'); boolReflect('multiple');
  getter(EP, 'checked', function () { return this.__chk !== undefined ? this.__chk : this.hasAttribute('checked'); },
    function (v) { hidden(this, '__chk', !!v); });
  getter(EP, 'selected', function () { return this.__sel !== undefined ? this.__sel : this.hasAttribute('selected'); },
    function (v) { hidden(this, '__sel', !!v); });
  getter(EP, 'value', function () {
    if (this.__val !== undefined) return this.__val;
    if (this.localName === 'textarea') return this.textContent;
    if (this.localName === 'select') { var o = this.querySelectorAll('option'), s = null;
      for (var i = 0; i < o.length; i++) if (o[i].selected) s = o[i]; if (!s && o.length) s = o[0]; return s ? s.value : ''; }
    var v = this.getAttribute('value');
    if (v === null && this.localName === 'option') return this.textContent;
    return v === null ? '' : v;
  }, function (v) { hidden(this, '__val', v === null || v === undefined ? '' : str(v)); });
  getter(EP, 'classList', function () { return new ClassList(this); });
  getter(EP, 'children', function () { return nodeList(kids(this).filter(function (c) { return c.nodeType === 1; })); });
  getter(EP, 'childElementCount', function () { return this.children.length; });
  getter(EP, 'firstElementChild', function () { var c = this.children; return c.length ? c[0] : null; });
  getter(EP, 'lastElementChild', function () { var c = this.children; return c.length ? c[c.length - 1] : null; });
  getter(EP, 'innerHTML', function () { return serializeChildren(this); }, function (v) {
    removeAll(this);
    var html = v === null || v === undefined ? '' : str(v);
    if (RAW[this.localName]) { if (html) this.appendChild(new Text(html)); return; }
    parseInto(html, this, this.ownerDocument || doc(), 1, null);
  });
  getter(EP, 'outerHTML', function () { return serialize(this); }, function (v) {
    var p = this.parentNode; if (!p) return;
    var f = (this.ownerDocument || doc()).createDocumentFragment();
    parseInto(str(v), f, this.ownerDocument || doc(), 1, null);
    p.replaceChild(f, this);
  });
  getter(EP, 'innerText', function () { return this.textContent; }, function (v) { this.textContent = v; });
  getter(EP, 'outerText', function () { return this.textContent; });
  getter(EP, 'text', function () { return this.textContent; }, function (v) { this.textContent = v; });
  ['offsetWidth', 'offsetHeight', 'offsetTop', 'offsetLeft', 'clientWidth', 'clientHeight', 'clientTop', 'clientLeft',
    'scrollWidth', 'scrollHeight', 'scrollTop', 'scrollLeft'].forEach(function (p) { getter(EP, p, function () { return 0; }); });
  getter(EP, 'offsetParent', function () { return null; });
  EP.getBoundingClientRect = function () { return { x: 0, y: 0, top: 0, left: 0, right: 0, bottom: 0, width: 0, height: 0 }; };
  EP.getClientRects = function () { return []; };
  EP.focus = EP.blur = EP.scrollIntoView = EP.scrollTo = EP.scrollBy = EP.select = EP.setSelectionRange = function () {};
  EP.click = function () { this.dispatchEvent(new Event('click', { bubbles: true, cancelable: true })); };
  EP.submit = EP.reset = function () {};
  EP.getElementsByTagName = function (t) { return byTag(this, t); };
  EP.getElementsByClassName = function (c) { return byClass(this, c); };
  EP.querySelector = function (s) { var r = select(this, s, true); return r.length ? r[0] : null; };
  EP.querySelectorAll = function (s) { return nodeList(select(this, s, false)); };
  EP.matches = EP.webkitMatchesSelector = function (s) { return matchesSelector(this, s); };
  EP.closest = function (s) { for (var n = this; n && n.nodeType === 1; n = n.parentNode) if (matchesSelector(n, s)) return n; return null; };
  EP.insertAdjacentHTML = function (pos, html) {
    var f = (this.ownerDocument || doc()).createDocumentFragment();
    parseInto(str(html), f, this.ownerDocument || doc(), 1, null);
    insertAdjacent(this, pos, f);
  };
  EP.insertAdjacentElement = function (pos, el) { insertAdjacent(this, pos, el); return el; };
  EP.insertAdjacentText = function (pos, t) { insertAdjacent(this, pos, doc().createTextNode(str(t))); };
  function insertAdjacent(el, pos, node) {
    switch (lc(pos)) {
      case 'beforebegin': if (el.parentNode) el.parentNode.insertBefore(node, el); break;
      case 'afterbegin': el.insertBefore(node, el.firstChild); break;
      case 'beforeend': el.appendChild(node); break;
      case 'afterend': if (el.parentNode) el.parentNode.insertBefore(node, el.nextSibling); break;
    }
  }
  global.Node = Node; global.Element = Element; global.HTMLElement = Element; global.Text = Text; global.Comment = Comment;
  global.DocumentFragment = DocumentFragment; global.CharacterData = CharacterData;
  global.Image = function (w, h) { var i = doc().createElement('img'); if (w !== undefined) i.setAttribute('width', w); if (h !== undefined) i.setAttribute('height', h); return i; };

  // ---------------------------------------------------------------- serializer
  function serialize(n) {
    if (n.nodeType === 3) { var p = n.parentNode; return p && p.nodeType === 1 && LITERAL[p.localName] ? n.data : escText(n.data); }
    if (n.nodeType === 8) return '<!--' + n.data + '-->';
    if (n.nodeType !== 1) return serializeChildren(n);
    var s = '<' + n.localName, names = n.getAttributeNames();
    for (var i = 0; i < names.length; i++) s += ' ' + names[i] + '="' + escAttr(n.getAttribute(names[i])) + '"';
    s += '>';
    if (VOID[n.localName]) return s;
    return s + serializeChildren(n) + '</' + n.localName + '>';
  }
  function serializeChildren(n) { var c = kids(n), out = []; for (var i = 0; i < c.length; i++) out.push(serialize(c[i])); return out.join(''); }

  // ---------------------------------------------------------------- parser
  var CLOSES_P = { address: 1, article: 1, aside: 1, blockquote: 1, div: 1, dl: 1, fieldset: 1, footer: 1, form: 1,
    h1: 1, h2: 1, h3: 1, h4: 1, h5: 1, h6: 1, header: 1, hr: 1, menu: 1, nav: 1, ol: 1, p: 1, pre: 1, section: 1, table: 1, ul: 1 };
  function isNameStart(ch) { return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'); }
  function isSpace(ch) { return ch === ' ' || ch === '\\n' || ch === '\\t' || ch === '\\r' || ch === '\\f'; }
  function parseInto(html, root, ownerDoc, firstLine, scriptsOut) {
    var n = html.length, i = 0, stack = [root], line = firstLine || 1, counted = 0;
    function lineAt(pos) { for (; counted < pos; counted++) if (html.charCodeAt(counted) === 10) line++; return line; }
    function top() { return stack[stack.length - 1]; }
    function text(s) { if (s) { var t = top(), last = t.lastChild; if (last && last.nodeType === 3) last.data += s; else t.appendChild(new Text(s)); } }
    function popTo(tag) {
      for (var k = stack.length - 1; k >= 1; k--) if (stack[k].localName === tag) { stack.length = k; return true; }
      return false;
    }
    while (i < n) {
      var lt = html.indexOf('<', i);
      if (lt < 0) lt = n;
      if (lt > i) { text(decode(html.substring(i, lt))); i = lt; continue; }
      var c1 = html.charAt(i + 1);
      if (html.substr(i, 4) === '<!--') {
        var ce = html.indexOf('-->', i + 4); if (ce < 0) ce = n;
        top().appendChild(new Comment(html.substring(i + 4, ce))); i = ce + 3; continue;
      }
      if (c1 === '!' || c1 === '?') { var ge = html.indexOf('>', i); i = ge < 0 ? n : ge + 1; continue; }
      if (c1 === '/') {
        var j = i + 2; while (j < n && !isSpace(html.charAt(j)) && html.charAt(j) !== '>') j++;
        var endName = lc(html.substring(i + 2, j));
        var ee = html.indexOf('>', j); i = ee < 0 ? n : ee + 1;
        if (endName) popTo(endName);
        continue;
      }
      if (!isNameStart(c1)) { text('<'); i++; continue; }
      // start tag
      var k2 = i + 1; while (k2 < n && !isSpace(html.charAt(k2)) && html.charAt(k2) !== '>' && html.charAt(k2) !== '/') k2++;
      var tag = lc(html.substring(i + 1, k2));
      var el = ownerDoc.createElement(tag), selfClose = false, p = k2;
      while (p < n) {
        var ch = html.charAt(p);
        if (isSpace(ch)) { p++; continue; }
        if (ch === '>') { p++; break; }
        if (ch === '/') { if (html.charAt(p + 1) === '>') { selfClose = true; p += 2; break; } p++; continue; }
        var a0 = p; while (p < n && !isSpace(html.charAt(p)) && '>/='.indexOf(html.charAt(p)) < 0) p++;
        if (p === a0) p++;
        var an = lc(html.substring(a0, p)), av = '';
        var q = p; while (q < n && isSpace(html.charAt(q))) q++;
        if (html.charAt(q) === '=') {
          q++; while (q < n && isSpace(html.charAt(q))) q++;
          var qc = html.charAt(q);
          if (qc === '"' || qc === "'") { var qe = html.indexOf(qc, q + 1); if (qe < 0) qe = n; av = html.substring(q + 1, qe); p = qe + 1; }
          else { var v0 = q; while (q < n && !isSpace(html.charAt(q)) && html.charAt(q) !== '>') q++; av = html.substring(v0, q); p = q; }
        }
        if (an && !el.hasAttribute(an)) el.setAttribute(an, decode(av));
      }
      i = p;
      var cur = top();
      if (cur.nodeType === 1) {
        var ct = cur.localName;
        if ((tag === 'li' && ct === 'li') || (tag === 'option' && ct === 'option') || ((tag === 'dt' || tag === 'dd') && (ct === 'dt' || ct === 'dd')) ||
          ((tag === 'td' || tag === 'th') && (ct === 'td' || ct === 'th')) || (CLOSES_P[tag] && ct === 'p')) stack.pop();
        else if (tag === 'tr' && (ct === 'td' || ct === 'th')) { stack.pop(); if (top().localName === 'tr') stack.pop(); }
        else if (tag === 'tr' && ct === 'tr') stack.pop();
      }
      top().appendChild(el);
      if (RAW[tag] && !selfClose) {
        var re = new RegExp('</' + tag + '(?=[\\\\s/>])', 'ig');
        re.lastIndex = i;
        var m = re.exec(html), end = m ? m.index : n;
        var content = html.substring(i, end);
        if (tag === 'script') hidden(el, '__line', lineAt(i));
        if (content) el.appendChild(new Text(tag === 'textarea' || tag === 'title' ? decode(content) : content));
        var close = m ? html.indexOf('>', end) : -1;
        i = close < 0 ? n : close + 1;
        if (tag === 'script' && scriptsOut) scriptsOut.push(el);
        continue;
      }
      if (tag === 'script' && scriptsOut) { hidden(el, '__line', lineAt(i)); scriptsOut.push(el); }
      if (!VOID[tag] && !selfClose) stack.push(el);
    }
  }

  // ---------------------------------------------------------------- selectors
  var selCache = {};
  function compile(sel) {
    sel = str(sel);
    if (hasOwn.call(selCache, sel)) return selCache[sel];
    var groups = [], parts = [], cur = null, comb = ' ', i = 0, n = sel.length, m;
    function need() { if (!cur) { cur = { tag: null, id: null, cls: [], attrs: [], pseudo: [] }; parts.push({ c: cur, comb: comb }); } return cur; }
    var ident = /[-_a-zA-Z0-9\\u00a0-\\uffff\\\\]+/g;
    function readIdent() { ident.lastIndex = i; var mm = ident.exec(sel); if (!mm || mm.index !== i) throw new SyntaxError("'" + sel + "' is not a valid selector."); i += mm[0].length; return mm[0].replace(/\\\\/g, ''); }
    while (i < n) {
      var ch = sel.charAt(i);
      if (isSpace(ch) || ch === '>' || ch === '+' || ch === '~') {
        var c = ' ';
        while (i < n && (isSpace(sel.charAt(i)) || '>+~'.indexOf(sel.charAt(i)) >= 0)) { if (!isSpace(sel.charAt(i))) c = sel.charAt(i); i++; }
        if (i < n && sel.charAt(i) !== ',' && cur) { comb = c; cur = null; }
        continue;
      }
      if (ch === ',') { if (parts.length) groups.push(parts); parts = []; cur = null; comb = ' '; i++; continue; }
      if (ch === '*') { need(); i++; continue; }
      if (ch === '#') { i++; need().id = readIdent(); continue; }
      if (ch === '.') { i++; need().cls.push(readIdent()); continue; }
      if (ch === '[') {
        var close = sel.indexOf(']', i); if (close < 0) throw new SyntaxError("'" + sel + "' is not a valid selector.");
        m = /^\\s*([^\\s~|^$*!=\\]]+)\\s*(?:([~|^$*]?=)\\s*(?:"([^"]*)"|'([^']*)'|([^\\s\\]]*))\\s*(i)?)?\\s*$/.exec(sel.substring(i + 1, close));
        if (!m) throw new SyntaxError("'" + sel + "' is not a valid selector.");
        need().attrs.push({ name: lc(m[1]), op: m[2] || null, value: m[3] !== undefined ? m[3] : (m[4] !== undefined ? m[4] : (m[5] || '')), ci: !!m[6] });
        i = close + 1; continue;
      }
      if (ch === ':') {
        i++; if (sel.charAt(i) === ':') i++;
        var pn = lc(readIdent()), arg = null;
        if (sel.charAt(i) === '(') {
          var depth = 1, j = i + 1; while (j < n && depth) { if (sel.charAt(j) === '(') depth++; else if (sel.charAt(j) === ')') depth--; j++; }
          arg = sel.substring(i + 1, j - 1).trim(); i = j;
        }
        need().pseudo.push({ name: pn, arg: arg }); continue;
      }
      need().tag = lc(readIdent());
    }
    if (parts.length) groups.push(parts);
    if (!groups.length) throw new SyntaxError("'" + sel + "' is not a valid selector.");
    return (selCache[sel] = groups);
  }
  function parentEl(e) { var p = e.parentNode; return p && p.nodeType === 1 ? p : null; }
  function elementSiblings(e) { var p = e.parentNode; return p ? kids(p).filter(function (x) { return x.nodeType === 1; }) : [e]; }
  function nth(expr, idx) {
    expr = lc(expr).replace(/\\s+/g, '');
    if (expr === 'odd') return idx % 2 === 1;
    if (expr === 'even') return idx % 2 === 0;
    var mm = /^([+-]?\\d*)n([+-]\\d+)?$/.exec(expr);
    if (!mm) return idx === parseInt(expr, 10);
    var a = mm[1] === '' || mm[1] === '+' ? 1 : (mm[1] === '-' ? -1 : parseInt(mm[1], 10)), b = mm[2] ? parseInt(mm[2], 10) : 0;
    if (a === 0) return idx === b;
    return (idx - b) / a >= 0 && (idx - b) % a === 0;
  }
  function matchCompound(e, c) {
    if (c.tag && c.tag !== '*' && e.localName !== c.tag) return false;
    if (c.id !== null && e.getAttribute('id') !== c.id) return false;
    var i;
    if (c.cls.length) { var l = classes(e); for (i = 0; i < c.cls.length; i++) if (l.indexOf(c.cls[i]) < 0) return false; }
    for (i = 0; i < c.attrs.length; i++) {
      var a = c.attrs[i], v = e.getAttribute(a.name);
      if (v === null) return false;
      if (!a.op) continue;
      var want = a.value;
      if (a.ci) { v = lc(v); want = lc(want); }
      switch (a.op) {
        case '=': if (v !== want) return false; break;
        case '~=': if (v.split(/\\s+/).indexOf(want) < 0) return false; break;
        case '|=': if (v !== want && v.indexOf(want + '-') !== 0) return false; break;
        case '^=': if (!want || v.indexOf(want) !== 0) return false; break;
        case '$=': if (!want || v.length < want.length || v.substring(v.length - want.length) !== want) return false; break;
        case '*=': if (!want || v.indexOf(want) < 0) return false; break;
      }
    }
    for (i = 0; i < c.pseudo.length; i++) {
      var p = c.pseudo[i], sib;
      switch (p.name) {
        case 'first-child': if (elementSiblings(e)[0] !== e) return false; break;
        case 'last-child': sib = elementSiblings(e); if (sib[sib.length - 1] !== e) return false; break;
        case 'only-child': if (elementSiblings(e).length !== 1) return false; break;
        case 'nth-child': if (!nth(p.arg || '', elementSiblings(e).indexOf(e) + 1)) return false; break;
        case 'nth-last-child': sib = elementSiblings(e); if (!nth(p.arg || '', sib.length - sib.indexOf(e))) return false; break;
        case 'first-of-type': if (elementSiblings(e).filter(function (x) { return x.localName === e.localName; })[0] !== e) return false; break;
        case 'last-of-type': sib = elementSiblings(e).filter(function (x) { return x.localName === e.localName; }); if (sib[sib.length - 1] !== e) return false; break;
        case 'not': if (matchesSelector(e, p.arg || '')) return false; break;
        case 'checked': if (!e.checked && !e.selected) return false; break;
        case 'disabled': if (!e.disabled) return false; break;
        case 'enabled': if (e.disabled) return false; break;
        case 'empty': if (kids(e).length) return false; break;
        case 'root': if (!e.parentNode || e.parentNode.nodeType !== 9) return false; break;
        case 'scope': break;
        default: return false;
      }
    }
    return true;
  }
  function matchParts(e, parts, idx) {
    if (!matchCompound(e, parts[idx].c)) return false;
    if (idx === 0) return true;
    var comb = parts[idx].comb, x;
    if (comb === '>') { x = parentEl(e); return !!x && matchParts(x, parts, idx - 1); }
    if (comb === '+') { x = sibling(e, -1, true); return !!x && matchParts(x, parts, idx - 1); }
    if (comb === '~') { for (x = sibling(e, -1, true); x; x = sibling(x, -1, true)) if (matchParts(x, parts, idx - 1)) return true; return false; }
    for (x = parentEl(e); x; x = parentEl(x)) if (matchParts(x, parts, idx - 1)) return true;
    return false;
  }
  function matchesSelector(e, sel) {
    var g = compile(sel);
    for (var i = 0; i < g.length; i++) if (matchParts(e, g[i], g[i].length - 1)) return true;
    return false;
  }
  function walk(root, fn) {
    var c = kids(root);
    for (var i = 0; i < c.length; i++) { if (c[i].nodeType === 1) { if (fn(c[i]) === true) return true; if (walk(c[i], fn)) return true; } else if (c[i].nodeType === 11 && walk(c[i], fn)) return true; }
    return false;
  }
  function select(root, sel, first) {
    var g = compile(sel), out = [];
    walk(root, function (e) {
      for (var i = 0; i < g.length; i++) if (matchParts(e, g[i], g[i].length - 1)) { out.push(e); return first; }
      return false;
    });
    return out;
  }
  function byTag(root, t) { t = lc(t); var out = []; walk(root, function (e) { if (t === '*' || e.localName === t) out.push(e); }); return nodeList(out); }
  function byClass(root, c) {
    var want = str(c).split(/\\s+/).filter(function (x) { return x; }), out = [];
    walk(root, function (e) { var l = classes(e); for (var i = 0; i < want.length; i++) if (l.indexOf(want[i]) < 0) return; out.push(e); });
    return nodeList(out);
  }
  function nodeList(arr) {
    hidden(arr, 'item', function (i) { return i < this.length ? this[i] : null; });
    return arr;
  }

  // ---------------------------------------------------------------- document
  function Document() {
    this.nodeType = 9; this.nodeName = '#document'; this.parentNode = null; hidden(this, '__c', []);
    this.readyState = 'loading'; this.cookie = ''; this.referrer = ''; this.characterSet = 'UTF-8'; this.charset = 'UTF-8';
    this.contentType = 'text/html'; this.compatMode = 'CSS1Compat'; this.hidden = false; this.visibilityState = 'visible';
    this.currentScript = null; this.defaultView = global; this.domain = '';
    this.implementation = { hasFeature: function () { return true; }, createHTMLDocument: function () { var d = new Document(); normalize(d); return d; } };
  }
  Document.prototype = Object.create(NP);
  var DP = Document.prototype;
  DP.createElement = function (t) { return new Element(str(t), this); };
  DP.createElementNS = function (ns, t) { return new Element(str(t).replace(/^.*:/, ''), this); };
  DP.createTextNode = function (s) { return new Text(s); };
  DP.createComment = function (s) { return new Comment(s); };
  DP.createDocumentFragment = function () { return new DocumentFragment(); };
  DP.createEvent = function () { return new CustomEvent(''); };
  DP.createRange = function () { var d = this; return { selectNodeContents: function () {}, setStart: function () {}, setEnd: function () {},
    createContextualFragment: function (h) { var f = d.createDocumentFragment(); parseInto(str(h), f, d, 1, null); return f; } }; };
  DP.getElementById = function (id) { id = str(id); var r = null; walk(this, function (e) { if (e.getAttribute('id') === id) { r = e; return true; } return false; }); return r; };
  DP.getElementsByTagName = function (t) { return byTag(this, t); };
  DP.getElementsByClassName = function (c) { return byClass(this, c); };
  DP.getElementsByName = function (nm) { return nodeList(select(this, '[name="' + str(nm) + '"]', false)); };
  DP.querySelector = function (s) { var r = select(this, s, true); return r.length ? r[0] : null; };
  DP.querySelectorAll = function (s) { return nodeList(select(this, s, false)); };
  DP.hasFocus = function () { return true; };
  DP.open = DP.close = function () {};
  DP.execCommand = function () { return false; };
  DP.write = function () {
    var html = slice.call(arguments).join(''), f = this.createDocumentFragment();
    parseInto(html, f, this, 1, null);
    var cs = this.currentScript;
    if (cs && cs.parentNode) cs.parentNode.insertBefore(f, cs.nextSibling); else if (this.body) this.body.appendChild(f);
  };
  DP.writeln = function () { this.write(slice.call(arguments).join('') + '\\n'); };
  getter(DP, 'documentElement', function () { var c = kids(this); for (var i = 0; i < c.length; i++) if (c[i].nodeType === 1) return c[i]; return null; });
  function childTag(p, t) { if (!p) return null; var c = kids(p); for (var i = 0; i < c.length; i++) if (c[i].localName === t) return c[i]; return null; }
  getter(DP, 'head', function () { return childTag(this.documentElement, 'head'); });
  getter(DP, 'body', function () { return childTag(this.documentElement, 'body'); });
  getter(DP, 'title', function () { var t = this.querySelector('title'); return t ? t.textContent.replace(/\\s+/g, ' ').trim() : ''; },
    function (v) { var t = this.querySelector('title'); if (!t && this.head) { t = this.createElement('title'); this.head.appendChild(t); } if (t) t.textContent = v; });
  getter(DP, 'location', function () { return global.location; }, function (v) { host.navigate(str(v)); });
  getter(DP, 'URL', function () { return host.url(); });
  getter(DP, 'documentURI', function () { return host.url(); });
  getter(DP, 'baseURI', function () { return host.url(); });
  getter(DP, 'activeElement', function () { return this.body; });
  getter(DP, 'scrollingElement', function () { return this.documentElement; });
  getter(DP, 'forms', function () { return byTag(this, 'form'); });
  getter(DP, 'images', function () { return byTag(this, 'img'); });
  getter(DP, 'links', function () { return nodeList(select(this, 'a[href]', false)); });
  getter(DP, 'scripts', function () { return byTag(this, 'script'); });
  global.Document = Document; global.HTMLDocument = Document;

  function normalize(d) {
    var htmlEl = childTag(d, 'html');
    if (!htmlEl) {
      htmlEl = d.createElement('html');
      var moved = kids(d).slice();
      for (var i = 0; i < moved.length; i++) if (moved[i].nodeType !== 8) htmlEl.appendChild(moved[i]);
      d.appendChild(htmlEl);
    } else {
      var extra = kids(d).filter(function (x) { return x !== htmlEl && x.nodeType !== 8 && !(x.nodeType === 3 && !x.data.trim()); });
      for (var j = 0; j < extra.length; j++) htmlEl.appendChild(extra[j]);
    }
    var head = childTag(htmlEl, 'head'), body = childTag(htmlEl, 'body');
    if (!head) { head = d.createElement('head'); htmlEl.insertBefore(head, htmlEl.firstChild); }
    if (!body) { body = d.createElement('body'); htmlEl.appendChild(body); }
    var HEADISH = { title: 1, meta: 1, link: 1, style: 1, base: 1 };
    var rest = kids(htmlEl).filter(function (x) { return x !== head && x !== body; });
    var seenContent = false;
    for (var k = 0; k < rest.length; k++) {
      var x = rest[k];
      if (x.nodeType === 3 && !x.data.trim()) { if (!seenContent) x.remove(); else body.appendChild(x); continue; }
      if (x.nodeType === 8) continue;
      if (!seenContent && x.nodeType === 1 && (HEADISH[x.localName] || x.localName === 'script') && htmlEl.contains(head) && kids(htmlEl).indexOf(x) < kids(htmlEl).indexOf(body)) { head.appendChild(x); continue; }
      seenContent = true;
      body.appendChild(x);
    }
  }

  var currentDoc = new Document();
  normalize(currentDoc);
  function doc() { return currentDoc; }
  Object.defineProperty(global, 'document', { get: function () { return currentDoc; }, set: function () {}, enumerable: true, configurable: true });

  var JS_TYPES = { '': 1, 'text/javascript': 1, 'application/javascript': 1, 'application/x-javascript': 1, 'text/ecmascript': 1,
    'application/ecmascript': 1, 'text/jscript': 1, 'text/livescript': 1, 'text/x-javascript': 1, 'text/x-ecmascript': 1, 'text/javascript1.0': 1,
    'text/javascript1.1': 1, 'text/javascript1.2': 1, 'text/javascript1.3': 1, 'text/javascript1.4': 1, 'text/javascript1.5': 1 };

  // ---------------------------------------------------------------- visible text (for the host driver's report)
  // The body's text as a user reads it: no script/style/head contents, nor hidden or display:none
  // elements; whitespace collapsed; a line per block (p, div, li, tr, h1 ...) and per <br>; table
  // cells of a row joined by ' | '; form fields by their value (a check box as [x] or [ ]).
  var TEXT_BLOCK = { address: 1, article: 1, aside: 1, blockquote: 1, body: 1, caption: 1, center: 1, dd: 1, details: 1,
    dialog: 1, div: 1, dl: 1, dt: 1, fieldset: 1, figcaption: 1, figure: 1, footer: 1, form: 1, h1: 1, h2: 1, h3: 1, h4: 1,
    h5: 1, h6: 1, header: 1, hgroup: 1, hr: 1, html: 1, legend: 1, li: 1, main: 1, menu: 1, nav: 1, ol: 1, p: 1, pre: 1,
    section: 1, summary: 1, table: 1, tbody: 1, tfoot: 1, thead: 1, tr: 1, ul: 1 };
  var TEXT_UNSEEN = { head: 1, script: 1, style: 1, noscript: 1, template: 1, title: 1, iframe: 1, noembed: 1, noframes: 1,
    object: 1, embed: 1, datalist: 1, meta: 1, link: 1, base: 1 };
  function visibleLines(root) {
    var lines = [], cur = '';
    function flush() {
      var t = cur.replace(/[ \\t\\n\\r\\f\\u00a0]+/g, ' ').replace(/^[ \\u0001]+|[ \\u0001]+$/g, '').replace(/\\u0001( \\u0001)*/g, '|');
      if (t) lines.push(t);
      cur = '';
    }
    function field(x) {
      var t = x.localName, type = x.type;
      if (t === 'select') { var o = x.querySelectorAll('option'), s = null; for (var i = 0; i < o.length; i++) if (o[i].selected) s = o[i]; s = s || o[0]; return s ? s.textContent : ''; }
      if (t === 'textarea') return x.value;
      if (type === 'hidden' || type === 'image' || type === 'file') return '';
      if (type === 'checkbox' || type === 'radio') return x.checked ? '[x]' : '[ ]';
      return x.value;
    }
    (function walkText(n) {
      var c = kids(n);
      for (var i = 0; i < c.length; i++) {
        var x = c[i];
        if (x.nodeType === 3) { cur += x.data; continue; }
        if (x.nodeType === 11) { walkText(x); continue; }
        if (x.nodeType !== 1) continue;
        var t = x.localName;
        if (TEXT_UNSEEN[t] || x.hasAttribute('hidden') || lc(x.style.display || '') === 'none' || lc(x.style.visibility || '') === 'hidden') continue;
        if (t === 'br') { flush(); continue; }
        if (t === 'input' || t === 'select' || t === 'textarea') { cur += ' ' + field(x) + ' '; continue; }
        if ((t === 'td' || t === 'th') && sibling(x, -1, true)) cur += ' \\u0001 ';
        if (TEXT_BLOCK[t]) flush();
        walkText(x);
        if (TEXT_BLOCK[t]) flush();
      }
    })(root);
    flush();
    return lines;
  }

  hidden(global, '__rhinoDom', {
    loadDocument: function (html) {
      var d = new Document(), scripts = [];
      parseInto(str(html), d, d, 1, scripts);
      normalize(d);
      currentDoc = d;
      var normal = [], deferred = [];
      for (var i = 0; i < scripts.length; i++) {
        var el = scripts[i], type = el.getAttribute('type');
        type = type === null ? '' : lc(type).replace(/;.*$/, '').trim();
        var src = el.getAttribute('src');
        var item = { el: el, src: src, text: src === null ? el.textContent : null, line: el.__line || 1, run: !!JS_TYPES[type] };
        if (src !== null && el.hasAttribute('defer')) deferred.push(item); else normal.push(item);
      }
      return normal.concat(deferred);
    },
    visibleText: function () { var b = currentDoc.body; return b ? visibleLines(b).join('\\n') : ''; },
    beginScript: function (el) { currentDoc.currentScript = el; },
    endScript: function (el, ok) {
      currentDoc.currentScript = null;
      if (el.getAttribute('src') !== null) el.dispatchEvent(new Event(ok ? 'load' : 'error'));
    },
    fireDOMContentLoaded: function () {
      currentDoc.readyState = 'interactive';
      currentDoc.dispatchEvent(new Event('readystatechange'));
      currentDoc.dispatchEvent(new Event('DOMContentLoaded', { bubbles: true }));
    },
    fireLoad: function () {
      currentDoc.readyState = 'complete';
      currentDoc.dispatchEvent(new Event('readystatechange'));
      var ev = new Event('load');
      ev.target = currentDoc;
      var body = currentDoc.body;
      if (typeof global.onload !== 'function' && body && body.getAttribute('onload') !== null) {
        try { (new Function('event', body.getAttribute('onload'))).call(global, ev); } catch (e) { host.reportError(e); }
        var saved = global.onload; global.onload = null;
        invoke(global, ev, 2);
        global.onload = saved;
      } else {
        invoke(global, ev, 2);
      }
      global.dispatchEvent(new Event('pageshow'));
    }
  });
})(this, __host);
""";
}
