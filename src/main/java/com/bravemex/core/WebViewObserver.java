package com.bravemex.core;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/** Bridges the pages of registered WebViews to the SDK. */
public class WebViewObserver {
  /**
   * Weak keys, so registering a WebView doesn't keep it alive.
   */
  private final Set<WebView> observed = Collections.newSetFromMap(new WeakHashMap<>());

  /** Adds the "BraveMex" JavaScript interface to {@code webView}, once. */
  public void observe(WebView webView) {
    // False for a WebView already registered, so each gets one bridge.
    if (observed.add(webView)) {
      webView.addJavascriptInterface(new Bridge(), "BraveMex");
    }
  }

  /** What a page calls as window.BraveMex. */
  static class Bridge {
    /** Captures a page's error; {@code frames} is a JSON array, or null. */
    @JavascriptInterface
    public void captureException(String type, String value, String cause, String frames)
        throws JSONException {
      // Frames that aren't a JSON array throw JSONException and nothing is captured.
      MessageReceiverHelper.captureException(type, value, cause,
          frames == null ? null : new JSONArray(frames));
    }

    /** Tags the page's URL. */
    @JavascriptInterface
    public void tagPage(String url) {
      SDK.tagPage(url);
    }
  }
}
