package com.bravemex.core;

/** The options an app sets through {@link SDK.OptionsConfiguration}. */
public class Configuration {
  private String appID;
  /**
   * Used as given, so a trailing slash would double the slash in the session URL.
   */
  private String serverURL = "https://api.bravemex.com";
  /**
   * Same default as Logger's own threshold.
   */
  private SDK.LogLevel logLevel = SDK.LogLevel.WARN;
  /**
   * False by default, so init resumes a stored session.
   */
  private boolean forceCleanStart;

  /** @return The app ID. */
  public String getAppID() {
    return appID;
  }

  /** @param appID The app ID sessions are recorded under; required. */
  public void setAppID(String appID) {
    // An empty or null ID makes init fail.
    this.appID = appID;
  }

  /** @return The server URL. */
  public String getServerURL() {
    return serverURL;
  }

  /** @param serverURL The URL of the BraveMex server. */
  public void setServerURL(String serverURL) {
    this.serverURL = serverURL;
  }

  /** @return The log level. */
  public SDK.LogLevel getLogLevel() {
    return logLevel;
  }

  /** @param logLevel The level below which the SDK's own log lines are dropped. */
  public void setLogLevel(SDK.LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  /** @return Whether init starts a new session. */
  public boolean getForceCleanStart() {
    return forceCleanStart;
  }

  /** @param forceCleanStart Whether init starts a new session instead of resuming one. */
  public void setForceCleanStart(boolean forceCleanStart) {
    this.forceCleanStart = forceCleanStart;
  }
}
