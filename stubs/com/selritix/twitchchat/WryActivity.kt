// Stand-in for WryActivity, the base activity that the app's web-view runtime generates from its
// Rust crate, which no registry here serves. It does only the part MainActivity rests on: it fills
// the window with one WebView and hands it to onWebViewCreate.
package com.selritix.twitchchat

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

open class WryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        val root = FrameLayout(this)
        root.addView(
            webView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        setContentView(root)
        onWebViewCreate(webView)
    }

    open fun onWebViewCreate(webView: WebView) {}
}
