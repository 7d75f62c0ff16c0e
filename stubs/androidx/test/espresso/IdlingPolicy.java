// Stand-in for espresso-core (not on Maven Central): see Espresso.java beside it.
package androidx.test.espresso;

import java.util.concurrent.TimeUnit;

public final class IdlingPolicy {
  private final long idleTimeout;
  private final TimeUnit idleTimeoutUnit;

  IdlingPolicy(long idleTimeout, TimeUnit idleTimeoutUnit) {
    this.idleTimeout = idleTimeout;
    this.idleTimeoutUnit = idleTimeoutUnit;
  }

  public long getIdleTimeout() {
    return idleTimeout;
  }

  public TimeUnit getIdleTimeoutUnit() {
    return idleTimeoutUnit;
  }
}
