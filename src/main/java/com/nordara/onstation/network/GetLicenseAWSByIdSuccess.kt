package com.nordara.onstation.network

import com.nordara.onstation.data.dynamodb.LicenseAWS

/**
 * One found license is bound to the action so handle can deliver it later.
 */
class GetLicenseAWSByIdSuccess(private val licenseAWS: LicenseAWS, private val action: GetLicenseAWSById)
{
    /**
     * Passes the found AWS license to the success callback of the lookup by id
     */
    fun handle() { action.onSuccess(licenseAWS) }
}
