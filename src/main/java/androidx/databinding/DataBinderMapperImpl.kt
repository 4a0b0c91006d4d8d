/*
 * Turns a layout id into its binding object, built straight from the inflated root view. Every
 * other lookup the runtime can make answers null or 0, so only single-root inflation by layout id
 * gets a binding.
 */
package androidx.databinding

import android.view.View
import telrivan.aviator.betavialine.R
import telrivan.aviator.betavialine.databinding.ActivityMainBinding
import telrivan.aviator.betavialine.databinding.SplashFragmentBinding

/** Looked up by DataBindingUtil: gives the binding class of each of the app's bound layouts. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.activity_main -> ActivityMainBinding(view)
            R.layout.splash_fragment -> SplashFragmentBinding(view)
            else -> null
        }

    /**
     * Layouts inflated with several root views never get a binding here.
     */
    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(id: Int): String? = null
}
