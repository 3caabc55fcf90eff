package com.bravemex.core.persistence;

/** Thrown when the session store can't be made, read or written. */
public class PersistenceError extends RuntimeException {
  /**
   * @param message What failed.
   * @param cause The underlying failure, or null.
   */
  public PersistenceError(String message, Throwable cause) {
    // Unchecked, so initialize needn't declare it; the cause keeps the IOException.
    super(message, cause);
  }
}
