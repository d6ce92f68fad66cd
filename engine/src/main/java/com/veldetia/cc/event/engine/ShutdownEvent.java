package com.veldetia.cc.event.engine;

import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;

import java.util.concurrent.CountDownLatch;

/**
 * Special event that instructs the processing nodes to shutdown.
 * Event type is SHUTDOWN and may contain the {@link ShutdownPolicy}.
 */
public class ShutdownEvent extends Event {
   
  /* The policy. */
  private ShutdownPolicy policy;
  
  /* Whether this event should be passed forward to the next nodes. */
  private boolean passForward;

  /**
   * Used for notifying when all the nodes have stopped their shutdown process.
   */
  private CountDownLatch runningNodesLatch;

  /**
   * Uses the clean policy by default.
   */
  public ShutdownEvent() {
    setEventType( EventType.SHUTDOWN);
    policy = ShutdownPolicy.clean;
    passForward = false;
    // A zero-count latch makes nodeCompletedShutdown a harmless countdown and any await return at
    // once, so callers that track no nodes need no latch.
    runningNodesLatch = new CountDownLatch(0);
  }

  /**
   * Set the provided shutdown policy.
   * By default the event is not passed forward. The default {@link CountDownLatch} waits for 0 nodes.
   *
   * @param policy The shutdown policy
   */
  public ShutdownEvent(ShutdownPolicy policy) {
    setEventType(EventType.SHUTDOWN);
    this.passForward = false;
    this.runningNodesLatch = new CountDownLatch(0);
    this.policy = policy;
  }

  /**
   * Set the provided shutdown policy and pass forward flag.
   *
   * @param policy The shutdown policy
   * @param passForward Flag indicating whether to forward the shutdown event next node
   */
  public ShutdownEvent(ShutdownPolicy policy, boolean passForward) {
    // Chains through the one-argument constructor, so the SHUTDOWN type and the zero latch are set
    // before passForward is overridden.
    this(policy);
    this.passForward = passForward;
  }

  /**
   * Set all the values for the properties given. If the given <code>runningNodesLatch</code> is null, then by default
   * it's initialized to a <code>CountDownLatch</code> with 0 count.
   *
   * @param policy The shutdown policy
   * @param passForward Flag indicating whether to forward the shutdown event next node
   * @param runningNodesLatch latch counting the nodes still running or shutting down
   */
  public ShutdownEvent(ShutdownPolicy policy, boolean passForward, CountDownLatch runningNodesLatch) {
    this(policy, passForward);
    // A null latch keeps the zero-count default, so nodeCompletedShutdown never meets a null
    // latch.
    if (runningNodesLatch != null) {
      this.runningNodesLatch = runningNodesLatch;
    }
  }

  public void setPolicy(ShutdownPolicy policy) {
    this.policy = policy;
  }

  public ShutdownPolicy getPolicy(){
    return policy;
  }

  public boolean isPassForward() {
    return passForward;
  }

  public void setPassForward(boolean passForward) {
    this.passForward = passForward;
  }

  /**
   * Decrements the countdown latch.
   */
  public void nodeCompletedShutdown(){
    // Each node calls this once when done; counting down past zero has no effect.
    runningNodesLatch.countDown();
  }
}
