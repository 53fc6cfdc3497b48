/*
 * Shows the app information screen. onCreate loads the layout, turns on the action bar's up arrow
 * where the platform has one, and fills the version label from this package's versionName.
 * onOptionsItemSelected closes the screen on that arrow.
 */
package com.s368.interactivebot;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/** アプリ情報画面 */
public class AppInfomationActivity extends AdViewActivity {

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_infomation);

		/* アクションバーにホームボタンを表示 (API Level 11 以上が必要) */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		/* バージョン情報を表示 */
		try {
			// The lookup uses this app's own package name. If it fails, the stack trace is printed
			// and the label keeps its layout text.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView version = (TextView) findViewById(R.id.text_version);
			version.setText(getString(R.string.label_version, versionName));
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		/* ActionBarのホームボタン */
		case android.R.id.home:
			finish();
			break;
		}
		// true is returned for every item, including items that are not handled.
		return true;
	}
}
