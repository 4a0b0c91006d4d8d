/*
 * Shows the entry screen: a logo that pulses in size without end, a privacy-policy checkbox that
 * gates the start button, and a link to the policy page. Pressing start with the box ticked opens
 * MainActivity2 and closes this screen. Otherwise it shows a reminder toast.
 */
package telrivan.aviator.betavialine

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import telrivan.aviator.betavialine.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding : ActivityMainBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this,R.layout.activity_main)
        // Only an end value is given, so each scale animates from its current value to 1.2 and,
        // with REVERSE, back again, each way taking 310 ms.
        val pvhX = PropertyValuesHolder.ofFloat("scaleX",1.2f)
        val pvhY = PropertyValuesHolder.ofFloat("scaleY",1.2f)
        val anim = ObjectAnimator.ofPropertyValuesHolder(findViewById<ImageView>(R.id.iv_logo),pvhX, pvhY)
        anim.setDuration(310)
        anim.repeatCount = ObjectAnimator.INFINITE
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.start()
        binding.buttonStart.setOnClickListener(View.OnClickListener {
            if (binding.cbPolicy.isChecked) {
                Toast.makeText(this,"Wow",Toast.LENGTH_LONG).show()
                startActivity(Intent(this,MainActivity2::class.java))
                // finish() removes this screen, so pressing back from MainActivity2 does not
                // return to it.
                finish()
            }
            else {
                Toast.makeText(this,"Please accept privacy policy",Toast.LENGTH_LONG).show()
            }
        })
        binding.tvPolicy.setOnClickListener(View.OnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy")))
        })
        // Keeps the start button enabled only while the box is ticked. Until the first change, its
        // enabled state comes from the layout.
        binding.cbPolicy.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            binding.buttonStart.isEnabled = isChecked
        }



    }
}
