/*
 * Launches the app the way the launcher does, then draws the main screen into a PNG file. With no
 * password stored, LockActivity's create() starts ActivityMain at once. That same intent is then
 * used to build the main activity.
 */
package com.brararix.smartnotepad

import android.graphics.Bitmap
import android.graphics.Canvas
import com.brararix.smartnotepad.login.LockActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The README's start command: launch as the phone's launcher does and picture the main screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val lock = Robolectric.buildActivity(LockActivity::class.java).create().get()
        val intent = shadowOf(lock).nextStartedActivity
        assertEquals(ActivityMain::class.java.name, intent.component!!.className)
        // The intent from the lock screen is reused, so the main screen starts exactly as it was
        // launched.
        val main = Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val root = main.window.decorView
        // The bitmap takes the decor view's size after setup and idling. Native graphics mode
        // gives a real rendered image.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // This path is relative to the test's working directory, so the PNG lands beside the build
        // output.
        File("target/start").mkdirs()
        File("target/start/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
