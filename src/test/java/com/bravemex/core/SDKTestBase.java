package com.bravemex.core;

import com.bravemex.stubs.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the SDK against the stand-in server, shutting it down after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SDKTestBase {
  static final String APP = "test-app";
  static StandInServer server;

  @Before
  public void startServer() throws IOException {
    if (server == null) {
      server = new StandInServer(0, APP);
    }
  }

  @After
  public void stopSDK() {
    SDK.hardShutdown();
  }

  static boolean init(String appID) {
    return SDK.init(RuntimeEnvironment.getApplication(), configuration -> {
      configuration.setAppID(appID);
      configuration.setServerURL(server.url());
    });
  }

  static String sessionURL() {
    return BraveMexCore.maybeGetInstance().buildSessionURL();
  }

  /** Shuts the SDK down, so that all its events are sent, and returns them from the server. */
  static String sentAndShutDown() throws IOException {
    String url = sessionURL();
    SDK.shutdown();
    return get(url);
  }

  static String get(String url) throws IOException {
    try (InputStream in = new URL(url).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
