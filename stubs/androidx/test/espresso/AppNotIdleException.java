// Stand-in for espresso-core (not on Maven Central): see Espresso.java beside it.
package androidx.test.espresso;

import java.util.List;

public final class AppNotIdleException extends RuntimeException {
  private AppNotIdleException(String message) {
    super(message);
  }

  public static AppNotIdleException create(List<String> idleConditions, String message) {
    return new AppNotIdleException(message + " Busy: " + idleConditions);
  }
}
