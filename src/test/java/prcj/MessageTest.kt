package prcj

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import prcj.common.Notification
import java.time.Duration

/**
 * Checks the message strip and the progress strip that the main activity shows at the top of its
 * layout.
 */
class MessageTest : AppTest() {
    private fun message() = main.mMessageLayout.getChildAt(0) as TextView

    @Test
    fun errorStaysUntilClosed() {
        start()
        ok(call("BasicPlug", "ShowError", "Failed"))
        idle()
        assertEquals("Failed", message().text.toString())
        assertEquals(main.errTxtColor, message().currentTextColor)
        assertEquals(main.errBgColor, (main.mMessageLayout.background as GradientDrawable).color!!.defaultColor)
        // Moves the main looper's clock forward 5 s. An error is still showing after that and is
        // hidden only by its close button, which is child 1 of the strip.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, main.mMessageLayout.visibility)
        (main.mMessageLayout.getChildAt(1) as Button).performClick()
        idle()
        assertEquals(View.GONE, main.mMessageLayout.visibility)
    }

    @Test
    fun toastGoesByItself() {
        start()
        ok(call("BasicPlug", "Toast", "Saved"))
        idle()
        assertEquals(main.infoTxtColor, message().currentTextColor)
        // A plain toast in the strip hides itself within 3 s of looper time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, main.mMessageLayout.visibility)
        // With a list argument whose second item is 3, the toast shows in the error colours.
        ok(call("BasicPlug", "Toast", listOf("Bad", 3L)))
        idle()
        assertEquals(main.errTxtColor, message().currentTextColor)
        ok(call("BasicPlug", "DismissToast"))
        idle()
        assertEquals(View.GONE, main.mMessageLayout.visibility)
        ok(call("BasicPlug", "ActualToast", "Plain"))
        idle()
        assertEquals("Plain", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationShowsProgressOnScreen() {
        start()
        // Creating a Notification with the activity shows the progress strip. The titles are
        // padded with two spaces on their outer sides, and the bar gets max 10 and progress 4.
        Notification(null, 5, "Upload", "a.jpg", null, null, null, 10, 4, true, main)
        idle()
        assertEquals(View.VISIBLE, main.mProgressLayout.visibility)
        val texts = main.mProgressLayout.getChildAt(0) as android.view.ViewGroup
        assertEquals(listOf("  Upload", "a.jpg  "), (0 until texts.childCount).map { (texts.getChildAt(it) as TextView).text.toString() })
        val bar = main.mProgressLayout.getChildAt(1) as ProgressBar
        assertEquals(10 to 4, bar.max to bar.progress)
        // showProgress(null) hides the strip again.
        main.showProgress(null)
        idle()
        assertEquals(View.GONE, main.mProgressLayout.visibility)
    }
}
