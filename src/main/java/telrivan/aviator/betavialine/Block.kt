/*
 * Loads the block drawable, shrinks it to 30% of its size and puts it in one of three lanes,
 * chosen at random, at the top of the screen. The caller moves it by changing x and y, then calls
 * update() so that rect follows the new position.
 */
package telrivan.aviator.betavialine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import kotlin.random.Random

class Block(context: Context, screenX: Int, screenY: Int) {
    val bitmap: Bitmap
    var x = 0f
    var y = 0f
    val rect: Rect


    init {
        val originBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.block)
        val matrix = Matrix()
        matrix.postScale(0.3F,0.3F)
        bitmap = Bitmap.createBitmap(originBitmap,0,0,originBitmap.width,originBitmap.height,matrix,false)
        // Place the block in the left, middle or right lane
        when (Random.nextInt(3)) {
            0->x = 50f
            // Centred lane: the image's Int half-width is subtracted from the float half-screen,
            // so screenX 1080 and width 200 give x = 540 − 100 = 440; the right lane would then be
            // 1080 − 200 − 50 = 830.
            1-> x = screenX/2f - bitmap.width/2
            2->x = screenX.toFloat() - bitmap.width - 50
        }
        rect = Rect(x.toInt(),y.toInt(),bitmap.width,bitmap.height)
    }

    /**
     * Rebuilds all four edges from x, y and the scaled size, so rect stays in step only if this is
     * called after each move.
     */
    fun update() {
        rect.left = x.toInt()
        rect.top = y.toInt()
        rect.right = x.toInt() + bitmap.width
        rect.bottom = y.toInt() + bitmap.height
    }
}
