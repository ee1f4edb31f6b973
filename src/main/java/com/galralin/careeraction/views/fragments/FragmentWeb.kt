/*
 * Shows a web page in a dialog. createInstance stores the URL in the arguments bundle, and
 * onCreateView reads it back through requireArguments. A FragmentWeb built without arguments
 * therefore throws when its view is created.
 */
package com.galralin.careeraction.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import com.galralin.careeraction.R

/**
 * Shows the page at the given URL in a dialog.
 */
class FragmentWeb : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_web, container, false)
        view.findViewById<WebView>(R.id.webView).apply {
            // Links open inside the dialog rather than in another app.
            webViewClient = WebViewClient()
            // JavaScript is on, so pages that need scripts render.
            settings.javaScriptEnabled = true
            // orEmpty turns a missing url entry into an empty string instead of null.
            loadUrl(requireArguments().getString(URL).orEmpty())
        }
        return view
    }

    companion object {
        private const val URL = "url"

        fun createInstance(url: String): FragmentWeb =
            FragmentWeb().apply { arguments = Bundle().apply { putString(URL, url) } }
    }
}
