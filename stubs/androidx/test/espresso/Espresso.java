// Stand-ins for the few espresso-core classes that Compose ui-test 1.7.6 calls under Robolectric
// (RobolectricIdlingStrategy, EspressoLink, assertIsDisplayed). espresso-core is not on Maven Central;
// espresso-idling-resource (IdlingRegistry, IdlingResource) is, and is used as it is.
package androidx.test.espresso;

import androidx.test.platform.ui.UiController;
import java.util.Arrays;
import java.util.ServiceLoader;

public final class Espresso {
  private Espresso() {}

  public static boolean registerIdlingResources(IdlingResource... resources) {
    return IdlingRegistry.getInstance().register(resources);
  }

  public static boolean unregisterIdlingResources(IdlingResource... resources) {
    return IdlingRegistry.getInstance().unregister(resources);
  }

  /** Runs the main looper until it and the registered idling resources are idle (Robolectric's UiController). */
  public static void onIdle() {
    ServiceLoader.load(UiController.class).iterator().next().loopMainThreadUntilIdle();
  }
}
