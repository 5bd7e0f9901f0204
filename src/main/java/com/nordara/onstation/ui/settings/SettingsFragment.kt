/*
 * Shows the signed-in user's profile attributes, passed in as Gson JSON under the "details"
 * argument, in editable fields, and sends only the changed ones to Cognito through
 * SettingsViewModel. The parsed attribute map is kept as a snapshot, while a mutable copy collects
 * field edits. One text watcher per field adds or removes its attribute key in changesMadeList by
 * comparing the trimmed text with the snapshot, and updateChangesMade copies whether that list is
 * non-empty into the companion flag changesMade. The update button builds a CognitoUserAttributes
 * from the listed keys only. On success the sent values are merged into the snapshot, the list and
 * flag are reset, fresh user details are fetched and cached in TinyDB, and the screen goes back.
 */
package com.nordara.onstation.ui.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.App
import com.nordara.onstation.MainActivity
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.e
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.notImplemented
import com.nordara.onstation.stringRes
import com.nordara.onstation.toast
import com.nordara.onstation.toastError
import com.nordara.onstation.toastSuccess
import com.nordara.onstation.views.OnStationCompoundButton

class SettingsFragment : Fragment() {

    companion object {
        /**
         * Lives in the companion, so one value is shared by every instance and outlives this view;
         * updateChangesMade keeps it equal to whether changesMadeList is non-empty, and a
         * successful update clears it.
         */
        var changesMade: Boolean = false
        val TAG = "SettingsFragment"
        /**
         * Cognito attribute names, used as keys both for reading the loaded map and for the
         * attributes sent back; the "custom:" prefix is part of the name.
         */
        val KEY_EMAIL = "email"
        val KEY_FIRST_NAME = "given_name"
        val KEY_LAST_NAME = "family_name"
        val KEY_ORGANIZATION = "custom:companyName"
        val KEY_JOB_TITLE = "custom:jobTitle"
        val KEY_CELL_PHONE_NUMBER = "phone_number"
    }

    private lateinit var viewModel: SettingsViewModel
    /**
     * This is the snapshot loaded when the screen opened. Every watcher compares against it, and
     * a successful update puts the sent values in it.
     */
    private var userDetailsMap = mapOf<String, String>()
    /**
     * Starts as a full copy of the loaded attributes; watchers overwrite an edited key with the
     * untrimmed field text, and only keys listed in changesMadeList are read from it when sending.
     */
    private var userDetailsCopy = mutableMapOf<String, String>()
    /**
     * Keys whose field currently differs from the snapshot, each held at most once because of the
     * contains checks; a field edited back to its loaded value drops its key again.
     */
    private val changesMadeList = arrayListOf<String>()
    private val tinyDb = TinyDB(App.ctx)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so viewModel is not set yet while the listeners are wired; it
        // is only read when the update button is tapped.
        viewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // get logged in user details
        val gson = Gson()
        val json: String? = this@SettingsFragment.arguments?.getString("details", "")
        val type = object : TypeToken<CognitoUserAttributes>() {}.type
        // Gson fills the attributes map of a fresh CognitoUserAttributes from the JSON; both the
        // snapshot and the copy below come from that map.
        val userDetails = gson.fromJson<CognitoUserAttributes>(json, type)
        userDetailsMap = userDetails.attributes
        for (entry in userDetails.attributes.entries) {
            userDetailsCopy.put(entry.key, entry.value)
        }

        // back button implementation
        requireView().findViewById<OnStationCompoundButton>(R.id.back)
            .setOnClickListener {
                activity?.let { activity ->
                    MainActivity.hideKeyboard(activity)
                    activity.onBackPressed()
                }
            }

        // The email is only displayed, in a TextView, and no watcher tracks it, so it is never
        // sent.
        if (userDetailsMap.containsKey(KEY_EMAIL)) {
            val email: TextView = requireView().findViewById(R.id.email)
            email.text = userDetailsMap.get(KEY_EMAIL)
        }

