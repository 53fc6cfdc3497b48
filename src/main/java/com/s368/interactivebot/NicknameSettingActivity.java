/*
 * Edits the user's nickname and honorific, stored in default SharedPreferences under "nick_name"
 * and "honorific". onCreate copies the stored values into the two fields, using empty text when a
 * value is unset. onPause writes the trimmed field text back, so leaving the screen by any route
 * saves it.
 */
package com.s368.interactivebot;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;

/** ニックネーム設定画面 */
public class NicknameSettingActivity extends AdViewActivity {

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nickname_setting);

		/* アクションバーにホームボタンを表示 (API Level 11 以上が必要) */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		/* ニックネーム設定を取得 */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		((EditText) findViewById(R.id.edit_nickname)).setText(settings.getString("nick_name", ""));
		((EditText) findViewById(R.id.edit_honorific)).setText(settings.getString("honorific", ""));
	}

	@Override
	public void onPause() {
		super.onPause();

		/* 画面を離れる時にニックネームと敬称を保存する(会話画面が戻りで読み込む) */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		// Because of the trim, input of only spaces is stored as an empty string.
		editor.putString("nick_name", ((EditText) findViewById(R.id.edit_nickname)).getText().toString().trim());
		editor.putString("honorific", ((EditText) findViewById(R.id.edit_honorific)).getText().toString().trim());
		// commit() writes synchronously, so the values can be read as soon as onPause returns.
		editor.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		/* ActionBarのホームボタン */
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
}
