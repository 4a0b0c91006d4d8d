package telrivan.aviator.betavialine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect

/**
 * The sprite that the sensor moves along the bottom of the screen, between minX and maxX. Only
 * update() brings rect in line with x and y.
 */
class Player(context: Context, screenX: Int, screenY: Int) {
    val bitmap: Bitmap
    var x = 0f
    var y = 0f
    val minX: Float
    val maxX: Float
    val rect = Rect()

    init {
        val originBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.player)
        val matrix = Matrix()
        matrix.postScale(0.3F,0.3F)
        bitmap = Bitmap.createBitmap(originBitmap,0,0,originBitmap.width,originBitmap.height,matrix,false)
        // Starts centred, where GameView's playerPosition starts, just above the bottom edge.
        x = screenX/2f - bitmap.width/2
        y = screenY.toFloat() - bitmap.height - 50
        minX = 0f
        maxX = screenX.toFloat() - bitmap.width
        update()
    }

    fun update() {
        rect.set(x.toInt(), y.toInt(), x.toInt() + bitmap.width, y.toInt() + bitmap.height)
    }
}
