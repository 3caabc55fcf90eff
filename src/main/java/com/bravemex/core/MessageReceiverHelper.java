package com.bravemex.core;

import org.json.JSONArray;

/** Turns exceptions reported from outside the core into Exception events. */
public final class MessageReceiverHelper {
  /** Queues an Exception event; any argument may be null. */
  public static void captureException(String type, String value, String cause,
      JSONArray frames) {
    // The time is taken at this call, so an error reported before init keeps it.
    PostInitializationTasks.run((core, time) -> core.addEvent(EventType.Exception,
        BraveMexCore.json("type", type, "value", value, "cause", cause, "frames", frames), time));
  }
}
