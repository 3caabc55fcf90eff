package com.bravemex.core;

/** A named event for {@link SDK#track(CustomEventBuilder)}. */
public class CustomEventBuilder {
  private final String name;

  /** @param name The event's name. */
  public CustomEventBuilder(String name) {
    // Only the name is sent; a null one leaves the data empty.
    this.name = name;
  }

  /** @return The event's name. */
  public String getName() {
    return name;
  }
}
