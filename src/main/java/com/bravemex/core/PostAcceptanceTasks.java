package com.bravemex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Work that waits until the server has accepted a session.
 */
public final class PostAcceptanceTasks {
  private static final List<Consumer<BraveMexCore>> waiting = new ArrayList<>();
  private static final List<Consumer<BraveMexCore>> waitingForFirst = new ArrayList<>();
  /**
   * The current session's accepted core, cleared by end; the first one is never cleared.
   */
  private static BraveMexCore accepted;
  private static BraveMexCore firstAccepted;

  /** Runs {@code task} once the current session is accepted, at once if it already is. */
  public static void run(Consumer<BraveMexCore> task) {
    runOrWait(task, false);
  }

  /** Runs {@code task} on the first session of the process that was accepted, once there is one. */
  public static void runForFirstSession(Consumer<BraveMexCore> task) {
    runOrWait(task, true);
  }

  private static void runOrWait(Consumer<BraveMexCore> task, boolean first) {
    BraveMexCore core;
    synchronized (PostAcceptanceTasks.class) {
      core = first ? firstAccepted : accepted;
      if (core == null) {
        (first ? waitingForFirst : waiting).add(task);
        return;
      }
    }
    // Outside the lock, so a task can call back into this class.
    task.accept(core);
  }

  /** Called by the core at the server's first acceptance of its session. */
  static void accept(BraveMexCore core) {
    // Runs on the accepting core's sender thread; due tasks run after the lock is released.
    List<Consumer<BraveMexCore>> due = new ArrayList<>();
    synchronized (PostAcceptanceTasks.class) {
      accepted = core;
      if (firstAccepted == null) {
        firstAccepted = core;
        due.addAll(waitingForFirst);
        waitingForFirst.clear();
      }
      due.addAll(waiting);
      waiting.clear();
    }
    due.forEach(task -> task.accept(core));
  }

  /** Called by the core when it shuts down: its session is no longer the current one. */
  static synchronized void end(BraveMexCore core) {
    if (accepted == core) {
      accepted = null;
    }
  }
}
