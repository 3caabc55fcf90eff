package com.bravemex.core;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bravemex.core.persistence.PersistenceError;
import com.bravemex.core.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** The running SDK: one session, its store, and the events sent for it in order. */
public class BraveMexCore {
  /**
   * Volatile because maybeGetInstance reads it without a lock.
   */
  private static volatile BraveMexCore instance;

  private final File store;
  private final String sessionURL;
  /**
   * One thread, so events reach the server in the order addEvent was called.
   */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();
  private final List<Runnable> shutdownHandlers = new CopyOnWriteArrayList<>();
  private final ViewCaptureManager viewCaptureManager;
  private final WebViewObserver webViewObserver = new WebViewObserver();
  /**
   * Read and written only on the sender thread, in send.
   */
  private boolean accepted;

  private BraveMexCore(Application application, Configuration configuration, File store,
      String sessionID) {
    this.store = store;
    this.sessionURL = configuration.getServerURL() + "/sessions/" + configuration.getAppID() + "/"
        + sessionID;
    this.viewCaptureManager = new ViewCaptureManager(this, application);
  }

  /** @return The running core, or null when the SDK is not running. */
  public static BraveMexCore maybeGetInstance() {
    return instance;
  }

  /**
   * Starts a core on the stored session, or a new one when none is stored or a clean start is
   * forced, and runs the tasks queued for it.
   *
   * @throws SDK.ConfigurationException Without an app ID.
   * @throws SDK.ReinitializationException When a core is already running.
   * @throws PersistenceError When the session store fails.
   */
  public static synchronized void initialize(Application application, Context context,
      Configuration configuration) {
    // Set before the checks, so telemetry goes to this server even when this init then fails.
    TelemetryReporter.serverURL = configuration.getServerURL();
    if (TextUtils.isEmpty(configuration.getAppID())) {
      throw new SDK.ConfigurationException("No app ID is configured.");
    }
    if (instance != null) {
      throw new SDK.ReinitializationException("BraveMex is already running; its session goes on.");
    }
    File store = new File(application.getFilesDir(), "bravemex");
    File file = new File(store, "session");
    String sessionID;
    try {
      // Fails when a plain file named bravemex is in the way.
      Files.createDirectories(store.toPath());
      // The stored ID is read whole and untrimmed; it is written back either way, so a new ID
      // becomes the stored one.
      sessionID = file.exists() && !configuration.getForceCleanStart()
          ? new String(Files.readAllBytes(file.toPath()), UTF_8)
          : UUID.randomUUID().toString();
      Files.write(file.toPath(), sessionID.getBytes(UTF_8));
    } catch (IOException e) {
      throw new PersistenceError("The session store failed.", e);
    }
    BraveMexCore core = new BraveMexCore(application, configuration, store, sessionID);
    Logger.log(SDK.LogLevel.INFO, "Recording session " + sessionID, null);
    // Under this lock a concurrent PostInitializationTasks.run either queues before the drain or
    // sees the new instance, so no task is lost or runs after later ones.
    synchronized (PostInitializationTasks.class) {
      instance = core;
      PostInitializationTasks.runQueued(core);
    }
    // Started after the queued tasks, so their events are sent before any Frame.
    core.viewCaptureManager.start(context);
  }

  /** Sends an event, stamped {@code time} (epoch milliseconds), after those added before it. */
  public void addEvent(EventType type, JSONObject data, long time) {
    JSONObject event = json("type", type.name(), "time", time, "data", data);
    try {
      sender.execute(() -> send(event));
    } catch (RejectedExecutionException e) {
      // Shut down: the event is dropped.
    }
  }

  /**
   * Runs on the sender thread; a failed or non-200 event is logged, not retried. Only the first
   * 200 marks the session accepted.
   */
  private void send(JSONObject event) {
    try {
      int status = post(sessionURL, event);
      if (status != 200) {
        Logger.log(SDK.LogLevel.WARN, "The server answered " + status + " to an event.", null);
      } else if (!accepted) {
        accepted = true;
        PostAcceptanceTasks.accept(this);
      }
    } catch (IOException e) {
      Logger.log(SDK.LogLevel.WARN, "Failed to send an event.", e);
    }
  }

  /** POSTs {@code body} to {@code url} as JSON and returns the status code. */
  static int post(String url, JSONObject body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.toString().getBytes(UTF_8));
      }
      return connection.getResponseCode();
    } finally {
      connection.disconnect();
    }
  }

  /** @return A JSON object of alternating keys and values; a null value leaves its key out. */
  public static JSONObject json(Object... keysAndValues) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) {
        object.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return object;
  }

  /** Sends an Identify event associating the session with a user. */
  public void identify(String userID, Map<String, String> traits, boolean anonymous, long time) {
    addEvent(EventType.Identify,
        json("userID", userID, "traits", new JSONObject(traits), "anonymous", anonymous), time);
  }

  /** Sends the custom event that {@code builder} names. */
  public void track(CustomEventBuilder builder, long time) {
    addEvent(EventType.CustomEvent, json("name", builder.getName()), time);
  }

  /** Sends a Page event for {@code url}. */
  public void tagPage(String url) {
    addEvent(EventType.Page, json("url", url), System.currentTimeMillis());
  }

  /** @return The URL at which the server serves this session's events. */
  public String buildSessionURL() {
    return sessionURL;
  }

  /** @param handler Run when this core shuts down. */
  public void addShutdownHandler(Runnable handler) {
    shutdownHandlers.add(handler);
  }

  /** @return The view capture of this core. */
  public ViewCaptureManager getViewCaptureManager() {
    return viewCaptureManager;
  }

  /** @return The WebView bridge of this core. */
  public WebViewObserver getWebViewObserver() {
    return webViewObserver;
  }

  /**
   * Stops capture, runs the shutdown handlers and sends the queued events. The next init resumes
   * the session unless {@code endCurrentSession} deletes it or {@code hardReset} all stored state.
   */
  public void shutdown(boolean hardReset, boolean endCurrentSession, String why) {
    if (instance != this) {
      return;
    }
    Logger.log(SDK.LogLevel.INFO, "Shutting down: " + why, null);
    viewCaptureManager.stop();
    // Handlers run before the sender stops, so events they add are still sent.
    shutdownHandlers.forEach(Runnable::run);
    // Cleared before the sender stops, so calls from now on queue for the next core instead of
    // being dropped.
    instance = null;
    sender.shutdown();
    try {
      // After 10 s shutdown goes on while the remaining events keep sending.
      sender.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    // After the sends, so a late acceptance by this core can't make it current again.
    PostAcceptanceTasks.end(this);
    if (endCurrentSession || hardReset) {
      new File(store, "session").delete();
    }
    if (hardReset) {
      // File.delete removes only an empty directory.
      store.delete();
    }
  }
}
