/*
 * Builds explicit intents that open six of the app's screens, for callers to start from
 * navigation. Every intent carries FLAG_ACTIVITY_REORDER_TO_FRONT, so an instance of the target
 * activity that is already in the task is moved to the top instead of a new one being created,
 * which keeps the back stack from filling with repeated screens. Each method only builds the
 * intent. Starting it is left to the caller.
 */
package com.selravo.salattimes.util;

import android.content.Context;
import android.content.Intent;

import com.selravo.salattimes.activities.HelpActivity;
import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.activities.ListCitiesActivity;
import com.selravo.salattimes.activities.PreferencesActivity;
import com.selravo.salattimes.activities.QiblaActivity;
import com.selravo.salattimes.activities.SettingsActivity;

public class UtilActionBar {

    public static Intent createHomeIntent(Context context) {
        Intent homeIntent = new Intent(context, HomeActivity.class);
        // A caller that later uses setFlags instead of addFlags on the returned intent would drop
        // this flag.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return homeIntent;
    }

    public static Intent createListCitiesIntent(Context context) {
        Intent listCitiesIntent = new Intent(context, ListCitiesActivity.class);
        listCitiesIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return listCitiesIntent;
    }

    public static Intent createSettingsIntent(Context context) {
        Intent settingsIntent = new Intent(context, SettingsActivity.class);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return settingsIntent;
    }

    public static Intent createPreferencesIntent(Context context) {
        Intent prefsIntent = new Intent(context, PreferencesActivity.class);
        prefsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return prefsIntent;
    }

    public static Intent createHelpIntent(Context context) {
        Intent helpIntent = new Intent(context, HelpActivity.class);
        helpIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return helpIntent;
    }

    public static Intent createQiblaIntent(Context context) {
        Intent qiblaIntent = new Intent(context, QiblaActivity.class);
        qiblaIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return qiblaIntent;
    }
}
