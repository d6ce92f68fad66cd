package com.veldetia.cc.event.engine;

/**
 * Enumeration of ProcessingNode states.
 */
public enum ProcessingNodeState {
  /**
   * The initial state of a ProcessingNode.
   */
  initial,

  /**
   * This state is set just after the ProcessingNode's thread has been started.
   */
  started,

  /**
   * When a ProcessingNode is in this state, it indicates that the
   * ProcessingNode's thread is waiting for the arrival of events to the
   * ProcessingNode's queue.
   */
  queuing,

  /**
   * This state is set while the ProcessingNode processes an event. In such
   * state, a possible underlying processing implementation can be called. Also
   * the event is forwarded to the processing chain.
   */
  processing,

  /**
   * This stage indicates that the ProcessingNode is currently stopping its work
   * but is potentially still processing or waiting for an event. While in this
   * state, the node will stop as soon as the ProcessingNode has completed its
   * current action.
   */
  stopping,

  /**
   * This state is set just before the ProcessingNode's thread finishes
   * execution. When a ProcessingNode ends up in this state, it cannot be set to
   * any other state.
   */
  stopped;
}
