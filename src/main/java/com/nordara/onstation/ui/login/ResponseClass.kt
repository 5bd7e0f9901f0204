/*
 * Wraps one mutable response string given at construction.
 */
package com.nordara.onstation.ui.login

class ResponseClass(var response: String)
