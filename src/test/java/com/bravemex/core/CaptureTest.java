package com.bravemex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bravemex.core.network.IRequestBuilder;
import com.bravemex.core.network.NullRequestBuilder;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.Test;

public class CaptureTest extends SDKTestBase {
  @Test
  public void exceptionsAndMessagesAreSent() throws Exception {
    assertTrue(init(APP));
    SDK.captureException(new IllegalStateException("broken", new IOException("disk")));
    SDK.captureException("TypeError", "x is undefined", "none");
    SDK.captureException("RangeError", "too far", null, new JSONArray("[\"f()\"]"));
    SDK.captureMessage(new CaptureMessageBuilder("hello"));
    String sent = sentAndShutDown();
    assertTrue(sent, sent.contains("{\"type\":\"java.lang.IllegalStateException\",\"value\":"
        + "\"broken\",\"cause\":\"java.io.IOException: disk\",\"frames\":[\""));
    assertTrue(sent.contains("CaptureTest.exceptionsAndMessagesAreSent(CaptureTest.java:"));
    assertTrue(sent.contains("{\"type\":\"TypeError\",\"value\":\"x is undefined\",\"cause\":"
        + "\"none\"}"));
    assertTrue(sent.contains("{\"type\":\"RangeError\",\"value\":\"too far\",\"frames\":[\"f()\"]}"));
    assertTrue(sent.contains("\"type\":\"Exception\",\"time\":"));
    assertTrue(sent.contains("\"data\":{\"message\":\"hello\"}"));
  }

  @Test
  public void requestsAreCapturedOnlyWhileRunning() throws Exception {
    IRequestBuilder idle = SDK.newRequestBuilder();
    assertTrue(idle instanceof NullRequestBuilder);
    idle.setURL("idle").setMethod("GET").setStatusCode(200).capture();
    assertTrue(init(APP));
    SDK.newRequestBuilder().setURL("busy").setMethod("POST").setStatusCode(500).capture();
    String sent = sentAndShutDown();
    assertFalse(sent.contains("idle"));
    assertTrue(sent, sent.matches(".*\"type\":\"Network\".*\\{\"requestID\":\"android-\\d+\","
        + "\"method\":\"POST\",\"url\":\"busy\",\"status\":500,\"duration\":\\d+}.*"));
  }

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
    assertFalse(early.isDone());
    SDK.tagPage("home");
    assertEquals(url, early.get(10, TimeUnit.SECONDS));
    assertTrue(get(url).contains("\"data\":{\"url\":\"home\"}"));

    String first = await(SDK::getFirstSessionURL);
    SDK.startNewSession().get(10, TimeUnit.SECONDS);
    assertNotEquals(url, sessionURL());
    SDK.tagPage("next");
    assertEquals(sessionURL(), await(SDK::getSessionURL));
    assertEquals(first, await(SDK::getFirstSessionURL));
    SDK.shutdown();

    assertTrue(init("unserved-app"));
    CompletableFuture<String> never = new CompletableFuture<>();
    SDK.getSessionURL(never::complete);
    SDK.tagPage("lost");
    SDK.shutdown();
    assertFalse(never.isDone());
  }
}
