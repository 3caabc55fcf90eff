package com.bravemex.core;

import org.json.JSONObject;

/** A message for {@link SDK#captureMessage(CaptureMessageBuilder)}. */
public class CaptureMessageBuilder {
  private final String message;

  /** @param message The message to capture. */
  public CaptureMessageBuilder(String message) {
    this.message = message;
  }

  /** @return The data of the Exception event that carries the message. */
  public JSONObject build() {
    // The data holds only the message; a null message gives an empty object.
    return BraveMexCore.json("message", message);
  }
}
