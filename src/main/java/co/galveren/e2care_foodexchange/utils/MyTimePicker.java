package co.galveren.e2care_foodexchange.utils;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * A TimePickerDialog with a title given as a string resource.
 */
public class MyTimePicker extends TimePickerDialog {

    public MyTimePicker(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                        boolean is24HourView, int titleRes) {
        super(context, listener, hourOfDay, minute, is24HourView);
        setTitle(titleRes);
    }
}
