/*
 * Reads the last known city, gets its qibla from Jitl, turns it into a clockwise bearing and shows
 * it as degrees and minutes and as the rotation of a needle image. Analytics tracking runs between
 * onStart and onStop, and the home button leads up to HomeActivity.
 */
package com.selravo.salattimes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.selravo.salattimes.R;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.qibla.jitl.Jitl;
import com.selravo.salattimes.qibla.jitl.astro.Dms;
import com.selravo.salattimes.qibla.jitl.astro.Location;
import com.selravo.salattimes.util.Util;

/**
 * Shows the qibla direction for the current city, as a bearing and as a needle.
 */
public class QiblaActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the action bar and the
		// inflated views use it.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qibla);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		GeoLocation city = Util.getLastKnownCity(getApplicationContext());
		// The bearing below maps a Jitl value of -135 to (360 + 135) % 360 = 135 and a value of 45
		// to 315, and the % turns 0 into 0 rather than 360.
		Dms qibla = Jitl.getNorthQibla(new Location(city.getLatitude(), city.getLongitude()));
		// Jitl counts east as negative; the bearing is shown clockwise from north, 0 to 360.
		Dms bearing = new Dms((360 - qibla.getDecimalValue()) % 360);

		((TextView) findViewById(R.id.city)).setText(city.getLocationName());
		((TextView) findViewById(R.id.direction)).setText(getString(R.string.qibla_direction)
				.replace("#degree#", String.valueOf(bearing.getDegree()))
				.replace("#minute#", String.valueOf(bearing.getMinute())));
		((ImageView) findViewById(R.id.needle)).setRotation((float) bearing.getDecimalValue());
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
			// When this screen runs outside a task holding HomeActivity, a new task stack with
			// HomeActivity is built and this screen finished; otherwise the existing HomeActivity
			// is returned to.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.from(this).addNextIntent(upIntent).startActivities();
				finish();
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			}
			// True marks the up press as handled; other items go to the superclass.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
