package il.lansafen.field

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the stand-ins, then MainActivity under Robolectric pointed at them, kept running for
 * `-Dstart.seconds` (default 60) and drawn to target/screen.png every `-Dstart.every` seconds (default 5).
 * `-Dstart.login=unit1:pass1` saves that sign-in first, so the app signs itself in.
 *
 *     mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=120
 *
 * Not a test (the name leaves surefire's default pattern): run only when asked for.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class Start {
    @Test fun run() {
        val stands = stubs.Stands.start()
        println("dispatch stand-in: ${stands.base}   relay stand-in: ${stands.relayWs}")
        // The format is "user:pass[:org]". The org defaults to "", and fewer than two parts saves
        // nothing.
        System.getProperty("start.login")?.split(':')?.takeIf { it.size >= 2 }?.let {
            Creds(ApplicationProvider.getApplicationContext()).save(it[0], it[1], it.getOrElse(2) { "" })
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds")?.toLongOrNull() ?: 60) * 1000
        val every = (System.getProperty("start.every")?.toLongOrNull() ?: 5) * 1000
        val out = File("target/screen.png").absoluteFile.apply { parentFile.mkdirs() }
        // Starting at 0 makes the first pass draw at once.
        var next = 0L
        while (true) {
            // Let the main looper's clock follow the wall clock: frames, delays and posted replies run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            // Drawing again at the end keeps the last frame.
            if (now >= next || now >= end) {
                next = now + every
                val view = activity.window.decorView
                // Before layout the size is 0, and createBitmap rejects a zero size.
                if (view.width > 0 && view.height > 0) {
                    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bmp))
                    // Write to a temporary file and rename it, so a reader of screen.png never
                    // sees a half-written file.
                    val tmp = File(out.parentFile, "screen.png.tmp")
                    tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    tmp.renameTo(out)
                    println("screen → $out")
                }
            }
            if (now >= end) break
        }
    }
}
