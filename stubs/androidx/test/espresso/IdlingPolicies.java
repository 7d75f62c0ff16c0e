// Stand-in for espresso-core (not on Maven Central): see Espresso.java beside it.
package androidx.test.espresso;

import java.util.concurrent.TimeUnit;

public final class IdlingPolicies {
  /**
   * Fixed at this value here, while Espresso's own setMasterPolicyTimeout can change it.
   */
  private static final IdlingPolicy MASTER = new IdlingPolicy(60, TimeUnit.SECONDS);

  private IdlingPolicies() {}

  public static IdlingPolicy getMasterIdlingPolicy() {
    return MASTER;
  }
}
