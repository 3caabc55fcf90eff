package com.bravemex.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Follows the resumed activity and captures its view tree as a Frame event on each layout and
 * scroll. View work runs on the main thread.
 */
public class ViewCaptureManager implements Application.ActivityLifecycleCallbacks {
  private final BraveMexCore core;
  private final Application application;
  private final FrameProcessor frameProcessor = new FrameProcessor();
  /**
   * Lets onMain post from any thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Volatile since pause calls may come from any thread while reads are on main.
   */
  private volatile boolean paused;
  private volatile boolean scrollPaused;
  /**
   * Layout ignores scrollPaused but still goes through scanNow, so pause applies.
   */
  private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::scanNow;
  private final ViewTreeObserver.OnScrollChangedListener scrollListener = () -> {
    if (!scrollPaused) {
      scanNow();
    }
  };
  /**
   * Touched only on the main thread.
   */
  private View root;

  ViewCaptureManager(BraveMexCore core, Application application) {
    this.core = core;
    this.application = application;
  }

  /**
   * An already resumed activity gets no onActivityResumed, so it is followed here; with no content
   * yet peekDecorView is null and nothing is followed until the next resume.
   */
  void start(Context context) {
    onMain(() -> {
      application.registerActivityLifecycleCallbacks(this);
      if (context instanceof Activity) {
        follow(((Activity) context).getWindow().peekDecorView());
      }
    });
  }

  void stop() {
    // Off the main thread this is posted, so it may run after shutdown returns.
    onMain(() -> {
      application.unregisterActivityLifecycleCallbacks(this);
      follow(null);
    });
  }

  /**
   * At most one root is followed; the old one's listeners are removed first.
   */
  private void follow(View view) {
    if (root != null) {
      root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
      root.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }
    root = view;
    if (view != null) {
      view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }
  }

  /**
   * Sends no Frame while no activity is followed, as between pause and resume.
   */
  private void capture() {
    if (root != null) {
      core.addEvent(EventType.Frame, frameProcessor.process(root), System.currentTimeMillis());
    }
  }

  private void onMain(Runnable task) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task.run();
    } else {
      mainHandler.post(task);
    }
  }

  /** Captures one Frame now, even while capture is paused. */
  public void captureSingleView() {
    onMain(this::capture);
  }

  /** Stops capture until {@link #unpause()}. */
  public void pause() {
    paused = true;
  }

  /** Resumes capture. */
  public void unpause() {
    paused = false;
  }

  /** Stops capture on scroll until {@link #unpauseScrollCapture()}. */
  public void pauseScrollCapture() {
    scrollPaused = true;
  }

  /** Resumes capture on scroll. */
  public void unpauseScrollCapture() {
    scrollPaused = false;
  }

  /** Captures one Frame now unless capture is paused. */
  public void scanNow() {
    onMain(() -> {
      if (!paused) {
        capture();
      }
    });
  }

  /** @return What turns views into Frame data. */
  public FrameProcessor getFrameProcessor() {
    return frameProcessor;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    follow(activity.getWindow().getDecorView());
  }

  @Override
  public void onActivityPaused(Activity activity) {
    follow(null);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle state) {}

  @Override
  public void onActivityStarted(Activity activity) {}

  @Override
  public void onActivityStopped(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

  @Override
  public void onActivityDestroyed(Activity activity) {}
}
