package com.bravemex.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Work that waits until the server has accepted a session.
 */
public final class PostAcceptanceTasks {
  /**
   * A task given the core whose session was accepted.
   */
  public interface Task {
    /**
     * @param core The core whose session was accepted.
     */
    void run(BraveMexCore core);
  }

  private static final List<Task> waiting = new ArrayList<>();
  private static final List<Task> waitingForFirst = new ArrayList<>();
  private static BraveMexCore accepted;
  private static BraveMexCore firstAccepted;

  private PostAcceptanceTasks() {
  }

  /**
   * Runs {@code task} once the current session is accepted, at once if it already is.
   */
  public static void run(Task task) {
    BraveMexCore core;
    synchronized (PostAcceptanceTasks.class) {
      core = accepted;
      if (core == null) {
        waiting.add(task);
        return;
      }
    }
    task.run(core);
  }

  /**
   * Runs {@code task} against the first session of the process that was accepted, once there is
   * one.
   */
  public static void runForFirstSession(Task task) {
    BraveMexCore core;
    synchronized (PostAcceptanceTasks.class) {
      core = firstAccepted;
      if (core == null) {
        waitingForFirst.add(task);
        return;
      }
    }
    task.run(core);
  }

  /** Called by the core at the server's first acceptance of its session. */
  static void accept(BraveMexCore core) {
    List<Task> due = new ArrayList<>();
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
    due.forEach(task -> task.run(core));
  }

  /** Called by the core when it shuts down: its session is no longer the current one. */
  static synchronized void end(BraveMexCore core) {
    if (accepted == core) {
      accepted = null;
    }
  }
}
