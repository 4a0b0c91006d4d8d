/*
 * Wraps activity_main's root and looks up its three views once, when the binding is built. Every
 * rebinding hook reports no work, so nothing is bound later.
 */
package telrivan.aviator.betavialine.databinding

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import telrivan.aviator.betavialine.R

/** Binding of activity_main, which binds no variables. */
class ActivityMainBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    /**
     * If the layout lacks this id, the non-null type makes construction throw here.
     */
    val buttonStart: Button = root.findViewById(R.id.button_start)
    val cbPolicy: CheckBox = root.findViewById(R.id.cb_policy)
    val tvPolicy: TextView = root.findViewById(R.id.tv_policy)

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}