        // inflate view with user details
        requireView().findViewById<EditText>(R.id.first_name_edit_text).setText(userDetailsMap.get(KEY_FIRST_NAME))
        requireView().findViewById<EditText>(R.id.last_name_edit_text).setText(userDetailsMap.get(KEY_LAST_NAME))
        requireView().findViewById<EditText>(R.id.organization_edit_text).setText(userDetailsMap.get(KEY_ORGANIZATION))
        requireView().findViewById<EditText>(R.id.job_title_edit_text).setText(userDetailsMap.get(KEY_JOB_TITLE))
        userDetailsMap.get(KEY_CELL_PHONE_NUMBER)
            ?.let {
                // The "+" is stripped for display; the phone watcher compares against the same
                // stripped form, so an untouched number is not flagged.
                requireView().findViewById<EditText>(R.id.cell_phone_number_edit_text)
                    .setText(it.replace("+", ""))
            }
        // Watchers are added only after every field has been filled, so the setText calls above do
        // not mark anything as changed.
        requireView().findViewById<EditText>(R.id.first_name_edit_text)
            .addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val newValue: String = s.toString()
                    // The trimmed text is compared with the snapshot. For example, with a snapshot
                    // of "Ada", typing "Ada " leaves the key unlisted, while typing "Adam" lists
                    // it and stores "Adam" in the copy. A missing snapshot value is null, so any
                    // text, even empty, lists the key.
                    if (newValue?.trim() != userDetailsMap[KEY_FIRST_NAME]) {
                        if (!changesMadeList.contains(KEY_FIRST_NAME)) {
                            changesMadeList.add(KEY_FIRST_NAME)
                        }
                        s?.let {
                            userDetailsCopy.put(KEY_FIRST_NAME, s.toString())
                        }
                    } else {
                        // When a field is edited back to the loaded value, the key leaves the list
                        // while the copy keeps the last differing text; unlisted keys are not
                        // sent.
                        if (changesMadeList.contains(KEY_FIRST_NAME)) {
                            changesMadeList.remove(KEY_FIRST_NAME)
                        }
                    }
                    // Called after every edit, so the shared flag follows this list.
                    updateChangesMade()
                }
            })
        // Follows the same rules as the first-name watcher; only the key differs, here and in the
        // two watchers after it.
        requireView().findViewById<EditText>(R.id.last_name_edit_text)
            .addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val newValue: String = s.toString()
                    if (newValue?.trim() != userDetailsMap[KEY_LAST_NAME]) {
                        if (!changesMadeList.contains(KEY_LAST_NAME)) {
                            changesMadeList.add(KEY_LAST_NAME)
                        }
                        s?.let {
                            userDetailsCopy.put(KEY_LAST_NAME, s.toString())
                        }
                    } else {
                        if (changesMadeList.contains(KEY_LAST_NAME)) {
                            changesMadeList.remove(KEY_LAST_NAME)
                        }
                    }
                    updateChangesMade()
                }
            })
        requireView().findViewById<EditText>(R.id.organization_edit_text)
            .addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val newValue: String = s.toString()
                    if (newValue?.trim() != userDetailsMap[KEY_ORGANIZATION]) {
                        if (!changesMadeList.contains(KEY_ORGANIZATION)) {
                            changesMadeList.add(KEY_ORGANIZATION)
                        }
                        s?.let {
                            userDetailsCopy.put(KEY_ORGANIZATION, s.toString())
                        }
                    } else {
                        if (changesMadeList.contains(KEY_ORGANIZATION)) {
                            changesMadeList.remove(KEY_ORGANIZATION)
                        }
                    }
                    updateChangesMade()
                }
            })
        requireView().findViewById<EditText>(R.id.job_title_edit_text)
            .addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val newValue: String = s.toString()
                    if (newValue?.trim() != userDetailsMap[KEY_JOB_TITLE]) {
                        if (!changesMadeList.contains(KEY_JOB_TITLE)) {
                            changesMadeList.add(KEY_JOB_TITLE)
                        }
                        s?.let {
                            userDetailsCopy.put(KEY_JOB_TITLE, s.toString())
                        }
                    } else {
                        if (changesMadeList.contains(KEY_JOB_TITLE)) {
                            changesMadeList.remove(KEY_JOB_TITLE)
                        }
                    }
                    updateChangesMade()
                }
            })
        requireView().findViewById<EditText>(R.id.cell_phone_number_edit_text)
            .addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Edits are tracked only when the snapshot holds a phone number; otherwise
                    // this field never lists its key and never calls updateChangesMade.
                    userDetailsMap[KEY_CELL_PHONE_NUMBER]?.let {
                        val newValue: String = s.toString()
                        // Compared with the stored number minus its "+", which matches what the
                        // field was filled with.
                        if (newValue?.trim() != it.replace("+", "")) {
                            if (!changesMadeList.contains(KEY_CELL_PHONE_NUMBER)) {
                                changesMadeList.add(KEY_CELL_PHONE_NUMBER)
                            }
                            s?.let {
                                userDetailsCopy.put(KEY_CELL_PHONE_NUMBER, s.toString())
                            }
                        } else {
                            if (changesMadeList.contains(KEY_CELL_PHONE_NUMBER)) {
                                changesMadeList.remove(KEY_CELL_PHONE_NUMBER)
                            }
                        }
                        updateChangesMade()
                    }
                }
            })

        // Read from TinyDB and used as the user identifier for both the attribute update and the
        // details refresh.
        val email = tinyDb.getString(getString(R.string.logged_in_user))

        // create update handler
         val updateAttributesHandler = object : UpdateAttributesHandler {
            override fun onSuccess(attributesVerificationList: MutableList<CognitoUserCodeDeliveryDetails>?) {
                toastSuccess("Updated user details.")
                // The sent values become the snapshot that later edits are compared with.
                userDetailsMap = userDetailsMap + changesMadeList.associateWith { userDetailsCopy.getValue(it) }
                // Cleared only after the merge above, which reads the list to pick the sent keys.
                changesMadeList.clear()
                changesMade = false
                // Refreshes the details JSON cached in TinyDB after the update. The screen is left
                // only when the details come back non-null; a failed fetch leaves it open.
                AWSClient.instance.getUserDetails(email, object: GetDetailsHandler {
                    override fun onSuccess(cognitoUserDetails: CognitoUserDetails?) {
                        cognitoUserDetails?.let {
                            TinyDB(App.ctx).putString(stringRes(R.string.logged_in_user_details), Gson().toJson(cognitoUserDetails))
                            activity?.onBackPressed()
                        }
                    }

                    override fun onFailure(exception: Exception?) {
                        e { exception }
                    }

                })
            }

            override fun onFailure(exception: Exception?) {
                // The list, flag and snapshot stay as they were, so tapping update again resends
                // the same keys.
                toastError("Unable to update user details.")
                e { exception }
            }
        }

        // update profile button implementation
        requireView().findViewById<TextView>(R.id.update_profile)
            .setOnClickListener {
                // The companion flag stands for changesMadeList being non-empty; the call at the
                // end of onViewCreated syncs it for this screen.
                if (changesMade) {
                    val attributes = CognitoUserAttributes()
                    for (entry in userDetailsCopy.entries) {
                        if (changesMadeList.contains(entry.key)) {
                            if (entry.key == KEY_CELL_PHONE_NUMBER) {
                                // Phone numbers are sent as "+" followed by the digits only; for
                                // example, a typed "1 (555) 123-4567" becomes "+15551234567".
                                attributes.addAttribute(entry.key, "+${entry.value.filter { it.isDigit() }}")
                            } else {
                                attributes.addAttribute(entry.key, entry.value)
                            }
                        }
                    }
                    // Sends just the listed attributes for the user read from TinyDB; the outcome
                    // arrives in updateAttributesHandler.
                    viewModel.updateUserAttributes(email, attributes, updateAttributesHandler)
                } else {
                    toast("No changes have been made.")
                }
            }

        // deactivate account button
        requireView().findViewById<TextView>(R.id.deactivate_account)
            .setOnClickListener {
                notImplemented()
            }

        // The shared flag may still be set from a screen left unsaved; this screen's list decides.
        updateChangesMade()

    }

    override fun onResume() {
        super.onResume()
        // The cast requires the host activity to be MainActivity; the nav view is hidden each time
        // this screen resumes.
        activity?.let {
            (it as MainActivity).hideNavView()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Apart from the reset after a successful update, this is where the screen writes the shared
     * flag.
     */
    private fun updateChangesMade() {
        changesMade = changesMadeList.isNotEmpty()
    }
}
