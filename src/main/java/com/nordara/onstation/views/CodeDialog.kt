/*
 * Shows a full-screen dialog where the user enters one of three kinds of code, chosen by the type
 * passed to the constructor. onCreate styles the window, field and labels for that type, and show
 * focuses the field and raises the keyboard after a delay. On Submit, onClick checks the code's
 * exact length and broadcasts it locally under the "code" action along with its type; onClick
 * itself does not dismiss after broadcasting. dismiss clears the field, drops the view references
 * and, for licence codes, resets the activity's soft input mode.
 */
package com.nordara.onstation.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.clear
import com.nordara.onstation.getDp
import com.nordara.onstation.notImplemented
import com.nordara.onstation.utils.HyphenatingTextWatcher
import com.nordara.onstation.utils.LettersAndHyphensOnlyInputFilter

import es.dmoral.toasty.Toasty

class CodeDialog(val activity: Activity, val type: Int) : AlertDialog(activity, R.style.FullScreenAlertDialog), View.OnClickListener {

    companion object {
        const val TAG = "CodeDialog"

        /**
         * Any type other than these three throws, both in onCreate and in onClick.
         */
        const val PROJECT_CODE = 0
        const val FLAG_CODE = 1
        const val SUBSCRIPTION = 2

        const val FIELD_LENGTH_PROJECT_CODE = 5
        /**
         * Fourteen is twelve letters plus two hyphens, as in ABCD-EFGH-IJKL; it also caps the
         * field through LengthFilter.
         */
        const val FIELD_LENGTH_SUBSCRIPTION_CODE = 14
    }

