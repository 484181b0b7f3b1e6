/*
 * Builds one JavaScript string for the shell to inject into pages: a click logger, viewport and
 * safe-area setup, the share script from WebShareHelper, clipboard and vibrate fallbacks, and
 * global aliases, all of which call the native bridge named by TalbeRaJsBridge.BRIDGE_NAME. Each
 * snippet is wrapped in a function guarded by a window flag, so injecting the combined script
 * again on the same page runs each part only once. Snippets that need the bridge return early when
 * it is absent. The clipboard and vibrate snippets only fill in navigator functions the page
 * lacks.
 */
package com.talbera.app

/** H5 页面兼容脚本（委托、safe-area、分享等） */
object TalbeRaJsPolyfills {

    /**
     * The listener uses the capture phase, so it logs a click even when the page stops
     * propagation. href is '-' when no enclosing anchor exists, and any error is swallowed.
     */
    private val NAVIGATION_CLICK_LOGGER = """
        (function() {
          if (window.__h5NavClickLog) return;
          window.__h5NavClickLog = true;
          document.addEventListener('click', function(e) {
            try {
              var t = e.target;
              var a = t && t.closest ? t.closest('a[href]') : null;
              var tag = t && t.tagName ? t.tagName : '';
              var href = a ? a.href : '-';
              console.log('[H5Navigation] click | tag=' + tag
                + ' | href=' + href
                + ' | page=' + location.href);
            } catch (err) {}
          }, true);
        })();
    """.trimIndent()

    /**
     * ensureViewportFit appends viewport-fit=cover to an existing viewport meta tag or creates
     * one. Insets are re-read on every resize, and the bottom value is also published as
     * --h5-shell-safe-bottom.
     */
    private val SAFE_AREA_POLYFILL = """
        (function() {
          if (window.__talbeRaSafeArea) return;
          window.__talbeRaSafeArea = true;
          function ensureViewportFit() {
            var meta = document.querySelector('meta[name="viewport"]');
            if (!meta) {
              meta = document.createElement('meta');
              meta.setAttribute('name', 'viewport');
              meta.setAttribute('content',
                'width=device-width, initial-scale=1, maximum-scale=1, viewport-fit=cover');
              (document.head || document.documentElement).appendChild(meta);
              return;
            }
            var c = meta.getAttribute('content') || '';
            if (c.indexOf('viewport-fit') === -1) {
              meta.setAttribute('content', c + (c ? ', ' : '') + 'viewport-fit=cover');
            }
          }
          function applyInsets() {
            var b = window.${TalbeRaJsBridge.BRIDGE_NAME};
            if (!b || typeof b.getSafeAreaInsets !== 'function') return;
            try {
              var insets = JSON.parse(b.getSafeAreaInsets());
              // The bridge gives physical pixels; CSS pixels are that divided by the density.
              var dpr = window.devicePixelRatio || 1;
              var top = (insets.top || 0) / dpr;
              var bottom = (insets.bottom || 0) / dpr;
              var left = (insets.left || 0) / dpr;
              var right = (insets.right || 0) / dpr;
              var root = document.documentElement;
              root.style.setProperty('--safe-area-inset-top', top + 'px');
              root.style.setProperty('--safe-area-inset-bottom', bottom + 'px');
              root.style.setProperty('--safe-area-inset-left', left + 'px');
              root.style.setProperty('--safe-area-inset-right', right + 'px');
              root.style.setProperty('--h5-shell-safe-bottom', bottom + 'px');
            } catch (e) {}
          }
          ensureViewportFit();
          applyInsets();
          window.addEventListener('resize', applyInsets);
        })();
    """.trimIndent()

    /**
     * null or undefined become '', which the native side sanitizes to null, so nothing is copied.
     * The promise resolves whether or not a copy happened.
     */
    private val CLIPBOARD_POLYFILL = """
        (function() {
          if (window.__talbeRaClipboardPolyfill) return;
          window.__talbeRaClipboardPolyfill = true;
          if (!window.${TalbeRaJsBridge.BRIDGE_NAME}) return;
          var bridge = window.${TalbeRaJsBridge.BRIDGE_NAME};
          if (!navigator.clipboard) { navigator.clipboard = {}; }
          if (typeof navigator.clipboard.writeText !== 'function') {
            navigator.clipboard.writeText = function(text) {
              bridge.copyText(String(text == null ? '' : text));
              return Promise.resolve();
            };
          }
        })();
    """.trimIndent()

    /**
     * A number is used as given, an array uses its first entry, and anything else uses 200, so
     * [300,100,300] vibrates for 300 ms. The native side clamps the value to between 1 and 5000
     * ms.
     */
    private val VIBRATE_POLYFILL = """
        (function() {
          if (window.__talbeRaVibratePolyfill) return;
          window.__talbeRaVibratePolyfill = true;
          if (!window.${TalbeRaJsBridge.BRIDGE_NAME}) return;
          var bridge = window.${TalbeRaJsBridge.BRIDGE_NAME};
          if (typeof navigator.vibrate !== 'function') {
            navigator.vibrate = function(ms) {
              var duration = 200;
              if (typeof ms === 'number') duration = ms;
              else if (Array.isArray(ms) && ms.length) duration = ms[0];
              bridge.vibrate(duration);
              return true;
            };
          }
        })();
    """.trimIndent()

    /**
     * share takes (text, title, url) but passes them to the bridge as (title, text, url). Because
     * of ||, vibrate(0) becomes 200, and openAppStore() sends '', which the native side replaces
     * with the app's own package. Each global is assigned only when it is not already defined.
     */
    private val LEGACY_ALIASES = """
        (function() {
          if (window.__talbeRaLegacyAliases) return;
          window.__talbeRaLegacyAliases = true;
          var b = window.${TalbeRaJsBridge.BRIDGE_NAME};
          if (!b) return;
          var legacy = {
            isApp: function() { return true; },
            isNativeShell: function() { return true; },
            getVersion: function() { return b.getAppVersion(); },
            getPackageName: function() { return b.getPackageName(); },
            share: function(text, title, url) { b.share(title || '', text || '', url || ''); },
            shareText: function(text) { b.shareText(text || ''); },
            copy: function(text) { b.copyText(text || ''); },
            copyText: function(text) { b.copyText(text || ''); },
            toast: function(msg) { b.toast(msg || ''); },
            vibrate: function(ms) { b.vibrate(ms || 200); },
            openBrowser: function(url) { b.openBrowser(url || ''); },
            openExternal: function(url) { b.openExternal(url || ''); },
            launchApp: function(url) { b.launchApp(url || ''); },
            openAppStore: function(pkg) { b.openAppStore(pkg || ''); },
            saveImage: function(data) { b.saveImage(data || ''); }
          };
          if (!window.android) window.android = legacy;
          if (!window.Android) window.Android = legacy;
          if (!window.JSBridge) window.JSBridge = legacy;
          if (!window.WebViewJavascriptBridge) window.WebViewJavascriptBridge = legacy;
        })();
    """.trimIndent()

    /**
     * Joins the snippets with newlines in this order. An uncaught error in an earlier snippet
     * would stop the later ones in the same evaluation.
     */
    fun all(): String = listOf(
        NAVIGATION_CLICK_LOGGER,
        SAFE_AREA_POLYFILL,
        WebShareHelper.POLYFILL_SCRIPT,
        CLIPBOARD_POLYFILL,
        VIBRATE_POLYFILL,
        LEGACY_ALIASES,
    ).joinToString("\n")
}
