/*
 * Empty class with no fields whose string form is fixed.
 */
package com.nordara.onstation.ui.login

class RequestClass
{
    override fun toString(): String = "RequestClass()"
}
