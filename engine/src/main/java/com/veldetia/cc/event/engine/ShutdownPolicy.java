package com.veldetia.cc.event.engine;

/**
 * Chooses whether a shutdown waits for internal queues to drain before reaching later nodes.
 */
public enum ShutdownPolicy {
  /**
   * A clean shutdown that waits for the internal queues to empty
   * before issuing the shutdown to further nodes in the chain.
   */
  clean,
  /**
   * A dirty shutdown that issues the shutdown message to further nodes in
   * the chain immediately without waiting for the internal queues to empty
   * themselves.
   */
  dirty;
}
