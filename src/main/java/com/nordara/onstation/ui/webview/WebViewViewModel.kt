/*
 * ViewModel subclass with no state; the web view fragment only obtains it.
 */
package com.nordara.onstation.ui.webview

import androidx.lifecycle.ViewModel

class WebViewViewModel : ViewModel()
