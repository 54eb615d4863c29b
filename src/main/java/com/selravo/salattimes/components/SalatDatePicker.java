package com.selravo.salattimes.components;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The dialog in which the day to show is chosen.
 */
public class SalatDatePicker extends DatePickerDialog {

	public SalatDatePicker(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
