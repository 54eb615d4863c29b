package com.selravo.salattimes.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

import com.selravo.salattimes.R;

/**
 * A preference holding a colour, stored as an int. A click opens the list of colours to pick
 * from (R.array.color_names and R.array.color_values); the summary shows the colour.
 */
public class ColorPickerPreference extends Preference {

	private int value = Color.WHITE;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return Color.parseColor(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		setSummary(convertToARGB(value));
	}

	@Override
	protected void onClick() {
		final String[] values = getContext().getResources().getStringArray(R.array.color_values);
		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setItems(R.array.color_names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int color = Color.parseColor(values[which]);
						if (callChangeListener(color)) {
							value = color;
							persistInt(color);
							setSummary(convertToARGB(color));
						}
					}
				}).show();
	}

	/**
	 * "#AARRGGBB", as Color.parseColor reads it.
	 */
	public static String convertToARGB(int color) {
		return String.format("#%08X", color);
	}
}
