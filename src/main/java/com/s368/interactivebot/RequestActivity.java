/*
 * Collects a request typed by the user and hands it to an email app. The send button trims the
 * text and refuses empty input with a short toast. Otherwise it starts an ACTION_SENDTO intent to
 * the fixed mailto address, with the app name as subject and the text as body. The up arrow closes
 * the screen.
 */
package com.s368.interactivebot;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/** 会話要望画面 */
public class RequestActivity extends AdViewActivity {

	/** 要望の送付先 */
	private static final String REQUEST_ADDRESS = "mailto:request@bot-home.example";

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request);

		/* アクションバーにホームボタンを表示 (API Level 11 以上が必要) */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		/* 送信ボタンで要望をメールアプリへ渡す */
		findViewById(R.id.button_request).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EditText edit = (EditText) findViewById(R.id.edit_request);
				// Trimming first means input of only spaces or newlines counts as empty.
				String request = edit.getText().toString().trim();

				/* 未入力の場合は送らない */
				if (TextUtils.isEmpty(request)) {
					Toast.makeText(getApplicationContext(), R.string.message_request_empty, Toast.LENGTH_SHORT).show();
					return;
				}

				// The address travels in the URI itself, so only the subject and body go in
				// extras.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(REQUEST_ADDRESS));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, request);
				startActivity(intent);
			}
		});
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
