/*
 * Exercises the public SDK calls under Robolectric against one StandInServer started for the
 * class, reading back what the server recorded for a session. Each test starts the SDK through
 * init with an app ID, the server's URL and a log level, and a hard shutdown after every test
 * drops the running core and its stored session. Most checks shut down first, since shutdown waits
 * for queued events, then fetch the session URL and match the returned JSON text.
 */
package com.bravemex.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravemex.core.network.NullRequestBuilder;
import com.bravemex.stubs.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Runs the SDK's calls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SDKTest {
  static final String APP = "test-app";
  static StandInServer server;

  @BeforeClass
  public static void startServer() throws IOException {
    server = new StandInServer(0, APP);
  }

  @After
  public void stopSDK() {
    // Runs after each test, failed or not, so no core or stored session carries into the next
    // test.
    SDK.hardShutdown();
  }

  /**
   * Returns what SDK.init returns; the tests read false as a failed start that leaves no core
   * running.
   */
  static boolean init(Context context, String appID, SDK.LogLevel level) {
    return SDK.init(context, configuration -> {
      configuration.setAppID(appID);
      configuration.setServerURL(server.url());
      configuration.setLogLevel(level);
    });
  }

  static boolean init(String appID) {
    return init(RuntimeEnvironment.getApplication(), appID, SDK.LogLevel.WARN);
  }

  static String sessionURL() {
    // Valid only while a core runs; with none, maybeGetInstance returns null and this throws.
    return BraveMexCore.maybeGetInstance().buildSessionURL();
  }

  /** Shuts the SDK down, so that all its events are sent, and returns them from the server. */
  static String sentAndShutDown() throws IOException {
    // Read before shutdown, because shutdown clears the running instance.
    String url = sessionURL();
    SDK.shutdown();
    try (InputStream in = new URL(url).openStream()) {
      return new String(in.readAllBytes());
    }
  }

  /**
   * Each part is a plain substring check, so the parts may appear in any order.
   */
  static void assertSent(String sent, String... parts) {
    for (String part : parts) {
      assertTrue(part + " in " + sent, sent.contains(part));
    }
  }

  @Test
  public void callsAreSentInOrderAndThoseBeforeInitWithTheirTime() throws Exception {
    // Called before init, so it is queued with this call's time and sent first once init creates
    // the core.
    SDK.identify("user-1", Map.of("plan", "pro"));
    long called = System.currentTimeMillis();
    // If the event were stamped at init instead, its time would exceed called by at least 20 ms
    // and the last assertion would fail.
    Thread.sleep(20);
    assertTrue(init(APP));
    SDK.track(new CustomEventBuilder("checkout"));
    SDK.tagPage("cart");
    // Requires Identify, CustomEvent and Page in that order and captures Identify's time as group
    // 1.
    Matcher sent = Pattern.compile(".*\"Identify\",\"time\":(\\d+),\"data\":\\{\"userID\":"
        + "\"user-1\",\"traits\":\\{\"plan\":\"pro\"},\"anonymous\":false}.*\"CustomEvent\".*"
        + "\\{\"name\":\"checkout\"}.*\"Page\".*\\{\"url\":\"cart\"}.*").matcher(sentAndShutDown());
    assertTrue(sent.matches());
    assertTrue(Long.parseLong(sent.group(1)) <= called);
  }

  @Test
  public void initFailsWithoutApplicationAppIDOrStore() throws Exception {
    // Its application context is itself, not an Application, so init must fail.
    Context noApplication = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public Context getApplicationContext() {
        return this;
      }
    };
    assertFalse(init(noApplication, APP, SDK.LogLevel.WARN));
    // initialize rejects an empty app ID with ConfigurationException.
    assertFalse(init(""));
    // A plain file where the store directory belongs makes Files.createDirectories throw, so
    // initialize throws PersistenceError.
    new File(RuntimeEnvironment.getApplication().getFilesDir(), "bravemex").createNewFile();
    assertFalse(init(APP));
    assertNull(BraveMexCore.maybeGetInstance());
  }

  @Test
  public void storedSessionIsResumedUntilEnded() {
    assertTrue(init(APP));
    String first = sessionURL();
    AtomicBoolean handled = new AtomicBoolean();
    SDK.onShutdown(() -> handled.set(true));
    assertTrue(init(APP));
    SDK.shutdown();
    // Shutdown runs the handlers registered through onShutdown.
    assertTrue(handled.get());
    assertTrue(init(APP));
    // A plain shutdown keeps the session file, so this init resumes the same session ID and URL.
    assertEquals(first, sessionURL());
    // Deletes the stored session, so the next init makes a new random ID.
    SDK.endSession();
    assertTrue(init(APP));
    String second = sessionURL();
    assertNotEquals(first, second);
    // Also drops the stored session, giving a third ID.
    SDK.hardShutdown();
    assertTrue(init(APP));
    assertNotEquals(second, sessionURL());
  }

  @Test
  public void logLevelFiltersTheSDKsOwnLog() {
    // INFO lets the INFO line "Recording session" through; ERROR drops it, since INFO sorts below
    // ERROR.
    for (SDK.LogLevel level : new SDK.LogLevel[] {SDK.LogLevel.INFO, SDK.LogLevel.ERROR}) {
      // Cleared per level so the INFO run's line isn't counted in the ERROR run.
      ShadowLog.clear();
      assertTrue(init(RuntimeEnvironment.getApplication(), APP, level));
      SDK.shutdown();
      assertEquals(level == SDK.LogLevel.INFO, ShadowLog.getLogsForTag("BraveMex").stream()
          .anyMatch(log -> log.msg.startsWith("Recording session")));
    }
  }

  @Test
  public void exceptionsMessagesAndRequestsAreSent() throws Exception {
    // With no core yet, the builder records nothing.
    assertTrue(SDK.newRequestBuilder() instanceof NullRequestBuilder);
    assertTrue(init(APP));
    // The cause is sent as its toString, "java.io.IOException: disk", and the first frame is in
    // this test class.
    SDK.captureException(new IllegalStateException("broken", new IOException("disk")));
    // No frames are given, and json leaves a null value's key out, so the data has no frames key.
    SDK.captureException("TypeError", "x", "y");
    // A null cause likewise leaves out the cause key.
    SDK.captureException("RangeError", "x", null, new JSONArray("[\"f()\"]"));
    SDK.captureMessage(new CaptureMessageBuilder("hello"));
    SDK.newRequestBuilder().setURL("busy").setMethod("POST").setStatusCode(500).capture();
    String sent = sentAndShutDown();
    assertSent(sent, "{\"type\":\"java.lang.IllegalStateException\",\"value\":\"broken\","
        + "\"cause\":\"java.io.IOException: disk\",\"frames\":[\"com.bravemex.core.SDKTest.",
        "{\"type\":\"TypeError\",\"value\":\"x\",\"cause\":\"y\"}",
        "{\"type\":\"RangeError\",\"value\":\"x\",\"frames\":[\"f()\"]}");
    // The message goes out as an Exception event whose data is only the message; the request ID is
    // "android-" and digits.
    assertTrue(sent, sent.matches(".*\"Exception\",\"time\":\\d+,\"data\":\\{\"message\":"
        + "\"hello\"}.*\"Network\".*\\{\"requestID\":\"android-\\d+\",\"method\":\"POST\","
        + "\"url\":\"busy\",\"status\":500,\"duration\":\\d+}.*"));
  }

  /**
   * Hands the call a receiver that completes a future, then waits at most ten seconds, throwing a
   * TimeoutException if it is never called.
   */
  static String await(Consumer<SDK.SessionURLReceiver> call) throws Exception {
    CompletableFuture<String> url = new CompletableFuture<>();
    call.accept(url::complete);
    return url.get(10, TimeUnit.SECONDS);
  }

  @Test
  public void sessionURLsAnswerOnceTheServerAcceptsTheSession() throws Exception {
    CompletableFuture<String> early = new CompletableFuture<>();
    SDK.getSessionURL(early::complete);
    assertTrue(init(APP));
    String url = sessionURL();
    // No event has been accepted yet, so the receiver asked before init is still waiting.
    assertFalse(early.isDone());
    // The first event the server answers with 200 marks the session accepted and runs the waiting
    // receivers.
    SDK.tagPage("home");
    assertEquals(url, early.get(10, TimeUnit.SECONDS));
    String first = await(SDK::getFirstSessionURL);
    assertTrue(SDK.startNewSession(RuntimeEnvironment.getApplication(), configuration -> {
      configuration.setAppID(APP);
      configuration.setServerURL(server.url());
    }).get(10, TimeUnit.SECONDS));
    assertNotEquals(url, sessionURL());
    // The new session needs its own accepted event before getSessionURL answers with its URL.
    SDK.tagPage("next");
    assertEquals(sessionURL(), await(SDK::getSessionURL));
    // The first session URL stays that of the process's first accepted session, whatever starts
    // after it.
    assertEquals(first, await(SDK::getFirstSessionURL));
    assertSent(sentAndShutDown(), "{\"url\":\"next\"}");

    // Under this app ID the test expects the session never to be accepted, so the receiver stays
    // uncalled even after shutdown.
    assertTrue(init("unserved-app"));
    CompletableFuture<String> never = new CompletableFuture<>();
    SDK.getSessionURL(never::complete);
    SDK.tagPage("lost");
    SDK.shutdown();
    assertFalse(never.isDone());
  }

  static void relayout(TextView view, String text) {
    view.setText(text);
    view.requestLayout();
    // Running the main looper lets the layout pass fire the layout listener and the capture posted
    // to the main thread.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  static void scroll(View view) {
    view.scrollBy(0, 100);
    // Robolectric draws no frames, where the framework dispatches scroll changes.
    ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
  }

  @Test
  public void framesFollowLayoutAndScrollUnlessPaused() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    TextView text = new TextView(activity);
    EditText secret = new EditText(activity);
    secret.setText("hunter2");
    LinearLayout column = new LinearLayout(activity);
    column.addView(text);
    column.addView(secret);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(column, 100, 5000);
    activity.setContentView(scroll);
    // Redactions are kept for the process, so one made before init still applies to this core's
    // Frames.
    SDK.redactView(secret);
    // Passing the activity lets capture follow its window at once, as its resume came before init.
    assertTrue(init(activity, APP, SDK.LogLevel.WARN));
    relayout(text, "first");
    SDK.pauseViewCapture();
    relayout(text, "paused");
    scroll(scroll);
    SDK.scanViews();
    // While paused, layout, scroll and scanViews capture nothing, but this still captures one
    // Frame, whose text is "paused".
    SDK.captureSingleView();
    SDK.unpauseViewCapture();
    SDK.scanViews();
    SDK.pauseViewCaptureForScrolling();
    // Scroll capture is paused, so this scroll adds no Frame.
    scroll(scroll);
    SDK.unpauseViewCaptureForScrolling();
    scroll(scroll);
    String sent = sentAndShutDown();
    // The four Frames are the first relayout, captureSingleView, the unpaused scanViews and the
    // last scroll; splitting gives one more piece than matches.
    assertEquals(sent, 4, sent.split("\"type\":\"Frame\"").length - 1);
    assertSent(sent, "\"class\":\"android.widget.TextView\",\"bounds\":[", "\"text\":\"paused\"");
    // The redacted field is sent as a bare node, so its text never appears.
    assertFalse(sent.contains("hunter2"));
  }

  @Test
  public void webViewBridgeForwardsPageErrorsAndURLs() throws Exception {
    assertTrue(init(APP));
    WebView web = new WebView(RuntimeEnvironment.getApplication());
    SDK.registerWebView(web);
    Object bridge = shadowOf(web).getJavascriptInterface("BraveMex");
    SDK.registerWebView(web);
    // A second registration of the same WebView adds no new interface.
    assertSame(bridge, shadowOf(web).getJavascriptInterface("BraveMex"));
    ((WebViewObserver.Bridge) bridge).captureException("TypeError", "bad", null, "[\"p.js:1\"]");
    ((WebViewObserver.Bridge) bridge).tagPage("page");
    // The page's null cause leaves the cause key out.
    assertSent(sentAndShutDown(), "{\"url\":\"page\"}",
        "{\"type\":\"TypeError\",\"value\":\"bad\",\"frames\":[\"p.js:1\"]}");
  }
}
