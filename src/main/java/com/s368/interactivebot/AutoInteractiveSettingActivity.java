/*
 * Shows the automatic conversation settings and saves each change immediately to the default
 * shared preferences. It stores two booleans, "idle_interactive_enabled" and
 * "time_interactive_enabled", and "idle_interactive_interval" in milliseconds. onCreate loads the
 * stored values into two checkboxes and a spinner, then attaches listeners that update the fields
 * and commit. The idle checkbox also enables or disables the interval spinner, both on load and on
 * change.
 */
package com.s368.interactivebot;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

/** 自動会話設定画面 */
public class AutoInteractiveSettingActivity extends AdViewActivity {
	
	/** アイドル会話フラグ */
	private boolean mIdleInteractiveEnabled = true;
	
	/** 時間会話フラグ */
	private boolean mTimeInteractiveEnabled = true;
	
	/** アイドル時間 */
	private int mIdleInteractiveInterval;
	
	@SuppressLint("InlinedApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_interactive_setting);
		
		/* アクションバーにホームボタンを表示 (API Level 11 以上が必要) */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		/* 自動会話設定を取得 */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mIdleInteractiveEnabled = settings.getBoolean("idle_interactive_enabled", true);
		mTimeInteractiveEnabled = settings.getBoolean("time_interactive_enabled", true);
		// Stored in milliseconds; the default 180000 is three minutes, which the switch below
		// shows as item 2.
		mIdleInteractiveInterval = settings.getInt("idle_interactive_interval", 180000);
		
		/* アイドル時自動会話有効チェックボックスの内容を変更 */
		CheckBox checkIdle = (CheckBox) findViewById(R.id.check_idle_interactive_enabled);
		// Set before the listener is attached, so loading the value does not write it back.
		checkIdle.setChecked(mIdleInteractiveEnabled);
		checkIdle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 
				/* アイドル会話フラグの値を更新する */
				mIdleInteractiveEnabled = isChecked;
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				
				/* アイドル時自動会話有効の値を保存する */
				editor.putBoolean("idle_interactive_enabled", mIdleInteractiveEnabled);
				editor.commit();
				
				Spinner spinner = (Spinner) findViewById(R.id.spinner_idle_interactive);
				// Greys out the interval spinner while idle conversation is off, without changing
				// the stored interval.
				spinner.setEnabled(mIdleInteractiveEnabled);
			}
				
		});
		
		/* 時間会話有効チェックボックスの内容を変更 */
		CheckBox checkTime = (CheckBox) findViewById(R.id.check_time_interactive_enabled);
		checkTime.setChecked(mTimeInteractiveEnabled);
		checkTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 
				/* 時間会話フラグの値を更新する */
				mTimeInteractiveEnabled = isChecked;
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				
				/* 時間会話有効の値を保存する */
				editor.putBoolean("time_interactive_enabled", mTimeInteractiveEnabled);
				editor.commit();
		   }			
		});
		
		/* アイドル時自動会話の内容を変更 */
		Spinner spinner = (Spinner) findViewById(R.id.spinner_idle_interactive);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.pref_idle_interactive_item, 
				android.R.layout.simple_spinner_item);
		
		/* スピナーのadapterに今の値をセット */
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Mirrors the checkbox state on load, matching what the checkbox listener does on change.
		spinner.setEnabled(mIdleInteractiveEnabled);
		
		// Maps whole minutes 1 to 8 onto items 0 to 7; any other stored value leaves the spinner
		// on its first item. These cases must stay in step with the formula in the listener below.
		switch (mIdleInteractiveInterval) {
		case 1 * 1000 * 60:
			spinner.setSelection(0);
			break;
		case 2 * 1000 * 60:
			spinner.setSelection(1);
			break;
		case 3 * 1000 * 60:
			spinner.setSelection(2);
			break;
		case 4 * 1000 * 60:
			spinner.setSelection(3);
			break;
		case 5 * 1000 * 60:
			spinner.setSelection(4);
			break;
		case 6 * 1000 * 60:
			spinner.setSelection(5);
			break;
		case 7 * 1000 * 60:
			spinner.setSelection(6);
			break;
		case 8 * 1000 * 60:
			spinner.setSelection(7);
			break;
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				
				/* アイドル時自動会話の時間を更新する */
				mIdleInteractiveInterval = 1 * 1000 * 60 * (position + 1);
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				
				/* アイドル時自動会話時間の値を保存する */
				editor.putInt("idle_interactive_interval", mIdleInteractiveInterval);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Reports every item as handled; the home button finishes this screen.
		switch (item.getItemId()) {
		/* ActionBarのホームボタン */
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
}
