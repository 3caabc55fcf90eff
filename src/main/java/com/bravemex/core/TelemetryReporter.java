package com.bravemex.core;

import android.util.Log;

import com.bravemex.core.util.logging.Logger;

import java.io.IOException;

import org.json.JSONObject;

/** Reports the SDK's own failures to the server's telemetry endpoint. */
public final class TelemetryReporter {
  /** The server of the latest initialization. */
  static volatile String serverURL;

  /** Sends {@code t} to the telemetry endpoint, on a thread of its own. */
  public static void sendErrorTelemetry(Throwable t) {
    // Read per call; before any init it starts with null, so the post fails and is only logged.
    String url = serverURL + "/telemetry";
    JSONObject body = BraveMexCore.json("error", Log.getStackTraceString(t));
    // Own thread, so callers never block.
    new Thread(() -> {
      try {
        BraveMexCore.post(url, body);
      } catch (IOException e) {
        Logger.log(SDK.LogLevel.WARN, "Failed to send telemetry.", e);
      }
    }).start();
  }
}
