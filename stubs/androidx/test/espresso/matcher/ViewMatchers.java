// Stand-in for espresso-core (not on Maven Central): see ../Espresso.java.
package androidx.test.espresso.matcher;

import android.graphics.Rect;
import android.view.View;
import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

public final class ViewMatchers {
  private ViewMatchers() {}

  /** Shown and with some part on screen, as Espresso's isDisplayed(). */
  public static Matcher<View> isDisplayed() {
    return new BaseMatcher<View>() {
      @Override
      public boolean matches(Object item) {
        return item instanceof View && ((View) item).isShown()
            && ((View) item).getGlobalVisibleRect(new Rect());
      }

      @Override
      public void describeTo(Description description) {
        description.appendText("is displayed on the screen to the user");
      }
    };
  }
}
