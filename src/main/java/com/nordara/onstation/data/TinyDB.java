/*
 * Each put is written with apply, so the next get sees it at once and the disk copy follows later.
 * A list is stored as one string, its entries joined by LIST_SEPARATOR. getListInt and
 * getListObject are both built on getListString. getUserDetailsMap parses the cached signed-in
 * user's JSON, stored under the key named by R.string.logged_in_user_details.
 */
package com.nordara.onstation.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.google.gson.Gson;
import com.nordara.onstation.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-value store of the app on the default SharedPreferences. Missing keys read as "", false, the
 * given default or an empty list.
 */
public class TinyDB {

    /**
     * Entries must not contain this sequence, or they come back split into more entries.
     */
    private static final String LIST_SEPARATOR = "‚‗‚";

    private final Context context;
    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        context = appContext;
        // Every instance, whatever context it gets, shares the one default preferences file of the
        // app.
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        String joined = preferences.getString(key, "");
        // A missing key and a stored empty list both read as "", and both come back as an empty
        // list.
        if (joined.isEmpty()) return new ArrayList<>();
        // Limit -1 keeps trailing empty entries: ["a", ""] is stored as "a" followed by
        // LIST_SEPARATOR and reads back as two entries.
        return new ArrayList<>(Arrays.asList(joined.split(LIST_SEPARATOR, -1)));
    }

    public void putListString(String key, ArrayList<String> list) {
        preferences.edit().putString(key, String.join(LIST_SEPARATOR, list)).apply();
    }

    /** The entries of a list stored by putListString, read as numbers. */
    public ArrayList<Integer> getListInt(String key) {
        ArrayList<Integer> numbers = new ArrayList<>();
        for (String entry : getListString(key)) {
            // An entry that is not a whole number makes Integer.parseInt throw
            // NumberFormatException.
            numbers.add(Integer.parseInt(entry));
        }
        return numbers;
    }

    /** Each list entry is one object stored as JSON. */
    public ArrayList<Object> getListObject(String key, Class<?> type) {
        Gson gson = new Gson();
        ArrayList<Object> objects = new ArrayList<>();
        for (String json : getListString(key)) {
            // type sets the class Gson builds, but the list holds the results as Object, so
            // callers must cast them.
            objects.add(gson.fromJson(json, type));
        }
        return objects;
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void deleteForKey(String key) {
        remove(key);
    }

    public void clear() {
        // This removes every key in the default preferences file, whoever wrote it.
        preferences.edit().clear().apply();
    }

    /** The Cognito attributes of the cached signed-in user, or an empty map. */
    public Map<String, String> getUserDetailsMap() {
        String json = getString(context.getString(R.string.logged_in_user_details));
        if (json.isEmpty()) return new HashMap<>();
        CognitoUserDetails details = new Gson().fromJson(json, CognitoUserDetails.class);
        // Any missing level of the parsed object gives an empty map instead of null.
        if (details == null || details.getAttributes() == null || details.getAttributes().getAttributes() == null) {
            return new HashMap<>();
        }
        return details.getAttributes().getAttributes();
    }
}
