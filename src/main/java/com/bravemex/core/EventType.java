package com.bravemex.core;

/**
 * The kinds of event the core sends to the server.
 */
public enum EventType {
  /**
   * Sent by name, so a rename changes the type the server receives.
   */
  Identify, CustomEvent, Exception, Page, Network, Frame
}