    /**
     * Both references are set to null in dismiss, so later uses go through safe calls.
     */
    var codeField: EditText? = null
    var submit: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Window.setFlags changes only the bits in the mask, so this call clears FLAG_FULLSCREEN.
        this.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // The background is picked before the content exists; an unknown type throws here, before
        // any layout is inflated.
        when(type) {
            PROJECT_CODE -> {
                this.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            }
            FLAG_CODE -> {
                this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            SUBSCRIPTION -> {
                this.window?.setBackgroundDrawable(ColorDrawable(Color.GRAY))
            }
            else -> throw Exception("Invalid Code Dialog type: $type")
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.code_dialog)

        submit = findViewById(R.id.submit)
        codeField = findViewById(R.id.enter_code_edit_text)

        submit?.setOnClickListener(this)

        val cancelBtn: TextView? = findViewById(R.id.cancel)
        // Cancel clears the field and then dismisses; dismiss clears it again through resetViews.
        cancelBtn?.setOnClickListener {
            codeField?.apply { clear() }
            dismiss()
        }

        // Back presses and outside touches do not close the dialog, so it closes only through
        // Cancel, the help link, addFlag or an outside dismiss call.
        setCancelable(false)

        when(type) {
            PROJECT_CODE -> {
                findViewById<TextView>(R.id.enter_code_text).text = "Enter Project Code"
                findViewById<EditText>(R.id.enter_code_edit_text).inputType = InputType.TYPE_CLASS_NUMBER
                // With a cap of 5, a typed code can only be too short, so onClick's exact-length
                // check catches just incomplete codes.
                findViewById<EditText>(R.id.enter_code_edit_text).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(FIELD_LENGTH_PROJECT_CODE))
                findViewById<EditText>(R.id.enter_code_edit_text).textSize = 40f
                setMargins(findViewById<EditText>(R.id.enter_code_edit_text), 225, 125, 225, 0)
                findViewById<TextView>(R.id.enter_code_requirements).text = "5 digits"
                submit?.text = "Add Code"
            }
            FLAG_CODE -> {
                findViewById<TextView>(R.id.enter_code_text).text = "Enter Flag Code"
                findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE
                submit?.text = "Add Flag"

            }
            SUBSCRIPTION -> {
                findViewById<TextView>(R.id.enter_code_text).text = "Enter License Code"
                findViewById<EditText>(R.id.enter_code_edit_text).inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                // Filters run in array order: the length cap first, then upper-casing, then the
                // letters-and-hyphens filter.
                findViewById<EditText>(R.id.enter_code_edit_text).filters = arrayOf<InputFilter>(
                    InputFilter.LengthFilter(FIELD_LENGTH_SUBSCRIPTION_CODE),
                    InputFilter.AllCaps(), LettersAndHyphensOnlyInputFilter())
                findViewById<EditText>(R.id.enter_code_edit_text).textSize = 24f
                findViewById<EditText>(R.id.enter_code_edit_text).addTextChangedListener(HyphenatingTextWatcher())
                setMargins(findViewById<EditText>(R.id.enter_code_edit_text), 25, 125, 25, 0)
                findViewById<TextView>(R.id.enter_code_requirements).text = "12 letters"
                submit?.text = "Add Code"
                // The help text and icon are made visible only for licence codes, although their
                // listeners are attached for every type below.
                findViewById<TextView>(R.id.code_dialog_info_text).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.code_dialog_info_icon).visibility = View.VISIBLE
            }
            else -> throw Exception("Invalid Code Dialog type: $type")
        }


        // A click broadcasts "whats_this" and dismisses the dialog 350 ms later.
        findViewById<TextView>(R.id.code_dialog_info_text).setOnClickListener(NavigateToLicenseStatusHelpClickListener())
        findViewById<ImageView>(R.id.code_dialog_info_icon).setOnClickListener(NavigateToLicenseStatusHelpClickListener())

    }

    /**
     * androidx marks this @Nullable; the dialog looks up only views of its own layout, so callers
     * use the result as the views themselves, as they would from Java.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id) as T

    /**
     * super.show creates the window, so the focus flags can be cleared only afterward; clearing
     * them lets the field take focus and the input method appear over the dialog.
     */
    override fun show() {
        super.show()
        this.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        focusOnCodeInputWithKeyboard()
    }

    override fun dismiss() {
        super.dismiss()
        // resetViews runs before the references are nulled, while submit can still be reached.
        resetViews()
        codeField = null
        submit = null
        if (type == SUBSCRIPTION) {
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * The clicked view is ignored; the dialog type alone decides the action. For example, "1234"
     * fails the 5-character check and shows a toast, while "12345" is broadcast with extras "code"
     * and "type".
     */
    override fun onClick(v: View?) {
        when (type) {
            PROJECT_CODE -> {
                val code = findViewById<EditText>(R.id.enter_code_edit_text).text.toString()
                if (code.length != FIELD_LENGTH_PROJECT_CODE) {
                    Toasty.normal(App.ctx, "Enter a 5-digit project code.").show()
                } else {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("code").putExtra("code", code)
                            .putExtra("type", PROJECT_CODE))
                }
            }
            FLAG_CODE -> addFlag()
            SUBSCRIPTION -> {
                val fullSubCode = findViewById<EditText>(R.id.enter_code_edit_text).text.toString()
                // "ABCD-EFGH-IJKL" has 14 characters and is sent; "ABCDEFGHIJKL" has 12 and shows
                // the toast.
                if (fullSubCode.length != (FIELD_LENGTH_SUBSCRIPTION_CODE)) {
                    Toasty.normal(
                    App.ctx,
                "Enter your 12-character subscription code with hyphens. ex. ABCD-EFGH-IJKL"
                ).show()
                } else {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("code").putExtra("code", fullSubCode)
                            .putExtra("type", SUBSCRIPTION))
                }
            }
            else -> throw Exception("User somehow clicked Submit on an invalid CodeDialog type.")
        }
    }

    /**
     * An inner class, so each listener can call this dialog's dismiss.
     */
    inner class NavigateToLicenseStatusHelpClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            LocalBroadcastManager.getInstance(App.ctx).sendBroadcast(Intent("whats_this"))
            // The no-argument Handler posts to the looper of the thread that handles the click.
            Handler().postDelayed({ dismiss() }, 350)
        }
    }

    fun resetViews() {
        submit?.clearComposingText()
        // The lookup goes through the dialog's content, which still exists after dismiss, so this
        // works even after codeField is null.
        findViewById<EditText>(R.id.enter_code_edit_text)?.apply { clear() }
        findViewById<EditText>(R.id.enter_code_edit_text)?.apply { requestFocus() }
    }

    private fun addFlag() {
        notImplemented()
        dismiss()
    }

    private fun focusOnCodeInputWithKeyboard() {
        // The 200 ms delay gives the shown window time to settle before the field takes focus and
        // the keyboard is toggled with the field's window token.
        Handler().postDelayed({
            findViewById<EditText>(R.id.enter_code_edit_text)?.apply { requestFocus() }
            findViewById<EditText>(R.id.enter_code_edit_text)?.apply { clear() }
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInputFromWindow(findViewById<EditText>(R.id.enter_code_edit_text).applicationWindowToken,
                InputMethodManager.SHOW_IMPLICIT,0);
        }, 200)
    }

    /**
     * Each margin goes through getDp, matching the dp parameter names. The new params are built
     * from the old ones, so the field keeps its constraints and only the four margins change.
     */
    private fun setMargins(editText: EditText, marginInDpLeft: Int, marginInDpTop: Int, marginInDpRight: Int, marginInDpBottom: Int) {
        val left = getDp(marginInDpLeft)
        val top = getDp(marginInDpTop)
        val right = getDp(marginInDpRight)
        val bottom = getDp(marginInDpBottom)
        val lp = editText.layoutParams as ConstraintLayout.LayoutParams

        val margins = ConstraintLayout.LayoutParams(lp)

        margins.setMargins(left, top, right, bottom) // left, top, right ,bottom

        editText.layoutParams = margins
    }
}
