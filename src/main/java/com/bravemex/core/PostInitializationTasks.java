package com.bravemex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Work that needs a core: run at once when one exists, else queued until one is created.
 */
public final class PostInitializationTasks {
  /**
   * A task given the core and the time, in milliseconds, at which it was asked for.
   */
  public interface Task {
    /**
     * @param core The running core.
     * @param time When the task was asked for.
     */
    void run(BraveMexCore core, long time);
  }

  private static final List<Consumer<BraveMexCore>> queued = new ArrayList<>();

  private PostInitializationTasks() {
  }

  /**
   * Runs {@code task} now if a core exists, else once one is created.
   */
  public static void run(Task task) {
    long time = System.currentTimeMillis();
    BraveMexCore current;
    synchronized (PostInitializationTasks.class) {
      current = BraveMexCore.maybeGetInstance();
      if (current == null) {
        queued.add(core -> task.run(core, time));
        return;
      }
    }
    task.run(current, time);
  }

  /**
   * Discards the queued tasks.
   */
  public static synchronized void reset() {
    queued.clear();
  }

  /** Runs the queued tasks on a new core; the caller holds this class's lock. */
  static void runQueued(BraveMexCore core) {
    queued.forEach(task -> task.accept(core));
    queued.clear();
  }
}
