package com.bravemex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ViewTest extends SDKTestBase {
  public static class TestActivity extends Activity {
    TextView text;
    EditText secret;
    ScrollView scroll;
    WebView web;

    @Override
    protected void onCreate(Bundle state) {
      super.onCreate(state);
      LinearLayout column = new LinearLayout(this);
      column.setOrientation(LinearLayout.VERTICAL);
      text = new TextView(this);
      secret = new EditText(this);
      secret.setText("hunter2");
      web = new WebView(this);
      column.addView(text);
      column.addView(secret);
      column.addView(web, 100, 5000);
      scroll = new ScrollView(this);
      scroll.addView(column);
      setContentView(scroll);
    }
  }

  static int frames(String sent) {
    return sent.split("\"type\":\"Frame\"").length - 1;
  }

  static void scroll(TestActivity activity, int y) {
    // Robolectric draws no frames, where the framework dispatches scroll changes.
    change(() -> activity.scroll.scrollTo(0, y));
    ReflectionHelpers.callInstanceMethod(activity.scroll.getViewTreeObserver(),
        "dispatchOnScrollChanged");
  }

  static void change(Runnable change) {
    change.run();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void framesFollowLayoutAndScrollUnlessPaused() throws Exception {
    TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    SDK.redactView(activity.secret);
    assertTrue(SDK.init(activity, configuration -> {
      configuration.setAppID(APP);
      configuration.setServerURL(server.url());
    }));
    change(() -> { activity.text.setText("first"); activity.text.requestLayout(); });
    SDK.pauseViewCapture();
    change(() -> { activity.text.setText("paused"); activity.text.requestLayout(); });
    SDK.scanViews();
    SDK.captureSingleView();
    SDK.unpauseViewCapture();
    SDK.scanViews();
    SDK.pauseViewCaptureForScrolling();
    scroll(activity, 100);
    SDK.unpauseViewCaptureForScrolling();
    scroll(activity, 200);
    String sent = sentAndShutDown();
    assertEquals(sent, 4, frames(sent));
    assertTrue(sent.contains("\"class\":\"android.widget.TextView\""));
    assertTrue(sent.contains("\"text\":\"paused\""));
    assertFalse(sent.contains("hunter2"));
  }

  @Test
  public void webViewBridgeForwardsPageErrorsAndURLs() throws Exception {
    assertTrue(init(APP));
    WebView web = new WebView(RuntimeEnvironment.getApplication());
    SDK.registerWebView(web);
    Object bridge = shadowOf(web).getJavascriptInterface("BraveMex");
    SDK.registerWebView(web);
    assertSame(bridge, shadowOf(web).getJavascriptInterface("BraveMex"));
    ((WebViewObserver.Bridge) bridge).captureException("TypeError", "bad", null, "[\"page.js:1\"]");
    ((WebViewObserver.Bridge) bridge).tagPage("page");
    String sent = sentAndShutDown();
    assertTrue(sent, sent.contains("{\"type\":\"TypeError\",\"value\":\"bad\",\"frames\":[\"page.js:1\"]}"));
    assertTrue(sent.contains("{\"url\":\"page\"}"));
  }
}
