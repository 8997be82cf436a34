package com.obdetro.lordsnotifier.data.repository

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Intercepts navigation to the IGG embed result page
 * (https://<IGG account host>/embed/result). It hands the full URL to
 * [onResult] and stops the WebView from loading it.
 */
class IggResultCatcher(private val onResult: (url: String) -> Unit) : WebViewClient() {
    private val hosts = setOf("account.igg.com", "accounts.igg.com", "passport.igg.com")

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Scheme, host and path must all match exactly; a trailing slash, http or another
        // subdomain falls through to normal loading.
        if (uri.scheme == "https" && uri.host in hosts && uri.path == "/embed/result") {
            onResult(uri.toString())
            // True cancels the load.
            return true
        }
        return false
    }
}
