package com.bravemex.core.network;

import com.bravemex.core.BraveMexCore;
import com.bravemex.core.EventType;

/** Records a request as a Network event, timed from the builder's creation to its capture. */
public class RequestBuilder implements IRequestBuilder {
  private final String requestId;
  private final BraveMexCore core;
  /**
   * Timed from construction, so the duration also covers any time before the request is sent.
   */
  private final long start = System.currentTimeMillis();
  private String url;
  private String method;
  /**
   * Zero when never set.
   */
  private int statusCode;

  /**
   * @param requestId The request's ID.
   * @param core The core that records it.
   */
  public RequestBuilder(String requestId, BraveMexCore core) {
    this.requestId = requestId;
    this.core = core;
  }

  @Override
  public IRequestBuilder setURL(String url) {
    this.url = url;
    return this;
  }

  @Override
  public IRequestBuilder setMethod(String method) {
    this.method = method;
    return this;
  }

  @Override
  public IRequestBuilder setStatusCode(int statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  @Override
  public void capture() {
    long now = System.currentTimeMillis();
    // Created at 1000 and captured at 1250 gives time 1250 and duration 250; each capture sends
    // another event.
    core.addEvent(EventType.Network, BraveMexCore.json("requestID", requestId, "method", method,
        "url", url, "status", statusCode, "duration", now - start), now);
  }
}
