package com.selravo.salattimes.activities;

import com.selravo.salattimes.R;

/**
 * Edits the display preferences: colours, Hijri date, first city of a GPS fix.
 */
public class PreferencesActivity extends SettingsActivity {

	@Override
	protected int getPreferencesResource() {
		return R.xml.preferences;
	}
}
