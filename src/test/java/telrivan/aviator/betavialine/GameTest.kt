/*
 * Drives the menu activity and the game activity under Robolectric and checks block falling,
 * pausing, collision, sensor steering and spawning. Game updates advance only as far as a test
 * moves the main looper's clock, so each wait fixes how many updates run. GameView's private
 * fields blocks and player are read by reflection, so renaming them breaks these tests. The
 * shadowed surface view gives GameView a holder whose surface has no buffer.
 */
package telrivan.aviator.betavialine

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GameTest.ShadowEmptySurfaceView::class])
class GameTest {
    /** Stands in for a phone's renderer with an empty surface, so GameView skips drawing. */
    @Implements(SurfaceView::class)
    class ShadowEmptySurfaceView : ShadowSurfaceView() {
        /**
         * A Surface made with no arguments holds no native buffer, so it is never valid.
         */
        private val emptyHolder = object : FakeSurfaceHolder() {
            override fun getSurface() = Surface()
        }

        /**
         * Every SurfaceView in these tests, GameView included, gets this holder instead of
         * Robolectric's default.
         */
        @Implementation
        override fun getHolder(): SurfaceHolder = emptyHolder
    }

    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Set by startGame, so that tests can pause and resume the same activity.
     */
    private lateinit var game: ActivityController<MainActivity2>

    private fun startGame(): GameView {
        game = Robolectric.buildActivity(MainActivity2::class.java)
        // The sensor must exist before setup, because onResume asks for the default magnetic-field
        // sensor and would otherwise get null and register nothing.
        shadowOf(game.get().getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // setup runs create, start, post-create, resume and visible, so the game is running when
        // it returns.
        game.setup()
        // The GameView is the only child of the content frame, since the activity sets it as its
        // whole content.
        return game.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GameView
    }

    /**
     * Returns the game's own list, not a copy, so clearing or adding here changes what the next
     * update sees.
     */
    private fun blocks(view: GameView) = ReflectionHelpers.getField<MutableList<Block>>(view, "blocks")

    private fun player(view: GameView) = ReflectionHelpers.getField<Player>(view, "player")

    @Test
    fun menuStartsGameOnlyWithPolicyAccepted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val start = activity.findViewById<Button>(R.id.button_start)
        val policy = activity.findViewById<CheckBox>(R.id.cb_policy)
        // With the box unticked, Start only shows a toast and the menu stays open.
        start.performClick()
        assertEquals("Please accept privacy policy", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Tapping the policy text is expected to open the policy page with a VIEW intent.
        activity.findViewById<TextView>(R.id.tv_policy).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://policy.example/privacy", view.action to view.dataString)
        // Ticking and then unticking checks that the button follows the box both ways, not just on
        // the first change.
        policy.isChecked = true
        policy.isChecked = false
        assertFalse(start.isEnabled)
        policy.isChecked = true
        assertTrue(start.isEnabled)
        // Once the box is ticked, Start is expected to toast, launch the game activity and finish
        // the menu.
        start.performClick()
        assertEquals("Wow", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity2::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blocksFallWhileTheActivityRuns() {
        val view = startGame()
        // 300 ms lets the first block appear and start falling. Its y is then sampled twice, 100
        // ms apart.
        looper.idleFor(Duration.ofMillis(300))
        val block = blocks(view)[0]
        val y = block.y
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(y > 0 && block.y > y)
        game.pause()
        // The 50 ms lets an update already queued run before the paused y is taken, so the 500 ms
        // wait after it must leave y exactly unchanged.
        looper.idleFor(Duration.ofMillis(50))
        val paused = block.y
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(paused, block.y, 0f)
        game.resume()
        // After resume, updates run again from the y where they stopped.
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(block.y > paused)
    }

    @Test
    fun meetingThePlayerClearsTheBlocksAndHoldsTwoSeconds() {
        val view = startGame()
        val player = player(view)
        // A new block placed on the player's corner overlaps the player, so the first update finds
        // a hit.
        val crash = Block(view.context, view.screenX, view.screenY).apply { x = player.x; y = player.y }
        blocks(view).add(crash)
        // 20 ms covers at least one update. The test expects the crash block to be gone and
        // exactly one block left.
        looper.idleFor(Duration.ofMillis(20))
        assertFalse(blocks(view).contains(crash))
        val held = blocks(view).single().y
        // 1900 ms is still inside the two-second hold, so the block must not move. 300 ms more
        // passes the hold, and the block falls again.
        looper.idleFor(Duration.ofMillis(1900))
        assertEquals(held, blocks(view).single().y, 0f)
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(blocks(view).single().y > held)
    }

    @Test
    fun magneticFieldMovesThePlayerUpToItsBounds() {
        val view = startGame()
        val player = player(view)
        val start = player.x
        // Sends one reading with only its first value set and returns the player's x right after
        // it. The listener runs at once, so no looper step is needed.
        val tilt = { value: Float ->
            shadowOf(view.context.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                    .setValues(floatArrayOf(value, 0f, 0f)).build()
            )
            player.x
        }
        // Expected worked numbers: a reading of 10 moves x by +20, then -5 moves it by -10. So
        // each reading shifts x from where it is by twice its first value.
        assertEquals(start + 20, tilt(10f), 0f)
        assertEquals(start + 10, tilt(-5f), 0f)
        // A reading of 1000 is expected to carry x past maxX rather than stop at it. A further
        // reading of +10 then leaves x unchanged, and the same holds on the left past minX.
        val right = tilt(1000f)
        assertTrue(right > player.maxX && tilt(10f) == right)
        val left = tilt(-2000f)
        assertTrue(left < player.minX && tilt(-10f) == left)
    }

    @Test
    fun blocksSpawnAndSpeedUpWithTheirCount() {
        val view = startGame()
        // Pausing stops the timed updates, so only the direct updateBlock calls below move or add
        // blocks.
        game.pause()
        looper.idleFor(Duration.ofMillis(50))
        val blocks = blocks(view)
        // Pairs of block count and expected fall per call: 1 to 25 blocks fall 5, 26 fall 13, 41
        // fall 23 and 61 fall 37. New blocks start at y 0, so y after one call equals the step.
        for ((count, step) in listOf(1 to 5f, 25 to 5f, 26 to 13f, 41 to 23f, 61 to 37f)) {
            blocks.clear()
            repeat(count) { blocks.add(Block(view.context, view.screenX, view.screenY)) }
            view.updateBlock()
            // The count must not change, so no block is spawned while the first block is this near
            // the top.
            assertEquals(count, blocks.size)
            assertEquals(step, blocks[0].y, 0f)
        }
        blocks.clear()
        // An empty list gets one new block on a single call.
        view.updateBlock()
        assertEquals(1, blocks.size)
        val spawnLine = 1.5f * player(view).bitmap.height + blocks[0].bitmap.height
        // The spawn line here is 1.5 player heights plus one block height. A block exactly on it
        // gives no new block on this call, but once this call has moved it past the line, the next
        // call spawns a second.
        blocks[0].y = spawnLine
        view.updateBlock()
        assertEquals(1, blocks.size)
        view.updateBlock()
        assertEquals(2, blocks.size)
    }
}
