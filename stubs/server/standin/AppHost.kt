// The app's host for the README's start command: starts the stand-in servers on this machine,
// points both API settings at them, and launches SplashActivity, the launcher, under Robolectric,
// which then opens the app's own screens. Not part of the app.
package standin

import android.app.Activity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.galralin.careeraction.views.activities.SplashActivity
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun launch() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val intent = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<out Activity>
        Robolectric.buildActivity(screen, intent).setup()
        println("SplashActivity opened ${screen.simpleName}")
    }
}

fun main() {
    val server = StandInServer(Integer.getInteger("standin.port", 0)).start()
    System.setProperty("ccc.api.url", server.cccUrl)
    System.setProperty("msjc.api.url", server.msjcUrl)
    println("Stand-in servers at ${server.msjcUrl}")
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
