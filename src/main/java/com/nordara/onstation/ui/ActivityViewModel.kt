/*
 * Empty view model created with the application context from App.ctx.
 */
package com.nordara.onstation.ui

import androidx.lifecycle.AndroidViewModel
import com.nordara.onstation.App

class ActivityViewModel: AndroidViewModel(App.ctx) {}
