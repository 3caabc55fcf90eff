package com.bravemex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends SDKTestBase {
  @Test
  public void initRecordsIdentifyTrackAndPageInOrder() throws Exception {
    assertTrue(init(APP));
    SDK.identify("user-1", Map.of("plan", "pro"));
    SDK.track(new CustomEventBuilder("checkout"));
    SDK.tagPage("app://cart");
    String sent = sentAndShutDown();
    assertTrue(sent, sent.matches(".*\"type\":\"Identify\".*\"userID\":\"user-1\".*"
        + "\"traits\":\\{\"plan\":\"pro\"}.*\"type\":\"CustomEvent\".*\"name\":\"checkout\".*"
        + "\"type\":\"Page\".*\"url\":\"app:\\\\/\\\\/cart\".*"));
    assertNull(BraveMexCore.maybeGetInstance());
  }
}
