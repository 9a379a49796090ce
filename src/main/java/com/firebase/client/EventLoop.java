package com.firebase.client;

/**
 * Runs posted runnables; it can be shut down and later restarted.
 */
public interface EventLoop {
  void postEvent(Runnable r);

  /**
   * Shut down the event loop.
   */
  void shutdown();

  /**
   * Restart the event loop after being shutdown.
   */
  void restart();
}
