package uk.brinerix.template

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start (build/start.sh), not a test: surefire runs it only when it is named. It
 * starts the app in [AppHost] from the launcher, or from the intent in the system property
 * `start.intent` ("Activity key=value..."; an activity name that starts with a dot is in the app's
 * package; true, false and whole numbers are read as such), at a phone's size and density, and
 * prints for each screen it reaches the activity and the texts that show (views laid out with a
 * width and a height), with a PNG of it under target/screens.
 */
@RunWith(AppHostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-420dpi")
class AppStart {

    @Test
    fun start() {
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        var count = 0
        AppHost { activity ->
            count++
            println("Screen $count: ${activity.javaClass.name}")
            AppHost.texts(activity.window.decorView, laidOutOnly = true).forEach { println("    $it") }
            save(activity, File(screens, "$count-${activity.javaClass.simpleName}.png"))
        }.use { host ->
            var words = System.getProperty("start.intent").orEmpty().split(' ').filter { it.isNotBlank() }
            if (words.firstOrNull() == "--signed-in") {
                host.signInWithTheMainProfile()
                words = words.drop(1)
            }
            if (words.isEmpty()) host.start() else host.start(intent(host.app.packageName, words))
        }
        println("Screens saved in ${screens.path}")
    }

    private fun intent(packageName: String, words: List<String>): Intent {
        val name = words[0].let { if (it.startsWith(".")) packageName + it else it }
        val intent = Intent().setComponent(ComponentName(packageName, name))
        for (extra in words.drop(1)) {
            val key = extra.substringBefore('=')
            val value = extra.substringAfter('=')
            when {
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        return intent
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
