/*
 * Opens a date picker seeded from the text of the hosting activity's birthday button. The text is
 * read as dd/MM/yyyy, and today's date is used when the button is empty. The date the user picks
 * is written back to the same button. onCreateDialog stores the button, so onDateSet depends on it
 * having run first.
 */
package com.cydeto.UI.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.DatePicker;

import com.cydeto.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private int year;
    private int month;
    private int day;

    private Button activityButton;
    private Date date = new Date();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the button's date, or the current date if it is empty, as the default date in the picker

        activityButton = (Button)getActivity().findViewById(R.id.bt_profile_birthday);
        String dateFromEditText =   (String) activityButton.getText();

        if ((dateFromEditText.isEmpty()))
        {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            // Calendar months run from zero, as DatePickerDialog expects, so no adjustment is
            // needed.
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        else {

            SimpleDateFormat writeFormat = new SimpleDateFormat("dd/MM/yyyy");

            try {
                // If parsing fails, date keeps its earlier value, which is the time this fragment
                // was created.
                date = writeFormat.parse(dateFromEditText);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            final Calendar c = Calendar.getInstance();
            c.setTime(date);

            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);

        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // month + 1 undoes the zero-based month. Example: 5 March 2000 is written as "5/3/2000"
        // without padding, which the dd/MM/yyyy parse still reads.
        activityButton.setText(day + "/" + (month + 1) + "/" + year);
    }
}
