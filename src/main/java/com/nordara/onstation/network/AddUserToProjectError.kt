/*
 * Wraps an exception so invoking the object returns it unchanged.
 */
package com.nordara.onstation.network

class AddUserToProjectError(private val exception: Exception) : () -> Exception
{
    override fun invoke(): Exception = exception
}
