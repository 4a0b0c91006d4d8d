/*
 * Hosts a game view sized to the display's pixels and feeds it magnetic-field readings. onCreate
 * builds the view and fetches the sensor manager. onResume registers this activity as the listener
 * and resumes the view, and onPause unregisters it and pauses the view. Each reading, possibly
 * null, goes unchanged to GameView.updatePlayerX.
 */
package telrivan.aviator.betavialine

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/** The game: a full-screen GameView steered by the magnetic-field sensor. */
class MainActivity2 : AppCompatActivity(), SensorEventListener {

    private lateinit var gameView: GameView
    private lateinit var sensorManager: SensorManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val metrics = resources.displayMetrics
        gameView = GameView(this, metrics.widthPixels, metrics.heightPixels)
        setContentView(gameView)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
    }

    override fun onResume() {
        super.onResume()
        // On a device with no magnetic-field sensor nothing is registered, so the view gets no
        // readings, but it is still resumed.
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        gameView.resume()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so no readings arrive between onPause and the
        // next onResume.
        sensorManager.unregisterListener(this)
        gameView.pause()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        gameView.updatePlayerX(event)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
