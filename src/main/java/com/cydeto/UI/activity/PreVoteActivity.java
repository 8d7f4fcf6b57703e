/*
 * Collects a birth date and a gender, then stores and broadcasts them. onCreate wires up the date
 * picker, the two gender images and the submit button. The date and gender listeners each set a
 * flag and call updateSubmitButton, which enables submitting only once both flags are set.
 * onSubmitDetails reads the picker and the selected image, writes both values to the app's shared
 * preferences, posts them on the default EventBus and finishes with RESULT_OK.
 */
package com.cydeto.UI.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageView;

import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.UI.events.UpdateUserDetailsEvent;
import com.cydeto.Utils.WhBaseActivity;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PreVoteActivity extends WhBaseActivity {
	
	DatePicker dp;
	Button submitButton;
	/**
	 * Both flags start false and only ever become true; together they gate the submit button in
	 * updateSubmitButton.
	 */
	boolean isGenderDefined = false;
	boolean wasDateChanged = false;
	ImageView genderBoyButton, genderGirlButton;
	Context context;
	String date;
	int gender;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_vote);
        
        setDatePicker();
        setGenderButtons();
        setSubmitButton();
        context = this;
    }

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK from a screen started from here closes this screen too.
		if (resultCode != Activity.RESULT_OK) {
			finish();
		}
	}

	private void setSubmitButton() {
		submitButton = (Button) findViewById(R.id.tv_button_submit);
		submitButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event){
				// Paints the pressed colour on any touch event; returning false leaves the event
				// unconsumed, so the button's normal click handling still runs.
				view.setBackgroundColor(Color.parseColor("#028bc4"));
				return false;
			}
		});
	}

	private void setGenderButtons() {
		genderBoyButton = (ImageView) findViewById(R.id.iv_gender_boy);
		genderGirlButton = (ImageView) findViewById(R.id.iv_gender_girl);
		
		OnClickListener genderButtonsOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isGenderDefined) {
					isGenderDefined = true;
				}
				
				// Both images share this one listener, so the clicked view's id decides: a girl
				// click shows the girl chosen and the boy off, and any other click does the
				// reverse; the selected state set here is what onSubmitDetails later reads.
				boolean chooseGirl = view.getId() == genderGirlButton.getId();
				int resGirl = chooseGirl ? 
						R.drawable.gender_avatars_girl_chosen : R.drawable.gender_avatar_girl_off;
				int resBoy = chooseGirl ? 
						R.drawable.gender_avatar_boy_off : R.drawable.gender_avatars_boy_chosen;				
				genderBoyButton.setImageResource(resBoy);
				genderGirlButton.setImageResource(resGirl);
				genderBoyButton.setSelected(!chooseGirl);
				genderGirlButton.setSelected(chooseGirl);
				
				updateSubmitButton();
			}
		};
		
		genderBoyButton.setOnClickListener(genderButtonsOnClickListener);
		genderGirlButton.setOnClickListener(genderButtonsOnClickListener);
	}
	
	/**
	 * Holds the newest allowed birth date, twelve years before the screen was created; the
	 * pre-Honeycomb listener compares picks against it.
	 */
	private Calendar calendar;

	@SuppressLint("NewApi")
	private void setDatePicker() {
		
		dp = (DatePicker) findViewById(R.id.datePicker);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setCalendarViewShown is looked up by reflection and any failure is ignored, so where
			// the call is unavailable the picker just keeps its calendar view.
			try {
				Method m = dp.getClass().getMethod("setCalendarViewShown", boolean.class);
				m.invoke(dp, false);
			} catch (Exception e) {
			}
		}
		
		final int minYear; final int minMonth; final int minDay;
		calendar = Calendar.getInstance();
		// Example: on day D of month M in year Y this yields day D of month M in year Y-12, which
		// becomes both the initial selection and the newest allowed date.
		calendar.add(Calendar.YEAR, -12);
		minYear = calendar.get(Calendar.YEAR);
		minMonth = calendar.get(Calendar.MONTH);
		minDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, the picker enforces the limit itself, so this listener only
			// records the change.
			dp.setMaxDate(calendar.getTimeInMillis());
			dp.init(minYear, minMonth, minDay, new OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker  picker,int year, int monthOfYear,int dayOfMonth){
	            	wasDateChanged = true;
	            	updateSubmitButton();
	            }
	        });
		} else {
			dp.init(minYear, minMonth, minDay, new OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker  picker,int year, int monthOfYear,int dayOfMonth){
					
					Calendar calToday = Calendar.getInstance();
					calToday.set(year, monthOfYear, dayOfMonth);
					
					// Older pickers have no setMaxDate, so a pick later than the limit is undone
					// by re-initialising the picker at the limit with this same listener.
					if (calendar.before(calToday)) {
						picker.init(minYear, minMonth, minDay, this);
					}
					
	            	wasDateChanged = true;
	            	updateSubmitButton();
	            }
	        });
		}
	}

	protected void updateSubmitButton() {
		// Enabled only once a gender image was clicked and the date was changed at least once; the
		// colour is set only when enabling, so a disabled button keeps whatever background it
		// already has.
		boolean enableButton = (isGenderDefined && wasDateChanged);
		submitButton.setEnabled(enableButton);
		submitButton.setClickable(enableButton);
		
		if (enableButton)
		{
			submitButton.setBackgroundColor(Color.parseColor("#25aae1"));
		}
	}
   
   public void onSubmitDetails(View view){
	   Date date = getDateFromDatePicket(dp); // from Datepicker
	   // Month and day are two zero-padded digits and the year four; this one string goes to both
	   // the preferences and the event.
	   String dateAsString = new SimpleDateFormat("MM/dd/yyyy").format(date);
	   // Any state other than the boy image being selected, including no selection at all, maps to
	   // the female ordinal.
	   int gender =
    		   genderBoyButton.isSelected() ? 
    		   Constant.UserGender.Male.ordinal() : Constant.UserGender.Female.ordinal();

	   SharedPreferences prefs = context.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
	   prefs.edit().putString("com.cydeto.user.BirthDay", dateAsString).commit();
	   prefs.edit().putInt("com.cydeto.user.Gender", gender).commit();

	   EventBus.getDefault().post(new UpdateUserDetailsEvent(dateAsString, gender)); 
	   
	   setResult(Activity.RESULT_OK);
	   finish();
   }
   
   /**
    * The picker's month is zero-based like Calendar's, so it passes straight through; the time of
    * day stays at the current time because only the date fields are set.
    */
   public static Date getDateFromDatePicket(DatePicker datePicker){
       int day = datePicker.getDayOfMonth();
       int month = datePicker.getMonth();
       int year =  datePicker.getYear();
       Calendar calendar = Calendar.getInstance();
       calendar.set(year, month, day);
       return calendar.getTime();
   }
   
   public void onCloseScreen(View view) {
	   // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
	   finish();
   }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pre_vote, menu);
        return true;
    }
}
