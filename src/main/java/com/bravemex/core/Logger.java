package com.bravemex.core;

import org.json.JSONArray;

/** Captures throwables as Exception events. */
public final class Logger {
  /** Captures the class, message, cause and stack frames of {@code t}. */
  public static void captureException(Throwable t) {
    // Frames are sent as toString lines, most recent call first; the cause only as its toString,
    // without its own frames.
    JSONArray frames = new JSONArray();
    for (StackTraceElement frame : t.getStackTrace()) {
      frames.put(frame.toString());
    }
    Throwable cause = t.getCause();
    MessageReceiverHelper.captureException(t.getClass().getName(), t.getMessage(),
        cause == null ? null : cause.toString(), frames);
  }
}
