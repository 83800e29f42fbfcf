package com.cyvotro.adelaide_uni.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;

/**
 * Every method works on the default SharedPreferences file of the application context.
 */
public class SharedPrefHelpers {

    protected Context context; // Application context
    protected ApplicationGlobals appglobals;

    public SharedPrefHelpers(Context _context, ApplicationGlobals _appglobals){
        // The application context is kept so an Activity is not held by this object.
        context = _context.getApplicationContext();
        this.appglobals = _appglobals;
    }

    // Method which saves a String to the application's SharedPreferences.
    public void saveStringToSharedPrefs(String prefName, String prefValue){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(prefName, prefValue);
        // commit writes synchronously; the apply after it queues the same edits again for an
        // asynchronous write.
        editor.commit();
        editor.apply(); // done on a seperate background thread
    }

    // Method which pulls a String from the application's SharedPreferences.
    public String getStringFromSharedPrefs(String prefName, String defaultValue){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(prefName, defaultValue);
    }

    // Method which saves a integer to the application's SharedPreferences.
    public void saveIntToSharedPrefs(String prefName, int prefValue){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(prefName, prefValue);
        editor.commit();
        editor.apply(); // done on a seperate background thread
    }

    // Method which pulls an integer from the application's SharedPreferences.
    public int getIntFromSharedPrefs(String prefName, int defaultValue){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt(prefName, defaultValue);
    }


    // Method that searches for a key in SharedPreferences.
    public Boolean checkIfKeyExistsInPrefs(String prefName){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.contains(prefName);
    }

    // Method which removes a key from the application's SharedPreferences.
    public void removeKeyFromPrefs(String prefName){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(prefName);
        editor.commit();
        editor.apply(); // done on a seperate background thread
    }

    // Method which saves a boolean to the application's SharedPreferences.
    public void saveBooleanToSharedPrefs(String prefName, Boolean prefValue){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(prefName, prefValue);
        editor.commit();
        editor.apply(); // done on a seperate background thread
    }

    // Method which pulls a boolean from the application's SharedPreferences.
    public Boolean getBooleanFromSharedPrefs(String prefName, Boolean defaultValue){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(prefName, defaultValue);
    }

    // Method that removes all keys used in registration
    public void removeRegistrationDetails() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removes only these keys; all other preferences are kept.
        editor.remove(ApplicationGlobals.SHARED_PREF_FIRST_NAME);
        editor.remove(ApplicationGlobals.SHARED_PREF_LAST_NAME);
        editor.remove(ApplicationGlobals.SHARED_PREF_PHONE_NUMBER);
        editor.remove(ApplicationGlobals.SHARED_PREF_EMAIL_ADDRESS);
        editor.remove(ApplicationGlobals.SHARED_PREF_TRAIL);
        editor.remove(ApplicationGlobals.SHARED_PREF_TRAIL_REQUEST);
        editor.commit();
        editor.apply(); // done on a separate background thread
    }
}
