/*
 * Starts the asynchronous loading of raw location data once per application process, right after
 * the framework's own setup, using the application context rather than any activity.
 */
package com.selravo.salattimes.application;

import android.app.Application;

import com.selravo.salattimes.locations.Locations;

public class SalatTimesApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // ------------------------------------------------
        // Startup action
        // ------------------------------------------------
        // Asynchrone run
        Locations.asyncLoadRaw(getApplicationContext());
    }

}
