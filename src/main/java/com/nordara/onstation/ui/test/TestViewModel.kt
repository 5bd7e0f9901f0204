/*
 * ViewModel subclass with no state or methods of its own.
 */
package com.nordara.onstation.ui.test

import androidx.lifecycle.ViewModel

class TestViewModel : ViewModel()
