package com.bravemex.core.network;

/** Describes an out-bound HTTP request, then captures it. */
public interface IRequestBuilder {
  /** @param url The request's URL. */
  IRequestBuilder setURL(String url);

  /** @param method The request's method, such as GET. */
  IRequestBuilder setMethod(String method);

  /** @param statusCode The status code of the response. */
  IRequestBuilder setStatusCode(int statusCode);

  /** Records the request. */
  void capture();
}
