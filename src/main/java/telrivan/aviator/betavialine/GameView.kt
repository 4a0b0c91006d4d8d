/*
 * Runs a falling-block dodge game. run() starts a coroutine loop on the main thread that, every 16
 * ms, advances the player and blocks, checks for collisions, spawns blocks and speeds them up,
 * then draws. updatePlayerX sets the player's x from magnetic-field sensor events, and pause() and
 * resume() stop and relaunch the loop. A collision sets the shared accident flag, which clears the
 * blocks in that same frame and holds the loop for two seconds.
 */
package telrivan.aviator.betavialine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.util.Log
import android.view.SurfaceView
import java.util.ConcurrentModificationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class GameView(context: Context, val screenX: Int = 0, val screenY: Int = 0) : SurfaceView(context) {
    private var canvas: Canvas? = null
    private var paint = Paint()
    private var player: Player = Player(context, screenX, screenY)
    private var accident: Boolean = false
    /**
     * Starts the player centred: with screenX 1080 and a 100 px bitmap this gives 540 - 50 = 490.
     */
    private var playerPosition = (screenX / 2f) - (player.bitmap.width / 2)
    private val DELAY_TIME = 16L
    @Volatile
    private var playing = true
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    private var blocks : MutableList<Block> = mutableListOf()
    private var job: Job? = null
    fun run() {
        job = scope.launch {
            while (playing) {
                // After a crash, hold for two seconds before the game continues
                if (accident) {
                    delay(2000)
                    accident = false
                }
                // update() runs before updateBlock() so that a collision found in this frame
                // clears the blocks before they are drawn.
                update()
                updateBlock()
                try {
                    draw()
                } catch (e : ConcurrentModificationException) {
                    // When drawing throws, the locked canvas is still posted, so the surface is
                    // not left locked.
                    holder.unlockCanvasAndPost(canvas)
                    Log.d("exc", e.toString())
                }
                delay(DELAY_TIME)
            }
        }
    }

    fun pause() {
        playing = false
        job?.cancel()
    }
    fun resume() {
        playing = true
        run()
    }
    fun updateBlock() {
        Log.d("bum", blocks.size.toString())
        if (accident) {
            blocks.clear()
        }

        if (blocks.isEmpty()) {
            blocks.add(Block(context, screenX, screenY))
        }

        // Spawns the next block once the newest one has fallen far enough. With a 100 px player
        // and a 50 px block, that is when y is above 200.
        if (blocks[blocks.size - 1].y.toDouble() > (1.5 * player.bitmap.height) + blocks[blocks.size - 1].bitmap.height) {
            blocks.add(Block(context, screenX, screenY))
        }

        // Every block moves 5 px per frame at any count, and the extra steps past 25, 40 and 60
        // blocks add to it. So with 30 blocks they fall 13 px per frame, and with 70 blocks 37 px.
        if (blocks.size < 10) {
            for (block in blocks) {
                block.y += 5f
            }
        }
        if (blocks.size >= 10) {
            for (block in blocks) {
                block.y += 5f
            }
        }

        if (blocks.size > 25) {
            for (block in blocks) {
                block.y += 8f
            }
        }

        if (blocks.size > 40) {
            for (block in blocks) {
                block.y += 10f
            }
        }

        if (blocks.size > 60) {
            for (block in blocks) {
                block.y += 14f
            }
        }



    }
    fun updatePlayerX(event: SensorEvent?) {
        // Only magnetic-field events move the player. values[0] shifts it by twice its value, and
        // only while the position is still inside the bound it is moving towards.
        if (event?.sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            val value = event.values[0]
            if (value >= 0) {
                if (playerPosition < player.maxX) {
                    playerPosition += value * 2
                }
            } else if (value < 0) {
                if (playerPosition > player.minX) {
                    playerPosition += value * 2
                }
            }
            player.x = playerPosition
        }
    }

    private fun update() {
            player.update()

            for (i in 0 until blocks.size) {
                blocks[i].update()
                // Any overlap of the player and block rectangles flags a crash. The flag stays set
                // until the loop's two-second pause clears it.
                if (Rect.intersects(player.rect, blocks[i].rect)) {
                    accident = true
                }
            }


    }
    private fun onFail() {

    }
    private fun draw() {
        if (holder.surface.isValid) {
            canvas = holder.lockCanvas()
            if (canvas != null) {
                canvas?.drawColor(Color.BLACK)
                canvas?.drawBitmap(player.bitmap,player.x,player.y,paint)
                for (block in blocks) {
                    canvas?.drawBitmap(block.bitmap,block.x,block.y,paint)
                }
            }
            holder.unlockCanvasAndPost(canvas)
        }
    }
}
