package com.bravemex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Work that needs a core: run at once when one exists, else queued until one is created.
 */
public final class PostInitializationTasks {
  private static final List<Consumer<BraveMexCore>> queued = new ArrayList<>();

  /** Runs {@code task} with the core and the time of this call, once a core exists. */
  public static void run(BiConsumer<BraveMexCore, Long> task) {
    // Taken before locking, so a queued task keeps the time of its call, not of init.
    long time = System.currentTimeMillis();
    BraveMexCore current;
    synchronized (PostInitializationTasks.class) {
      current = BraveMexCore.maybeGetInstance();
      if (current == null) {
        queued.add(core -> task.accept(core, time));
        return;
      }
    }
    task.accept(current, time);
  }

  /** Discards the queued tasks. */
  public static synchronized void reset() {
    queued.clear();
  }

  /** Runs the queued tasks on a new core; the caller holds this class's lock. */
  static void runQueued(BraveMexCore core) {
    // Tasks run in queue order; one that calls run re-enters the held lock and sees the core at
    // once.
    queued.forEach(task -> task.accept(core));
    queued.clear();
  }
}
