/*
 * Unlike on a device, the activity runs only until the main looper first goes idle; after the
 * screenshot, closing the scenario and the server ends the app.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.furumi_android.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Stand-in for the Android host: there is no phone here, so the app starts inside Robolectric.
 * `mvn -B -q test -Dtest=AndroidHost` starts the server stand-in on loopback, launches
 * MainActivity (the class Android starts), prints the URL to type into the sign-in screen with
 * the demo user's name and password, and saves the screen it shows as target/start-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AndroidHost {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        FurumiServerStandIn().use { server ->
            println("Server URL: ${server.start()}   user: demo   password: demo-password")
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                shadowOf(Looper.getMainLooper()).idle()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }
}
