/*
 * Settings screen for the bot's voice output that loads the speech on/off flag, rate and pitch
 * from the default shared preferences into a check box and two seek bars, then writes them back:
 * the flag on every check change, rate and pitch only when the save button is pressed. At startup
 * a TextToSpeech engine is created behind a cancelable spinner dialog. The engine's init callback
 * closes that dialog and applies Japanese with the current rate and pitch; if anything fails, it
 * shuts the engine down and shows a toast. The test button reuses the engine or, if it is gone,
 * rebuilds it and speaks once init completes. The engine and dialog live in static fields and are
 * released in onDestroy.
 */
package com.s368.interactivebot;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Locale;

/**
 * ボットの音声出力設定の変更をする画面のアクティビティ.
 */
public class SpeechSettingActivity extends AdViewActivity {

	/** スピーチの実行有無. */
	private boolean mSpeechEnabled = true;

	/** 音声の読上げ速度. */
	private int mSpeechRate = 15;
	/** 音声の読上げ音程. */
	private int mSpeechPitch = 10;

	/** 読上げ速度変更用のSeekBar. */
	private SeekBar mSeekbarSpeechRate;
	/** 読上げ音程変更用のSeekBar. */
	private SeekBar mSeekbarSpeechPitch;

	/** TTSクラス. */
	private static TextToSpeech mTts;
	/** 待機画面 ダイアログ. */
	private static ProgressDialog mWaitDialog = null;

