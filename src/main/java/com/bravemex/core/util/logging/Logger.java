package com.bravemex.core.util.logging;

import android.util.Log;

import com.bravemex.core.SDK;

/** The SDK's own logging, filtered by the configured log level. */
public final class Logger {
  /**
   * WARN until set, so INFO lines such as Recording session are dropped.
   */
  private static volatile SDK.LogLevel defaultLogLevel = SDK.LogLevel.WARN;

  /** @param logLevel The level below which log lines are dropped; OFF drops all. */
  public static void setDefaultLogLevel(SDK.LogLevel logLevel) {
    defaultLogLevel = logLevel;
  }

  /** Logs a line, with the stack trace of {@code t} when it is not null, at {@code level}. */
  public static void log(SDK.LogLevel level, String message, Throwable t) {
    SDK.LogLevel threshold = defaultLogLevel;
    // OFF is checked on its own; other levels compare in declaration order, so an earlier one
    // counts as lower.
    if (threshold == SDK.LogLevel.OFF || level.compareTo(threshold) < 0) {
      return;
    }
    // VERBOSE (ordinal 1) to ERROR (ordinal 5) map onto Log.VERBOSE (2) to Log.ERROR (6).
    Log.println(level.ordinal() + 1, "BraveMex",
        t == null ? message : message + '\n' + Log.getStackTraceString(t));
  }
}
