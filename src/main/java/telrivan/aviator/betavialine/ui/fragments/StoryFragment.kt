package telrivan.aviator.betavialine.ui.fragments

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import telrivan.aviator.betavialine.GameActivity

/**
 * Shows the link given as "param1". Back goes back in the page's history; once there is none it
 * leaves through GameActivity.onFragmentBackPressed, since GameActivity's own Back does nothing.
 */
class StoryFragment : Fragment() {

    override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
    ): View {
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (webView.canGoBack()) webView.goBack()
                else (requireActivity() as GameActivity).onFragmentBackPressed()
            }
            keyCode == KeyEvent.KEYCODE_BACK
        }
        webView.loadUrl(requireArguments().getString("param1")!!)
        webView.isFocusableInTouchMode = true
        webView.requestFocus()
        return webView
    }
}
