/*
 * Wraps splash_fragment's root with a plain viewModel field that nothing observes.
 */
package telrivan.aviator.betavialine.databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import telrivan.aviator.betavialine.ui.fragments.SplashViewModel

/** Binding of splash_fragment; its layout uses no expression of viewModel. */
class SplashFragmentBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    var viewModel: SplashViewModel? = null

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    /**
     * Returns false for every id, so viewModel can only be set through its property.
     */
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}
