/*
 * An AndroidX ViewModel subclass whose body is empty, holding no state.
 */
package com.nordara.onstation.ui.signupwithcode

import androidx.lifecycle.ViewModel

class SignupWithCodeViewModel : ViewModel() {
}
