/*
 * Sets the server URL, builds ExampleActivity under Robolectric, waits for the session URL, shuts
 * the SDK down and prints the events the server then returns for that URL.
 */
package com.bravemex.example;

import com.bravemex.core.SDK;
import com.bravemex.stubs.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launches ExampleActivity on Robolectric against the stand-in and prints what it recorded. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
  @Test
  public void run() throws Exception {
    ExampleActivity.serverURL = new StandInServer(0, "example-app").url();
    Robolectric.buildActivity(ExampleActivity.class).setup();
    CompletableFuture<String> url = new CompletableFuture<>();
    SDK.getSessionURL(url::complete);
    // Shutdown waits for the queued events to be sent, so the read below sees all of them.
    SDK.shutdown();
    try (InputStream events = new URL(url.get()).openStream()) {
      System.out.println("Events: " + new String(events.readAllBytes()));
    }
  }
}
