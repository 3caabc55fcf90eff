package com.bravemex.core;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.bravemex.core.network.IRequestBuilder;
import com.bravemex.core.network.NullRequestBuilder;
import com.bravemex.core.network.RequestBuilder;
import com.bravemex.core.persistence.PersistenceError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * BraveMex's Android SDK
 */
public class SDK {
  /**
   * Configure SDK options and tunable configuration options.
   */
  public interface OptionsConfiguration {
    /**
     * @param configuration The configuration client to apply new options for.
     */
    void configure(Configuration configuration);
  }

  /**
   * Called after a new session is initialized and makes available the associated session URL.
   */
  public interface SessionURLReceiver {
    /**
     * @param sessionURL The newly generated session URL.
     */
    void receive(String sessionURL);
  }

  /**
   * BraveMex error reporting API log level definitions.
   */
  public enum LogLevel {
    OFF, VERBOSE, DEBUG, INFO, WARN, ERROR;

    public static LogLevel fromString(String value) {
      // A null value throws NullPointerException from the string switch. Unknown names fall back
      // to OFF.
      switch (value) {
        case "OFF":
          return OFF;
        case "VERBOSE":
          return VERBOSE;
        case "DEBUG":
          return DEBUG;
        case "INFO":
          return INFO;
        case "WARN":
          return WARN;
        case "ERROR":
          return ERROR;
        default:
          return OFF;
      }
    }
  }

  public enum ConnectionType {
    MOBILE, WIFI;

    public static ConnectionType fromString(String value) {
      // A null value throws NullPointerException. Any unrecognized name is treated as MOBILE.
      switch (value) {
        case "MOBILE":
          return MOBILE;
        case "WIFI":
          return WIFI;
        default:
          return MOBILE;
      }
    }
  }

  public enum SanitizerType {
    EXCLUDED, NONE;

    public static SanitizerType fromString(String value) {
      if (value == null) {
        return NONE;
      }

      // Matching ignores case, for example "excluded" becomes EXCLUDED. Null and unknown values
      // map to NONE.
      value = value.toUpperCase();

      switch (value) {
        case "EXCLUDED":
          return EXCLUDED;
        case "NONE":
        default:
          return NONE;
      }
    }
  }

