/*
 * Shows a preference screen, read from the XML resource that getPreferencesResource returns, under
 * a Sherlock action bar with an up button to HomeActivity; subclasses such as PreferencesActivity
 * change only that resource. Analytics tracking runs between onStart and onStop.
 */
package com.selravo.salattimes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.selravo.salattimes.R;

/**
 * Edits the calculation preferences: time format, method, juristic method, high latitudes, daylight
 * saving. PreferencesActivity shows another screen of preferences the same way.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		// The resource comes from the overridable hook, read once here.
		addPreferencesFromResource(getPreferencesResource());

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Default screen; override it to show another preference XML.
	 */
	protected int getPreferencesResource() {
		return R.xml.settings;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent upIntent = new Intent(this, HomeActivity.class);
			// Up rebuilds a task with HomeActivity when this screen is outside its task, and
			// otherwise returns to it.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.from(this).addNextIntent(upIntent).startActivities();
				finish();
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