	/**
	 * アクティビティ初期化.
	 */
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_speech_setting);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// プリファレンスの値取得
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// 保存されていた設定値を読み込み
		mSpeechEnabled = sp.getBoolean("speech_enabled", false);
		// Rate and pitch are stored in tenths and divided by 10 when handed to the engine, so the
		// default 15 means a rate of 1.5 and 10 means a pitch of 1.0.
		mSpeechRate = sp.getInt("speech_rate", 15);
		mSpeechPitch = sp.getInt("speech_pitch", 10);

		// 読上速度調整用シークバーの設定
		mSeekbarSpeechRate = (SeekBar) findViewById(R.id.seekbar_rate);
		mSeekbarSpeechRate.setMax(39);
		// The bar runs 0..39, so progress is the stored value minus one (15 shows as 14) and
		// reading it back adds one, giving rates 1..40, i.e. 0.1 to 4.0.
		mSeekbarSpeechRate.setProgress(mSpeechRate - 1);
		mSeekbarSpeechRate.setEnabled(mSpeechEnabled);

		// 音声の音程調整用シークバーの設定
		mSeekbarSpeechPitch = (SeekBar) findViewById(R.id.seekbar_pitch);
		mSeekbarSpeechPitch.setMax(19);
		// Same offset for pitch: progress 0..19 maps to 1..20, i.e. 0.1 to 2.0.
		mSeekbarSpeechPitch.setProgress(mSpeechPitch - 1);
		mSeekbarSpeechPitch.setEnabled(mSpeechEnabled);

		// チェックボックスを設定
		CheckBox check = (CheckBox) findViewById(R.id.check_enabled);
		check.setChecked(mSpeechEnabled);
		// チェックの変更イベントを実装
		check
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only the flag is committed here; slider changes stay unsaved until the
						// save button is pressed.
						mSpeechEnabled = isChecked;

						// シークバーの有効無効設定
						mSeekbarSpeechRate.setEnabled(mSpeechEnabled);
						mSeekbarSpeechPitch.setEnabled(mSpeechEnabled);

						Button buttonTest = (Button) findViewById(R.id.button_test);
						buttonTest.setEnabled(mSpeechEnabled);
						Button buttonSetting = (Button) findViewById(R.id.button_setting);
						buttonSetting.setEnabled(mSpeechEnabled);

						// プリファレンスの値更新
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("speech_enabled", mSpeechEnabled);

						editor.commit();
					}
				});

		// テストボタンを設定
		Button buttonTest = (Button) findViewById(R.id.button_test);
		if (buttonTest != null) {
			buttonTest.setEnabled(mSpeechEnabled);
			buttonTest.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// シークバーから取得
					mSpeechRate = mSeekbarSpeechRate.getProgress() + 1;
					mSpeechPitch = mSeekbarSpeechPitch.getProgress() + 1;

					// A null engine means it was never built or was released after a failed init;
					// rebuilding with true makes it speak once init succeeds, while QUEUE_FLUSH
					// drops any speech still queued.
					if (mTts == null) {
						// 音声クラスが無い場合は初期化からとコール
						startTextToSpeech(true);
					} else {
						// 読上速度設定
						mTts.setSpeechRate(mSpeechRate / 10f);
						// 音程設定
						mTts.setPitch(mSpeechPitch / 10f);
						// 読上実行
						mTts.speak(getString(R.string.speech_test),
								TextToSpeech.QUEUE_FLUSH, null);
					}
				}
			});
		}

		// 設定を設定
		Button buttonSetting = (Button) findViewById(R.id.button_setting);
		if (buttonSetting != null) {
			buttonSetting.setEnabled(mSpeechEnabled);
			buttonSetting.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// シークバーから取得
					mSpeechRate = mSeekbarSpeechRate.getProgress() + 1;
					mSpeechPitch = mSeekbarSpeechPitch.getProgress() + 1;

					// プリファレンス値更新
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("speech_rate", mSpeechRate);
					editor.putInt("speech_pitch", mSpeechPitch);
					editor.commit();

					Toast.makeText(getApplicationContext(),
							R.string.message_setting_complete,
							Toast.LENGTH_LONG).show();
				}
			});
		}

		// TTS初期設定呼び出し
		setWait(getString(R.string.loading));
		// The dialog is shown first so the init callback can dismiss it; cancelling it with the
		// back key finishes the activity.
		startTextToSpeech(false);
	}

	/**
	 * アクティビティ終了.
	 */
	public void onDestroy() {
		super.onDestroy();

		// 表示中の待機画面を閉じる(次の画面で改めて表示できるように)
		if (mWaitDialog != null) {
			try {
				mWaitDialog.dismiss();
			} catch (Exception ex) {
			} finally {
				mWaitDialog = null;
			}
		}

		stopTextToSpeech();
	}

	/**
	 * メニュー選択イベント.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar up arrow closes the screen; every item is reported as handled.
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * テキストトゥースピーチ初期化呼び出し.
	 * 
	 * @param speech TTS初期化処理が終った後に(true 音声実行する/false 実行しない)
	 */
	private void startTextToSpeech(final boolean speech) {
		// テキストトゥースピーチの設定
		mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			// Success needs status SUCCESS and Japanese at least LANG_AVAILABLE; every other path,
			// including any exception, falls through to shutdown and the failure toast.
			public void onInit(int status) {
				try {
					if (mWaitDialog != null) {
						try {
							// 待機画面を閉じる
							mWaitDialog.dismiss();
						} finally {
							mWaitDialog = null;
						}
					}

					if (status == TextToSpeech.SUCCESS) {
						// 言語選択
						Locale locale = Locale.JAPANESE;
						// 日本語が設定されているかチェック
						if (mTts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
							// 言語を設定
							mTts.setLanguage(locale);
							// 読上速度設定
							mTts.setSpeechRate(mSpeechRate / 10f);
							// 音程設定
							mTts.setPitch(mSpeechPitch / 10f);
							// 読上実行
							if (speech)
								mTts.speak(getString(R.string.speech_test),
										TextToSpeech.QUEUE_FLUSH, null);
							// Returning here is what skips the release and failure toast below.
							return;
						}
					}
				} catch (Exception e) {
				}

				stopTextToSpeech();

				// 失敗時の処理
				Toast.makeText(getApplicationContext(),
						R.string.message_fail_speech, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * テキストトゥースピーチ解放.
	 */
	private void stopTextToSpeech() {
		if (mTts != null) {
			try {
				// The field is cleared even if shutdown throws, so the next test press builds a
				// fresh engine.
				mTts.shutdown();
			} finally {
				mTts = null;
			}
		}
	}

	/**
	 * 待機画面を起動.
	 * 
	 * @param message 表示要求を行う文字列 
	 */
	private void setWait(String message) {
		// Only one dialog exists at a time; a call while one is showing changes nothing, including
		// its message.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(SpeechSettingActivity.this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitDialog.setCancelable(true);
			// The back key can cancel the dialog but outside taps cannot; cancelling finishes the
			// activity.
			mWaitDialog.setCanceledOnTouchOutside(false);
			mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					try {
						// 待機画面を閉じる
						mWaitDialog.dismiss();
					} catch (Exception ex) {
					} finally {
						mWaitDialog = null;
					}

					// アクティビティを終了する
					finish();
				}
			});

			mWaitDialog.show();
		}
	}
}
