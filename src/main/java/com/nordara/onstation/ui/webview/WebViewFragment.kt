/*
 * Shows the URL passed in the fragment arguments under KEY_DESTINATION in a WebView with
 * JavaScript on, and keeps a progress bar visible until the first page content commits.
 * onCreateView inflates the layout and onActivityCreated obtains WebViewViewModel. onViewCreated
 * reads the argument, attaches the WebView client and starts the load, or shows an error toast
 * when no URL was given. The back button hands control to the hosting activity.
 */
package com.nordara.onstation.ui.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.nordara.onstation.R
import com.nordara.onstation.log
import com.nordara.onstation.toastError
import com.nordara.onstation.views.OnStationCompoundButton

class WebViewFragment : Fragment() {

    private var viewModel: WebViewViewModel? = null

    companion object {
        const val KEY_DESTINATION = "destination"
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(WebViewViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        //show spinner
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE

        // The empty default covers both missing arguments and a missing key, so either case takes
        // the error branch.
        var destination = ""
        arguments?.let {
            destination = it.getString(KEY_DESTINATION, "")
        }
        if(destination.isNotEmpty()) {
            //start loading destination URL
            log { "loading url: $destination" }

            requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled =
                    true
            // The client is attached before loadUrl so that its callback covers this first load.
            requireView().findViewById<WebView>(R.id.webview).webViewClient = object: WebViewClient(){

                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    super.onPageCommitVisible(view, url)
                    // The fragment's view is gone once the user has left before the page committed.
                    this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                }
            }
            requireView().findViewById<WebView>(R.id.webview).loadUrl(destination)
        } else {
            toastError("Unable to load url: $destination")
        }

        // activity is null once the fragment is detached, which makes the click a no-op then.
        requireView().findViewById<OnStationCompoundButton>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
