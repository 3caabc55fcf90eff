package com.bravemex.core.network;

/**
 * The request builder handed out while the SDK is not running: it records nothing.
 */
public class NullRequestBuilder implements IRequestBuilder {
  @Override
  public IRequestBuilder setURL(String url) {
    return this;
  }

  @Override
  public IRequestBuilder setMethod(String method) {
    return this;
  }

  @Override
  public IRequestBuilder setStatusCode(int statusCode) {
    return this;
  }

  /**
   * Drops the request; nothing is queued for a later init.
   */
  @Override
  public void capture() {
  }
}
