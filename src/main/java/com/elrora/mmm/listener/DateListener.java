/*
 * Date-picker set listener that also reports the date it currently holds as a Calendar.
 */
package com.elrora.mmm.listener;

import android.app.DatePickerDialog;

import java.util.Calendar;

public interface DateListener extends DatePickerDialog.OnDateSetListener {
	Calendar getCurrentDate();
}