  public static class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
      super(message);
    }
  }

  public static class ReinitializationException extends RuntimeException {
    public ReinitializationException(String message) {
      super(message);
    }
  }

  public static class HybridReinitializationException extends RuntimeException {
    public HybridReinitializationException(String message) {
      super(message);
    }
  }

  private static final String LOG_TAG = "BraveMex";

  private static volatile Application application;
  private static volatile Context context;
  private static volatile Configuration configuration;
  private static Future<Boolean> sessionFuture;
  private static final AtomicInteger requestCounter = new AtomicInteger(0);
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private static BraveMexCore getCoreInstance() {
    return BraveMexCore.maybeGetInstance();
  }

  /**
   * Captures an exception described by its type, value, cause and stack frames in BraveMex.
   */
  @Deprecated
  public static void captureException(String type, String value, String cause,
      JSONArray frames) {
    MessageReceiverHelper.captureException(type, value, cause, frames);
  }

  /**
   * Captures an exception described by its type, value and cause in BraveMex.
   */
  @Deprecated
  public static void captureException(String type, String value,
      String cause) {
    MessageReceiverHelper.captureException(type, value, cause, null);
  }

  /**
   * Captures the provided {@link Throwable} as an exception in BraveMex.
   *
   * @param e {@link Throwable} to be captured in BraveMex.
   */
  public static <T extends Throwable> void captureException(T e) {
    Logger.captureException(e);
  }

  /**
   * Captures the message configured through a {@link CaptureMessageBuilder} as an exception in
   * BraveMex.
   *
   * @param messageBuilder The {@link CaptureMessageBuilder} to configure the capture message
   * for the exception.
   */
  public static void captureMessage(CaptureMessageBuilder messageBuilder) {
    // Queued until a core exists. The core passes the second lambda argument through to addEvent.
    PostInitializationTasks.run((core, time) -> {
      core.addEvent(EventType.Exception, messageBuilder.build(), time);
    });
  }

  /**
   * Captures all currently active views for the duration of the current frame.
   */
  public static void captureSingleView() {
    // Like the other direct calls below, this does nothing when no core is initialized; it is not
    // queued.
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.getViewCaptureManager().captureSingleView();
    }
  }

  /**
   * End the current session. This can be used to manually end a session without shutting down
   * BraveMex.
   *
   * @see SDK#shutdown()
   */
  public static void endSession() {
    // Ends the session without a hard reset, so the core's state is kept. Compare hardShutdown,
    // which resets it, and shutdown, which keeps the session.
    SDK.shutdownCore(false, true, "endSessionCalled");
  }

  /**
   * Retrieves the very first session URL.
   *
   * @param receiver The {@link SessionURLReceiver} that handles receiving the new session URL.
   */
  public static void getFirstSessionURL(SessionURLReceiver receiver) {
    // Differs from getSessionURL in that it is tied to the first session accepted, not whichever
    // session is current.
    PostAcceptanceTasks.runForFirstSession(core -> receiver.receive(core.buildSessionURL()));
  }

  /**
   * Retrieves the current session URL.
   *
   * @param receiver The {@link SessionURLReceiver} that handles receiving the session URL.
   */
  public static void getSessionURL(SessionURLReceiver receiver) {
    PostAcceptanceTasks.run(core -> receiver.receive(core.buildSessionURL()));
  }

  /**
   * Shutdown BraveMex in this application context and end the current session.
   *
   * @see SDK#shutdown()
   */
  public static void hardShutdown() {
    SDK.shutdownCore(true, true, "hardShutdownCalled");
  }

  /**
   * Associates the current session with the provided {@code identity}.
   *
   * <p>Identifying a session connects related sessions together in BraveMex and allows you to
   * search, review and filter sessions by custom traits for user segmentation and more.
   *
   * @param identity Unique identifier for the current user (some kind of random number, username or
   * email from your database) Do not record sensitive data like passwords.
   */
  public static void identify(String identity) {
    identify(identity, new HashMap<>());
  }

  /**
   * Associates the current session with the provided {@code identity}.
   *
   * <p>Identifying a session connects related sessions together in BraveMex and allows you to
   * search, review and filter sessions by custom traits for user segmentation and more.
   *
   * @param identity Unique identifier for the current user (some kind of random number, username or
   * email from your database) Do not record sensitive data like passwords
   * @param traits Custom traits for the user you identified; for example, subscription level,
   * geographic region, etc. Do not record sensitive data like emails or passwords
   */
  public static void identify(String identity, Map<String, String> traits) {
    PostInitializationTasks.run((core, time) -> {
      core.identify(identity, traits, false, time);
    });
  }

  /**
   * Initializes capture of the current application session under the provided context.
   *
   * @param applicationContext The current activity context of the application.
   * @param optionsConfiguration {@link OptionsConfiguration} for configuring capture options.
   * @return True if initialization succeeded or false if it failed.
   */
  public static boolean init(Context applicationContext,
      OptionsConfiguration optionsConfiguration) {
    // If the given context has no application attached yet, this may return null. isValidContext
    // then rejects it and logs an error; it does not throw.
    Context appContextInternal = applicationContext.getApplicationContext();

    if (!isValidContext(appContextInternal)) {
      return false;
    }

    return init((Application) appContextInternal, applicationContext, optionsConfiguration);
  }

  /**
   * Returns a new {@link IRequestBuilder} object for tracking out-bound HTTP requests.
   *
   * <p>BraveMex tracks out-bound HTTP calls from your application to monitor for server and/or
   * client errors and help identify root causes of errors faster.
   *
   * <p>If BraveMex is not initialized then an instance of {@link NullRequestBuilder} will be
   * returned instead.
   *
   * @return An {@link IRequestBuilder} implementation.
   */
  public static IRequestBuilder newRequestBuilder() {
    BraveMexCore instance;
    if ((instance = getCoreInstance()) != null) {
      // The counter is shared by every request builder and is never reset, so request ids keep
      // increasing across sessions: android-0, android-1, and so on.
      String requestId = "android-" + requestCounter.getAndIncrement();
      return new RequestBuilder(requestId, instance);
    } else {
      // Without an initialized core, a builder is still returned so callers never need a null
      // check.
      return new NullRequestBuilder();
    }
  }

  /**
   * Helper method for adding shutdown handlers.
   **/
  public static void onShutdown(Runnable runnable) {
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.addShutdownHandler(runnable);
    }
  }

  /**
   * Pause the capturing of views. This will prevent any view updates from being captured until
   * {@link SDK#unpauseViewCapture()} is called.
   */
  public static void pauseViewCapture() {
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.getViewCaptureManager().pause();
    }
  }

  /**
   * Pause the capturing of scrollable views. This will prevent any scroll updates from being
   * captured until {@link SDK#unpauseViewCaptureForScrolling()} is called.
   */
  public static void pauseViewCaptureForScrolling() {
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.getViewCaptureManager().pauseScrollCapture();
    }
  }

  /**
   * Redacts the contents of the provided view and any child views. This prevents text, images and
   * input fields from being captured.
   *
   * <p><strong>Do not redact full screen views as it would likely degrade the visualization of the
   * session.</strong>
   *
   * @param view The view to be redacted.
   */
  public static void redactView(View view) {
    // Only a weak reference is held while the call waits for initialization, so a queued redaction
    // does not keep a destroyed view alive.
    WeakReference<View> viewReference = new WeakReference<>(view);
    PostInitializationTasks.run((core, time) -> {
      core.getViewCaptureManager().getFrameProcessor().redactView(viewReference);
    });
  }

  /**
   * Register webview
   *
   * @param webView instance of a webview
   */
  public static void registerWebView(WebView webView) {
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.getWebViewObserver().observe(webView);
    }
  }

  /**
   * Trigger a view scanning in the current frame.
   */
  public static void scanViews() {
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.getViewCaptureManager().scanNow();
    }
  }

  /**
   * Performs necessary clean up of internal resources so BraveMex can be shutdown. This
   * will not shutdown the Android Application associated with your app.
   *
   * @see SDK#endSession()
   */
  public static void shutdown() {
    SDK.shutdownCore(false, false, "shutdownCalled");
  }

  /**
   * Starts a new session of the current android application.
   *
   * @param applicationContext The current activity context of the application.
   * @param optionsConfiguration {@link OptionsConfiguration} for configuring
   * session initialization options.
   * @return Future indicating if the session was successfully started or not.
   */
  public static Future<Boolean> startNewSession(Context applicationContext,
      OptionsConfiguration optionsConfiguration) {
    // Unlike init, this path casts without checking first. A non-Application context fails here
    // with a ClassCastException, and the validity check inside the executor only runs on the value
    // after the cast.
    Context appContextInternal = applicationContext.getApplicationContext();
    return startNewSession((Application) appContextInternal, applicationContext,
        optionsConfiguration);
  }

  /**
   * Allows you to customize page URLs. This is critical for web/hybrid apps or debugging issues,
   * but not used for native apps.
   *
   * @param url The URL to tag the current page with.
   */
  public static void tagPage(String url) {
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.tagPage(url);
    }
  }

  /**
   * Track an event.
   *
   * @param trackBuilder Provides a builder interface for associating a name with the track event.
   */
  public static void track(CustomEventBuilder trackBuilder) {
    PostInitializationTasks.run((core, time) -> {
      core.track(trackBuilder, time);
    });
  }

  /**
   * Resume capturing views after they've been paused.
   */
  public static void unpauseViewCapture() {
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.getViewCaptureManager().unpause();
    }
  }

  /**
   * Resume capturing scroll events after they've been paused.
   */
  public static void unpauseViewCaptureForScrolling() {
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.getViewCaptureManager().unpauseScrollCapture();
    }
  }

  private static boolean isValidContext(Context context) {
    if (context == null) {
      Log.e(LOG_TAG,
          "The provided context does not yet have an Application instance attached.");
      return false;
    }

    // The context must be the Application itself or a subclass of it. The init overload that takes
    // only a context casts to Application after this check passes.
    if (!Application.class.isAssignableFrom(context.getClass())) {
      Log.e(LOG_TAG,
          "The provided context does not have a valid Application instance attached.");
      return false;
    }

    return true;
  }

  private static boolean initCore(Application application, Context context,
      Configuration configuration) {
    // The log level is applied before initialization so that messages logged during initialize
    // already use the configured level.
    com.bravemex.core.util.logging.Logger.setDefaultLogLevel(configuration.getLogLevel());

    try {
      BraveMexCore.initialize(application, context, configuration);

      // These fields are stored only after BraveMexCore.initialize returns without throwing. The
      // no-argument startNewSession depends on them and refuses to start while any of them is
      // null.
      SDK.application = application;
      SDK.configuration = configuration;
      SDK.context = context;

      return true;
    } catch (ConfigurationException e) {
      // requireNonNull throws if a ConfigurationException has no message. That NPE is raised
      // inside a catch block, so the later catch clauses do not handle it.
      Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
      return false;
    } catch (ReinitializationException | HybridReinitializationException e) {
      Log.w(LOG_TAG, Objects.requireNonNull(e.getMessage()));
      return true;
    } catch (PersistenceError persistenceError) {
      Log.e(LOG_TAG, "Failed to initialize persistence system.", persistenceError);
      return false;
    } catch (Throwable t) {
      // Unexpected failures are logged with the cause of t, not t itself, and then reported
      // through telemetry. init never propagates them and returns false instead.
      Log.e(LOG_TAG, t.getMessage(), t.getCause());
      TelemetryReporter.sendErrorTelemetry(t);
      return false;
    }
  }

  /**
   * Initializes capture of the current application session under the provided context.
   *
   * @param application The current application. This must be valid for the duration of capture and
   * as such you should use {@link Context#getApplicationContext()} to retrieve a valid instance for
   * initialization.
   * @param context The current activity context of the application.
   * @param optionsConfiguration {@link OptionsConfiguration} for configuring
   * session initialization options.
   * @return True if initialization succeeded or false if it failed.
   */
  public static boolean init(Application application, Context context,
      OptionsConfiguration optionsConfiguration) {
    Configuration configuration = new Configuration();
    optionsConfiguration.configure(configuration);

    return initCore(application, context, configuration);
  }

  /**
   * Starts a new session of the current android application. If BraveMex is not initialized this
   * will have no effect beyond logging a warning.
   *
   * @return Future indicating if the session was successfully started or not or null if bravemex
   * is not yet initialized.
   */
  public static Future<Boolean> startNewSession() {
    if (application != null && configuration != null && context != null) {
      return scheduleSessionStart(application, context, configuration);
    } else {
      Log.w(LOG_TAG,
          "The SDK is currently not active and has not previously been initialized. SDK.init must be called first. No new session will be started.");
      // Even without a prior init, this clears any tasks queued through PostInitializationTasks,
      // because no core exists. That way work queued before a failed or missing init does not wait
      // indefinitely.
      SDK.shutdownCore(false, false, "startNewSessionCalled");
      return null;
    }
  }

  /**
   * Starts a new session of the current android application. If BraveMex is not initialized, it
   * will be initialized. Calling this method from the main application thread is
   * allowed -- it will return a {@link Future} by which you can determine if initialization was
   * successful.
   *
   * <p>Failure may occur if the provided context does not have an application instance attached.
   *
   * @param application The current android application to attach capture to.
   * @param context The current activity context of the application.
   * @param optionsConfiguration {@link OptionsConfiguration} for configuring
   * session initialization options.
   * @return Future indicating if the session was successfully started or not.
   */
  public static Future<Boolean> startNewSession(Application application, Context context,
      OptionsConfiguration optionsConfiguration) {
    Configuration configuration = new Configuration();
    optionsConfiguration.configure(configuration);

    return scheduleSessionStart(application, context, configuration);
  }

  private static synchronized Future<Boolean> scheduleSessionStart(Application application,
      Context context, Configuration configuration) {
    // A start that is still pending is shared rather than queued again. Callers that arrive during
    // initialization get the same Future, and the arguments they passed are ignored.
    if (SDK.sessionFuture != null && !SDK.sessionFuture.isDone()) {
      Log.w(LOG_TAG, "Returning future for session currently being initialized");
      return SDK.sessionFuture;
    }

    // Runs on a single-thread executor, so session starts never overlap: each shutdown-then-init
    // pair finishes before the next one begins. Callers on the main thread only get the Future
    // back and never block here.
    SDK.sessionFuture = executor.submit(() -> {
      if (!isValidContext(application)) {
        return false;
      }

      // Any running core is shut down first, without a hard reset and without ending the current
      // session, so that initCore starts fresh instead of hitting reinitialization.
      SDK.shutdownCore(false, false, "startNewSessionCalled");
      // Clean start is forced only for this init. The caller's original setting is put back
      // afterwards so the same Configuration can be reused, for example by the no-argument
      // startNewSession, without it staying forced on.
      boolean forceCleanStart = configuration.getForceCleanStart();
      configuration.setForceCleanStart(true);
      boolean result = initCore(application, context, configuration);
      // Restored only when initCore returns normally. initCore catches every Throwable, so in
      // practice this line always runs.
      configuration.setForceCleanStart(forceCleanStart);
      return result;
    });

    return SDK.sessionFuture;
  }

  /**
   * Synchronized on the SDK class together with scheduleSessionStart, so a shutdown cannot
   * interleave with registering a new session Future.
   */
  private static synchronized void shutdownCore(boolean hardReset, boolean endCurrentSession,
      String why) {
    BraveMexCore core = getCoreInstance();
    if (core != null) {
      core.shutdown(hardReset, endCurrentSession, why);
    } else {
      // With no core to shut down, the pending post-initialization tasks are discarded instead.
      PostInitializationTasks.reset();
    }
  }
}
