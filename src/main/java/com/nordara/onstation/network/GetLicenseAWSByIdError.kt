package com.nordara.onstation.network

/**
 * This forwards to the action's own onError and passes no exception details.
 */
class GetLicenseAWSByIdError(private val action: GetLicenseAWSById)
{
    /**
     * Invokes the error callback of the license lookup by id
     */
    fun handle() { action.onError() }
}
