// Stands in for AwesomeValidation of the AwesomeValidation library
// (com.basgeekball.awesomevalidation), which no registry here serves. Written from the app's
// calls only: the constructor with a style, addValidation of a regular expression or a
// SimpleCustomValidation on a field of an activity (an EditText, or a TextInputLayout holding
// one), validate and clear.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import com.basgeekball.awesomevalidation.utility.custom.SimpleCustomValidation;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AwesomeValidation {

    private final ValidationStyle style;
    private final List<Rule> rules = new ArrayList<>();
    private final Map<TextView, ColorStateList> originalColors = new HashMap<>();

    public AwesomeValidation(ValidationStyle style) {
        this.style = style;
    }

    /** The whole text of the field must match the pattern. */
    public void addValidation(Activity activity, int viewId, final Pattern pattern, int errMsgResId) {
        rules.add(new Rule(activity, viewId, new SimpleCustomValidation() {
            @Override
            public boolean compare(String input) {
                return pattern.matcher(input).matches();
            }
        }, errMsgResId));
    }

    /** The field is valid when the validation's compare answers true for its text. */
    public void addValidation(Activity activity, int viewId, SimpleCustomValidation validation, int errMsgResId) {
        rules.add(new Rule(activity, viewId, validation, errMsgResId));
    }

    /**
     * Checks every rule's field as it stands now, shows the error on each invalid field and clears
     * it on each valid one. A field that is not on screen is skipped. True when all are valid.
     */
    public boolean validate() {
        boolean valid = true;
        List<View> invalidFields = new ArrayList<>();
        for (Rule rule : rules) {
            View view = rule.activity.findViewById(rule.viewId);
            EditText editText = editTextOf(view);
            if (editText == null) {
                continue;
            }
            // a field failing an earlier rule keeps that rule's error
            if (invalidFields.contains(view)) {
                continue;
            }
            if (rule.validation.compare(editText.getText().toString())) {
                showError(view, editText, null);
            } else {
                showError(view, editText, rule.activity.getString(rule.errMsgResId));
                invalidFields.add(view);
                valid = false;
            }
        }
        return valid;
    }

    /** Removes the errors shown on the fields; the rules stay. */
    public void clear() {
        for (Rule rule : rules) {
            View view = rule.activity.findViewById(rule.viewId);
            EditText editText = editTextOf(view);
            if (editText != null) {
                showError(view, editText, null);
            }
        }
    }

    private void showError(View view, EditText editText, String message) {
        TextInputLayout layout = textInputLayoutOf(view);
        if (layout != null) {
            layout.setError(message);
        } else {
            editText.setError(message);
        }
        if (style == ValidationStyle.COLORATION) {
            if (!originalColors.containsKey(editText)) {
                originalColors.put(editText, editText.getTextColors());
            }
            if (message != null) {
                editText.setTextColor(Color.RED);
            } else {
                editText.setTextColor(originalColors.get(editText));
            }
        }
    }

    private static EditText editTextOf(View view) {
        if (view instanceof TextInputLayout) {
            return ((TextInputLayout) view).getEditText();
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private static TextInputLayout textInputLayoutOf(View view) {
        if (view instanceof TextInputLayout) {
            return (TextInputLayout) view;
        }
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    private static final class Rule {
        final Activity activity;
        final int viewId;
        final SimpleCustomValidation validation;
        final int errMsgResId;

        Rule(Activity activity, int viewId, SimpleCustomValidation validation, int errMsgResId) {
            this.activity = activity;
            this.viewId = viewId;
            this.validation = validation;
            this.errMsgResId = errMsgResId;
        }
    }
}
