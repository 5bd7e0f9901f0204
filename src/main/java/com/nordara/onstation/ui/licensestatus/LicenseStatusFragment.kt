package com.nordara.onstation.ui.licensestatus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import com.nordara.onstation.R
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toastError
import com.nordara.onstation.utils.TrialLicense
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class LicenseStatusFragment : Fragment() {
    private val uiScope = CoroutineScope(Dispatchers.Main)

    // Get Code and process
    private val codeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val code = intent?.getStringExtra("code")
            val type = intent?.getIntExtra("type", -1)
            if (code != null && type != null) {
                code.let { enteredCode ->
                    if (type != 2) {
                        throw Exception("Received unsupported code from Code Dialog")
                    }
                    uiScope.launch {
                        AWSClient.getInstance().getLicenseAWSByCode(enteredCode, { licenseAWS ->
                            if (licenseAWS.hasAnyQuantityRemaining()) {
                                // Claim one license and assign it to the logged in user
                                licenseAWS.updateAssignedQuantity()
                                AWSClient.getInstance().saveLicense(licenseAWS)
                                AWSClient.getInstance().getLoggedInUserProfileAWS({ userProfile ->
                                    val awsClient = AWSClient.getInstance()
                                    userProfile.licenseSubscriptionID = licenseAWS.subscriptionID
                                    userProfile.licenseStatus = "active"
                                    awsClient.saveUserProfile(userProfile)
                                }, {
                                    uiScope.launch {
                                        toastError("Unable to update user profile")
                                    }
                                })
                            } else {
                                uiScope.launch {
                                    toastError("There are no more licenses available for this code")
                                }
                            }
                        }, {
                            uiScope.launch {
                                toastError("Invalid code - please check and try again")
                            }
                        })
                    }
                }
            }
        }
    }

    // Received navigation event from status screen to license info screen
    private val licenseStatusInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            uiScope.launch {
                findNavController().navigate(R.id.fragment_onstation_license_info)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_license_status, container, false)

        setupTestingButtons(root)

        // when the Code Dialog is closed, receive code and process
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(codeReceiver, IntentFilter(broadcastCodeDialogClosed))
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(
                licenseStatusInfoReceiver,
                IntentFilter(broadcastNavigateToLicenseInfo)
            )

        return root
    }

    private fun setupTestingButtons(root: View) {
        root.findViewById<Button>(R.id.btn_testing).setOnClickListener {
            TrialLicense.DEBUG_resetTrial()
        }
    }
}
