/*
 * Runs a chat screen where a character answers typed messages, speaks the answers through
 * TextToSpeech and changes its picture to suit each reply. At start, InitTask fills the shared
 * static reply tables from a downloaded JSON file or from the local cache file interactivebot.dat,
 * and DelayShowStartMessage then posts a greeting. Each send locks the view and runs StartTalkAPI,
 * which tries phrase rules, Wikipedia, news and weather lookups, the local question table and
 * finally a remote small-talk service; its onPostExecute shows, speaks and records the reply. Two
 * Handler messages make the character speak unprompted: one after a spell with no user activity,
 * one that polls the clock for the top of each hour. Both are removed while the screen is paused
 * or a request runs, and re-armed afterwards. The recorded exchanges can be sent to a remote
 * script for a personality analysis, which is shown in a dialog.
 */
package com.s368.interactivebot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Implements Handler.Callback so that mHandler, built with this as its callback in onCreate on the
 * main thread, delivers both timer messages to handleMessage there.
 */
public class MainActivity extends AdViewActivity implements Handler.Callback
{
	private static final int REQUEST_SPEECH_SETTING = 1;				// 発声設定
	private static final int REQUEST_AUTO_INTERACTIVE_SETTING = 2;		// 自動会話設定
	private static final int REQUEST_AREA_SETTING = 3;					// 地域設定
	private static final int REQUEST_NICKNAME_SETTING = 4;				// ニックネーム設定
	
	private static final int MSG_ID_IDLE_INTERACTIVE = 0x01;			// 無会話自動応答用メッセージ
	private static final int MSG_ID_TIME_INTERACTIVE = 0x02;			// 時報応答用メッセージ

	/**
	 * Static, so the AsyncTasks that outlive one screen share it. onCreate clears it and onDestroy
	 * sets it. Each onPostExecute and each network read loop checks it, so no view is touched and
	 * no more data is read once the screen is gone.
	 */
	private static boolean mIsFinish = false;							// 画面戻りによる終了判定
	/**
	 * Keys are regular expressions matched with find against the converted user input; values are
	 * comma-separated reply choices. LinkedHashMap keeps the JSON order, which decides which rule
	 * wins when several match.
	 */
	private static LinkedHashMap<String, String> mQuestionMap;			// 問い返し自動応答マップ
	/**
	 * Keyed by regular expressions matched against the reply from the remote small-talk service; a
	 * match swaps that whole reply for one of the comma-separated values.
	 */
	private static LinkedHashMap<String, String> mAnswerMap;			// 回答自動応答マップ
	private static LinkedHashMap<String, String> mSpeechMap;			// 発音フォーマットマップ
	/**
	 * Values are 1-based positions in mCharaImages, either one number or a comma-separated list to
	 * pick from at random; setCharaImage subtracts one.
	 */
	private static LinkedHashMap<String, String> mCharaMap;				// キャラクター選択マップ
	/**
	 * When this is empty, handleMessage neither posts an idle line nor re-arms the idle timer, so
	 * nothing happens until the user's next activity arms it again.
	 */
	private static ArrayList<String> mIdleList;							// 無会話応答リスト
	/**
	 * Keys are matched against the clock text in HH:mm form, so a key can single out particular
	 * hours; only the first matching entry in insertion order is used.
	 */
	private static LinkedHashMap<String, String> mTimeMap;				// 時報応答マップ
	/**
	 * Greeting lines; DelayShowStartMessage falls back to txt_first_message when this is empty.
	 */
	private static ArrayList<String> mBoot;								// ブートメッセージリスト
	/**
	 * Passed with the raw text to Uti.convertQuery before any matching, and again when recording
	 * the exchange and when choosing a picture, so all three see the same converted text.
	 */
	private static LinkedHashMap<String, String> mFormatMap;			// 会話フォーマットマップ
	/**
	 * Static and replaced by each startTextToSpeech call; stopTextToSpeech sets it back to null,
	 * which speak and onActivityResult test for.
	 */
	private static TextToSpeech mTts;									// 発声コントロール
	/**
	 * Non-null only while the personality analysis wait dialog is up; a cancel sets it to null,
	 * which tells StartPersonalityAnalysisAPI to drop its result.
	 */
	private static ProgressDialog mWaitDialog = null;					// 処理待ちダイアログ

	private Handler mHandler;											// ハンドラ
	private LinearLayout mBaseLayout;									// ベースレイアウト
	private static ScrollView sScrollView;								// スクロールビュー
	private static ImageButton sSendBtn;								// 送信ボタン
	/**
	 * sScrollView and sSendBtn are assigned by initView, this one by onCreate. onDestroy nulls
	 * only this one, which is why every callback tests it for null before posting a message.
	 */
	private static ListItemManager sListItemManager;					// メッセージリスト要素操作マネージャー

	/**
	 * Set by onPause and cleared by onResume; the tasks' onPostExecute skip timer registration
	 * while it is set, because onResume re-registers both timers.
	 */
	private boolean mIsPaused = false;									// 一時停止中判定
	private boolean mSpeechEnabled = true;								// 発声許可
	/**
	 * Stored in tenths: the default 15 becomes a TextToSpeech rate of 1.5, and the pitch default
	 * 10 becomes 1.0.
	 */
	private int mSpeechRate = 15;										// 発声レベル(話す速度)
	private int mSpeechPitch = 10;										// 発声レベル(トーン)
	private boolean mIdleInteractiveEnabled = true;						// 無会話応答許可
	private boolean mTimeInteractiveEnabled = true;						// 時報応答許可
	/**
	 * Delay in milliseconds before the idle message; the default 180000 is three minutes.
	 */
	private int mIdleInteractiveInterval;								// 無会話応答間隔
	/**
	 * Last HH:mm for which an hourly message was handled, so the 300 ms polling acts once per hour
	 * mark instead of on every tick in that minute.
	 */
	private String mInteractivedTime = "";								// 応答済み時刻
	private String mAreaCode = "";										// 地域コード
	private String mAreaName = "";										// 地域名
	private String mNickname = "";										// ニックネーム
	private String mHonorific = "";										// 敬称
	
	/**
	 * One entry per completed exchange, as converted input and reply; cleared by the restart
	 * button and joined into the text sent for personality analysis.
	 */
	private ArrayList<InteractiveData> mInteractiveList = new ArrayList<>();	// 会話内容記録用
	
	/**
	 * Runs on the main thread for both timer messages. mHandler is a plain Handler, so returning
	 * false leads only to its empty default handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		// メッセージ受信
		switch(msg.what)
	    {
			case MSG_ID_IDLE_INTERACTIVE:
			{
				// An empty idle list makes this message a no-op that also leaves the timer
				// unarmed.
				if(mIdleList.size() > 0)
				{
					// 文章表示
					Random rnd = new Random();
					String result = mIdleList.get(rnd.nextInt(mIdleList.size()));
					if(sListItemManager != null)
					{
						result = applyNickname(result);
						sListItemManager.setInterpretationResultParam(result, false);

						speak(result);
						setCharaImage(result);
						scrollToBottom();
					}
					// Re-arming after posting makes idle lines repeat every interval until the
					// user does something.
					setIdleInteractive();	// 無会話応答タイマー再登録
				}
				break;
			}
			case MSG_ID_TIME_INTERACTIVE:
			{
				// 応答済み時間は対象外
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");
				Date date = new Date(System.currentTimeMillis());
				String nowtime = df.format(date);
				// Worked case: at 14:00 the first tick stores 14:00 and posts; later ticks in that
				// minute see the same text and skip; at 14:01 the suffix test fails again.
				if(nowtime.endsWith(":00") && !mInteractivedTime.equals(nowtime))
				{
					mInteractivedTime = nowtime;
					Random rnd = new Random();
					// Entries are tried in insertion order and the loop breaks at the first key
					// whose regex finds a match in the HH:mm text. With no match nothing is shown,
					// but the minute still counts as handled.
					Iterator<Map.Entry<String, String>> iterator = mTimeMap.entrySet().iterator();
					while(iterator.hasNext())
					{
						// マッチング
						Map.Entry<String, String> entry = iterator.next();
						Pattern p = Pattern.compile(entry.getKey());
						Matcher m = p.matcher(nowtime);
						if(m.find())
						{
							String result = entry.getValue();
							// A value without commas splits into itself and is used whole; a value
							// such as a,b,c gives each part a one-in-three chance.
							String[] assignments = result.split(",");
							if(assignments.length > 0)
							{
								// ランダムに応答
								int index = rnd.nextInt(assignments.length);
								result = assignments[index];
							}

							// ニックネーム対応
							result = applyNickname(result);
							
							// 時刻を先頭に付けて表示
							result = nowtime + "<br>" + result;
							if(sListItemManager != null)
							{
								sListItemManager.setInterpretationResultParam(result, false);
								speak(result);
								setCharaImage(result);
								scrollToBottom();
							}
							// An hourly line counts as activity, so the idle countdown restarts
							// from here.
							setIdleInteractive();	// 無会話応答タイマー再登録
							break;
						}
					}
				}
				
				// Re-armed on every tick, matched or not, which keeps the clock polled about every
				// 300 ms while the screen is active.
				setTimeInteractive();	// 時間応答タイマー再登録
				break;
			}
		}
		return false;
	}

	/**
	 * Order matters here. Preferences are read before initView, the list manager needs mBaseLayout
	 * from initView, and the view is locked before InitTask starts, so nothing can be sent until
	 * the reply tables are loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);

		// ボリュームコントロールの変更(音声認識と操作)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		// ビルドバージョン8未満は接続維持を切っておく
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            // Applies only below API level 8, where HTTP keep-alive is switched off for the whole
            // process through the system property.
            System.setProperty("http.keepAlive", "false");
        }
        
        // プリファレンス取得
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mIdleInteractiveEnabled = prefs.getBoolean("idle_interactive_enabled", true);
		mTimeInteractiveEnabled = prefs.getBoolean("time_interactive_enabled", true);
		mIdleInteractiveInterval = prefs.getInt("idle_interactive_interval", 180000);
        mNickname = prefs.getString("nick_name", "");
        mHonorific = prefs.getString("honorific", "");
        mAreaCode = prefs.getString("area_code", "");
        mAreaName = prefs.getString("area_name", "");

        // アプリバージョン情報でプリファレンス初期化
		try
		{
			int versionCode = prefs.getInt("version_code", 0);
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			// A changed app version code sets last_modify to 0, which makes InitTask ignore the
			// cache file and download the reply tables again on this launch.
			if(packageInfo.versionCode != versionCode)
			{
				SharedPreferences.Editor editor = prefs.edit();
		        editor.putLong("last_modify", 0);
				editor.putInt("version_code", packageInfo.versionCode);
		        editor.commit();
			}
	    }
		catch(Exception ex)
		{
			// If the package lookup fails, the error is only logged and the stored timestamp stays
			// as it was.
			ex.printStackTrace();
		}
        
		// 画面終了フラグ有効化
		mIsFinish = false; 

		// ハンドラ生成
		mHandler = new Handler(this);

		// ビュー関連の要素を取得
		initView();

		// メッセージリスト制御するマネージャーを生成
		sListItemManager = new ListItemManager(this, mBaseLayout);
		
		// ビューロック
		setLockView(true);
		
		// 初期化処理起動
		new InitTask().execute();
	}

	/**
	 * Timers are re-armed here only when the base layout already holds child views; otherwise
	 * InitTask's onPostExecute arms them after loading. onPause removed them, so without this no
	 * automatic message would follow a return.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		mIsPaused = false;
        if(mBaseLayout.getChildCount() != 0)
        {
    		// 会話内容を残して復帰したときは、各自動応答タイマーをもう一度登録する
        	setIdleInteractive();	// 無会話応答タイマー
        	setTimeInteractive();	// 時間応答タイマー
			EditText edt = (EditText)findViewById(R.id.text_input);
			edt.requestFocus();
		}
	}
	
	/**
	 * Removing both messages stops any pending idle or hourly line from firing while the screen is
	 * hidden. StartTalkAPI and the analysis task read mIsPaused so that they leave the timers off
	 * too.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		mIsPaused = true;
		
		// 非アクティブのうちは自動応答タイマーを止めておく
		mHandler.removeMessages(MSG_ID_IDLE_INTERACTIVE);
		mHandler.removeMessages(MSG_ID_TIME_INTERACTIVE);
	}

	/**
	 * Setting mIsFinish makes pending tasks skip their view work and end their read loops.
	 * Clearing sListItemManager keeps late callbacks from posting to the old list, and the speech
	 * engine is shut down.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mIsFinish = true;
		sListItemManager = null;
		stopTextToSpeech();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// メニューの生成
		getMenuInflater().inflate(R.menu.menu_conversation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_appinfo:
			{
				// アプリ情報画面起動
				Intent intent = new Intent(this, AppInfomationActivity.class);
				startActivity(intent);
				return true;
			}
			// Screens opened for a result are read back in onActivityResult by their request
			// codes, and each one reloads its own preferences; the info and request screens need
			// no reload.
			case R.id.menu_speeach_setting:
			{
				// 音声設定画面起動
				Intent intent = new Intent(this, SpeechSettingActivity.class);
				startActivityForResult(intent, REQUEST_SPEECH_SETTING);
				return true;
			}
			case R.id.menu_auto_interactive_setting:
			{
				// 自動会話設定画面起動
				Intent intent = new Intent(this, AutoInteractiveSettingActivity.class);
				startActivityForResult(intent, REQUEST_AUTO_INTERACTIVE_SETTING);
				return true;
			}
			case R.id.menu_nickname_setting:
			{
				// ニックネーム設定画面起動
				Intent intent = new Intent(this, NicknameSettingActivity.class);
				startActivityForResult(intent, REQUEST_NICKNAME_SETTING);
				return true;
			}
			case R.id.menu_area_setting:
			{
				// 地域設定画面起動
				Intent intent = new Intent(this, AreaSettingActivity.class);
				startActivityForResult(intent, REQUEST_AREA_SETTING);
				return true;
			}
			case R.id.menu_interactive_request:
			{
				// 会話要望画面起動
				Intent intent = new Intent(this, RequestActivity.class);
				startActivity(intent);
				return true;
			}
			case R.id.menu_personality_analysis:
			{
				// パーソナリティ分析開始
				setWait(getString(R.string.loading));
				// The spinner from setWait is closed by the task's onPostExecute, or earlier by
				// the user cancelling it, in which case the result is dropped.
				new StartPersonalityAnalysisAPI().execute();
				break;
			}
			case R.id.menu_privacy_policy:
			{
				// プライバシーポリシ表示
				Uri uri = Uri.parse("https://bot-home.example/privacy.html");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			}
		}
		return false;
	}
	
	/**
	 * resultCode is not checked, so preferences are reloaded whether the settings screen was
	 * confirmed or left with back. It runs before onResume, which then re-arms the timers with any
	 * new idle values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case REQUEST_SPEECH_SETTING:
			{
				// 音声設定(戻り)
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				mSpeechEnabled = prefs.getBoolean("speech_enabled", false);
				// Turning speech off only clears mSpeechEnabled, which speak checks, and the
				// engine keeps running. Turning it on starts an engine if none exists, or else
				// applies the new rate and pitch in tenths.
				if(mSpeechEnabled)
				{
					// レベル設定を反映
			        mSpeechRate = prefs.getInt("speech_rate", 15);
			        mSpeechPitch = prefs.getInt("speech_pitch", 10);
					if(mTts == null)
					{
						startTextToSpeech(false);
					}
					else
					{
				        mTts.setSpeechRate((float)mSpeechRate / 10);
				        mTts.setPitch((float)mSpeechPitch / 10);
					}
				}
				break;
			}
			case REQUEST_AUTO_INTERACTIVE_SETTING:
			{
				// 自動会話設定(戻り)
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				mIdleInteractiveEnabled = prefs.getBoolean("idle_interactive_enabled", true);
				mTimeInteractiveEnabled = prefs.getBoolean("time_interactive_enabled", true);
				// The new interval and switches take effect when setIdleInteractive and
				// setTimeInteractive next run, which onResume does on return when messages are on
				// screen.
				mIdleInteractiveInterval = prefs.getInt("idle_interactive_interval", 180000);
				break;
			}
			case REQUEST_AREA_SETTING:
			{
				// 地域設定(戻り)
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				mAreaCode = prefs.getString("area_code", "");
				mAreaName = prefs.getString("area_name", "");
				break;
			}
			case REQUEST_NICKNAME_SETTING:
			{
				// ニックネーム設定(戻り)
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				mNickname = prefs.getString("nick_name", "");
				mHonorific = prefs.getString("honorific", "");
				
				// ニックネームが未設定の場合は再度設定画面を開く
				if(TextUtils.isEmpty(mNickname))
				{
					// An empty nickname reopens the nickname screen every time it returns, so it
					// keeps coming back until a nickname is saved.
					Toast.makeText(this, R.string.hint_nickname, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(this, NicknameSettingActivity.class);
					startActivityForResult(intent, REQUEST_NICKNAME_SETTING);
				}
				break;
			}
		}
	}

	/**
	 * Every control is wired to setIdleInteractive so that scrolling, typing or tapping the
	 * picture restarts the idle countdown. The touch listener returns false so the scroll view's
	 * own touch handling still runs.
	 */
	private void initView()
	{
		mBaseLayout = (LinearLayout)findViewById(R.id.conersation_base);
		sScrollView = (ScrollView)findViewById(R.id.scrollView);
		sScrollView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				setIdleInteractive();
				return false;
			}
		});
		
		sSendBtn = (ImageButton)findViewById(R.id.btn_send);
		sSendBtn.setOnClickListener(mClickSend);
		
		ImageButton img = (ImageButton)findViewById(R.id.btn_restart);
		img.setOnClickListener(mClickRestart);
		
		ImageView eraser = (ImageView)findViewById(R.id.img_eraser);
		eraser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText edt = (EditText)findViewById(R.id.text_input);
				edt.setText("");
				edt.requestFocus();
			}
		});
		
		EditText edt = (EditText)findViewById(R.id.text_input);
		edt.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_SEND)
				{
					// Routes the keyboard's send action through mClickSend; returning false leaves
					// the editor's default handling in place.
					sSendBtn.performClick();
				}
				return false;
			}
		});
		
		// All three callbacks restart the idle timer, so one keystroke resets it several times and
		// the countdown starts from the last call.
		edt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				setIdleInteractive();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				setIdleInteractive();
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				setIdleInteractive();
			}
		});
				
		// キャラ画像クリック処理追加
		ImageView chara = (ImageView)findViewById(R.id.img_chara);
		chara.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ダイアログ画面表示
				ImageView imgView = new ImageView(MainActivity.this);
				// Shows the picture chosen by the latest setCharaImage call; mCharaIndex starts at
				// 0, the first image.
				imgView.setImageResource(mCharaImages[mCharaIndex]);
				imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Dialog dialog = new Dialog(MainActivity.this);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(imgView);
				dialog.show();
				
				Display disp = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);
				// The size is set after setContentView and show. On a display 1080 pixels wide,
				// both sides become 540 pixels, half the width.
				ViewGroup.LayoutParams lp = imgView.getLayoutParams();
				lp.width = (int)(size.x / 2f);
				lp.height = (int)(size.x / 2f);
				setIdleInteractive();
			}
		});
		
		// ユーザイベント設定
		MutableLinkMovementMethod movementMethod = MutableLinkMovementMethod.getInstance();
		// Handles taps on links inside message text. Links to other hosts open in a browser.
		// Wikipedia summary-API links, as StartTalkAPI builds them, are turned back into a lookup
		// by typing the title plus を調べて and pressing send.
		movementMethod.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener()
		{
			@Override
			public void onUrlClick(TextView widget, Uri uri)
			{
				if (!uri.getHost().equals("ja.wikipedia.org"))
				{
					// Wikipedia以外の遷移先はそのままブラウザ表示
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				else
				{
					// 「wikipedia/"要求項目"」の場合は再度Wikiapi問い合わせ(マッチングしない場合もブラウザ表示に遷移)
					Pattern p = Pattern.compile("api/rest_v1/page/summary/(.*?)$");
					Matcher m = p.matcher(uri.getPath());
					if (m.find())
					{
						try
						{
							EditText edt = (EditText) findViewById(R.id.text_input);
							String link = m.group(1);
							// Uri.getPath returns decoded text and underscores go back to spaces,
							// so a link built from New York puts New Yorkを調べて into the field.
							link = link.replaceAll("_", " ");
							edt.setText(link + "を調べて");
							sSendBtn.performClick();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Enables or disables all input controls together; it is locked while InitTask loads and while
	 * a StartTalkAPI request runs.
	 */
	private void setLockView(boolean isLock)
	{
		// 画面操作設定
		mBaseLayout.setEnabled(!isLock);
		sScrollView.setEnabled(!isLock);
		sSendBtn.setEnabled(!isLock);

		ImageButton img = (ImageButton)findViewById(R.id.btn_restart);
		img.setEnabled(!isLock);
		
		ImageView eraser = (ImageView)findViewById(R.id.img_eraser);
		eraser.setEnabled(!isLock);
		
		EditText edt = (EditText)findViewById(R.id.text_input);
		edt.setEnabled(!isLock);
	}

	/**
	 * Waits 100 ms on a background thread before scrolling, which gives the newly added message
	 * time to be laid out so fullScroll reaches the real bottom; afterwards focus goes back to the
	 * input field.
	 */
	private void scrollToBottom()
	{
		// 少し時間をおいて最下部にスクロール
		AsyncTask<Void, Void, Boolean> waitScroll = new AsyncTask<Void, Void, Boolean>()
		{
			String message = "";

			@Override
			protected Boolean doInBackground(Void... arg0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
					message = e.getMessage();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				// Skips all view work if the activity was destroyed during the wait.
				if(!mIsFinish)
				{
					if(!result)
					{
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
					else
					{
				    	// 最下部へスクロール
						sScrollView.fullScroll(ScrollView.FOCUS_DOWN);

						// フォーカス再取得
						EditText edt = (EditText)findViewById(R.id.text_input);
						edt.requestFocus();
					}
				}
			}
		};
		waitScroll.execute();
	}

	/**
	 * Blank input, after trimming, does nothing. The text is left in the field on purpose, because
	 * StartTalkAPI.onPostExecute and setCharaImage read it back later to record the exchange and
	 * to choose a picture.
	 */
	private View.OnClickListener mClickSend = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			EditText edt = (EditText)findViewById(R.id.text_input);
			String input = edt.getText().toString().trim();

			if(!TextUtils.isEmpty(input) && sListItemManager != null)
			{
				// 「解析中」を設定
				sListItemManager.setInputResult(input);
				sListItemManager.setInterpretationProgress();
				scrollToBottom();

				// ビューロック
				setLockView(true);
				
				// 送信処理実行
				new StartTalkAPI().execute(input);
			}
		}
	};
	
	/**
	 * Clears the recorded exchanges, so a later personality analysis sees only messages sent after
	 * this point. It also removes every message from the list and restarts the idle countdown.
	 */
	private View.OnClickListener mClickRestart = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// 画面終了時は何もしない
			if(!mIsFinish)
			{
				// 会話リスト初期化
				mInteractiveList.clear();
				
				// リスト要素全消去
				if(sListItemManager != null)
				{
					sListItemManager.clearAll();
				}

				// 無会話自動応答タイマー登録
				setIdleInteractive();
			}
		}
	};
	
	/**
	 * Loads the eight reply tables on a background thread and starts the speech engine. A
	 * conditional GET whose If-Modified-Since is the stored last_modify decides between the cache
	 * file and a fresh download. Every failure resets last_modify to 0, so the next start
	 * downloads again.
	 */
	private class InitTask extends AsyncTask<Void, Void, Boolean>
	{
		// 終了メッセージ
		String message = "";

		@Override
		protected Boolean doInBackground(Void... params)
		{
			URI uri = null;
			HttpsURLConnection connection = null;
			InputStreamReader inReader = null;
			ObjectOutputStream oos = null;
			ObjectInputStream ois = null;
			
			// マップ生成
			mQuestionMap = new LinkedHashMap<>();
			// Fresh empty tables are assigned first, so a failed load leaves empty tables rather
			// than null ones for handleMessage, speak and setCharaImage to iterate.
			mAnswerMap = new LinkedHashMap<>();
			mSpeechMap = new LinkedHashMap<>();
			mCharaMap = new LinkedHashMap<>();
			mIdleList = new ArrayList<>();
			mTimeMap = new LinkedHashMap<>();
			mBoot = new ArrayList<>();
			mFormatMap = new LinkedHashMap<>();

			// プリファレンス取得
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Read here because startTextToSpeech applies mSpeechRate and mSpeechPitch once the
			// engine reports it is ready.
			mSpeechEnabled = prefs.getBoolean("speech_enabled", false);
			mSpeechRate = prefs.getInt("speech_rate", 15);
			mSpeechPitch = prefs.getInt("speech_pitch", 10);

			// 発声機能初期化
			startTextToSpeech(false);
			
			// 自動応答リストファイルのデータと最終更新時刻取得、更新がなければ保存済みデータ読み込み
			try
			{
				long modify = prefs.getLong("last_modify", 0);
				// API level 19 and below fetch the same file name from a different host.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
				{
					// Android4.4以下は別の取得先を使う
					uri = new URI("https://bot-home.example/interactivebot_v4.json");
				}
				else
				{
					uri = new URI("https://bot-mirror.example/interactivebot_v4.json");
				}
				URL url = uri.toURL();
				connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				connection.setDoInput(true);
				// Sends the stored timestamp, which is 0 on a first run or after any reset, and
				// then asks for the whole file.
				connection.setIfModifiedSince(modify);
				connection.connect();
				
				// 応答コード取得
				int httpStatusCode = connection.getResponseCode();
				// Both 200 and 304 count as success. A 304 reply has no body, which is why an
				// empty body below falls back to the cache file.
				if (httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					// 最終更新日が前回と同じであれば保存されたデータを使う
					long timeStamp = connection.getLastModified();
					// getLastModified returns 0 when the header is absent. The cache file is read
					// only when a stored stamp is set and equals the server's. Any other value,
					// 0 included, downloads and rewrites the cache.
					if (modify != 0 && modify == timeStamp)
					{
						// The eight objects are read in the same order in which the writeObject
						// calls below store them, so a change to one list has to change both.
						FileInputStream in = openFileInput("interactivebot.dat");
						ois = new ObjectInputStream(in);
						mQuestionMap = (LinkedHashMap<String, String>) ois.readObject();
						mAnswerMap = (LinkedHashMap<String, String>) ois.readObject();
						mSpeechMap = (LinkedHashMap<String, String>) ois.readObject();
						mCharaMap = (LinkedHashMap<String, String>) ois.readObject();
						mIdleList = (ArrayList<String>) ois.readObject();
						mTimeMap = (LinkedHashMap<String, String>) ois.readObject();
						mBoot = (ArrayList<String>) ois.readObject();
						mFormatMap = (LinkedHashMap<String, String>) ois.readObject();
					}
					else
					{
						// Body取得し1つの文字列に合成
						InputStream in = connection.getInputStream();
						inReader = new InputStreamReader(in, "UTF-8");
						StringBuilder stringBody = new StringBuilder();
						int bytes;
						char[] buffer = new char[1024];
						// The loop ends at end of stream, or early once mIsFinish is set.
						while (!mIsFinish && (bytes = inReader.read(buffer, 0, buffer.length)) >= 0)
						{
							stringBody.append(buffer, 0, bytes);
						}
						if (stringBody.length() == 0)
						{
							// 空の場合は保存されたデータを使う
							FileInputStream in2 = openFileInput("interactivebot.dat");
							ois = new ObjectInputStream(in2);
							mQuestionMap = (LinkedHashMap<String, String>) ois.readObject();
							mAnswerMap = (LinkedHashMap<String, String>) ois.readObject();
							mSpeechMap = (LinkedHashMap<String, String>) ois.readObject();
							mCharaMap = (LinkedHashMap<String, String>) ois.readObject();
							mIdleList = (ArrayList<String>) ois.readObject();
							mTimeMap = (LinkedHashMap<String, String>) ois.readObject();
							mBoot = (ArrayList<String>) ois.readObject();
							mFormatMap = (LinkedHashMap<String, String>) ois.readObject();
						}
						else
						{
							// トップレベルのデータ群取得
							JSONObject json = new JSONObject(stringBody.toString());
							
							// 問い返しを設定
							JSONArray questions = json.getJSONArray("questions");
							// All eight arrays must be present, because getJSONArray throws on a
							// missing key. That ends in the general catch with the server error
							// text and last_modify reset.
							for (int i = 0; i < questions.length(); i++)
							{
								JSONObject stc = questions.getJSONObject(i);
								String regexp = stc.getString("regexp");
								String value = stc.getString("value");
								// A repeated regexp overwrites the earlier value but keeps the
								// earlier position in iteration order, as LinkedHashMap does when
								// a key is inserted again.
								mQuestionMap.put(regexp, value);
							}
							
							// 回答を設定
							JSONArray answers = json.getJSONArray("answers");
							for (int i = 0; i < answers.length(); i++)
							{
								JSONObject stc = answers.getJSONObject(i);
								String regexp = stc.getString("regexp");
								String value = stc.getString("value");
								mAnswerMap.put(regexp, value);
							}
							
							// 発声読みを設定
							JSONArray speeches = json.getJSONArray("speeches");
							for (int i = 0; i < speeches.length(); i++)
							{
								JSONObject stc = speeches.getJSONObject(i);
								String regexp = stc.getString("regexp");
								String value = stc.getString("value");
								mSpeechMap.put(regexp, value);
							}
							
							// キャラを設定
							JSONArray charas = json.getJSONArray("charas");
							for (int i = 0; i < charas.length(); i++)
							{
								JSONObject stc = charas.getJSONObject(i);
								String regexp = stc.getString("regexp");
								String value = stc.getString("value");
								mCharaMap.put(regexp, value);
							}
							
							// 無会話を設定
							JSONArray idles = json.getJSONArray("idles");
							// idles and boot are plain string arrays, while the other six hold
							// objects with regexp and value fields.
							for (int i = 0; i < idles.length(); i++)
							{
								String value = idles.getString(i);
								mIdleList.add(value);
							}

							// 時報を設定
							JSONArray times = json.getJSONArray("times");
							for (int i = 0; i < times.length(); i++)
							{
								JSONObject stc = times.getJSONObject(i);
								String regexp = stc.getString("regexp");
								String value = stc.getString("value");
								mTimeMap.put(regexp, value);
							}

							// ブートを設定
							JSONArray boot = json.getJSONArray("boot");
							for (int i = 0; i < boot.length(); i++)
							{
								String value = boot.getString(i);
								mBoot.add(value);
							}
							
							// フォーマットを設定
							JSONArray formats = json.getJSONArray("formats");
							for (int i = 0; i < formats.length(); i++)
							{
								JSONObject stc = formats.getJSONObject(i);
								String regexp = stc.getString("regexp");
								String value = stc.getString("value");
								mFormatMap.put(regexp, value);
							}
							
							// 情報保存
							FileOutputStream out = openFileOutput("interactivebot.dat", Context.MODE_PRIVATE);
							// last_modify is stored only after all eight writeObject calls have
							// succeeded, so no stamp is saved for a download that did not reach
							// the cache.
							oos = new ObjectOutputStream(out);
							oos.writeObject(mQuestionMap);
							oos.writeObject(mAnswerMap);
							oos.writeObject(mSpeechMap);
							oos.writeObject(mCharaMap);
							oos.writeObject(mIdleList);
							oos.writeObject(mTimeMap);
							oos.writeObject(mBoot);
							oos.writeObject(mFormatMap);
							
							// プリファレンス保存
							SharedPreferences.Editor editor = prefs.edit();
							// timeStamp is this reply's Last-Modified value. The next start sends
							// it back, and if the server reports the same value, the cache file is
							// read instead.
							editor.putLong("last_modify", timeStamp);
							editor.commit();
						}
					}
				}
				else
				{
					throw new Exception("HTTP Error:" + httpStatusCode);
				}
			}
			catch (FileNotFoundException ex)
			{
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it. It arises when the cache file is missing; the stamp is reset so
				// the next start downloads, and message stays empty.
				ex.printStackTrace();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("last_modify", 0);
				editor.commit();
				return false;
			}
			catch (IOException ex)
			{
				// Connection and read failures, timeouts included, get the connect-error text;
				// parse errors and bad HTTP status fall to the general catch below.
				ex.printStackTrace();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("last_modify", 0);
				editor.commit();
				message = getString(R.string.msg_sever_connect_error) + "\n\n" + ex.getMessage().replace("bot-mirror.example", "script.google.com");
				return false;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("last_modify", 0);
				editor.commit();
				message = getString(R.string.msg_sever_error) + "\n\n" + ex.getMessage().replace("bot-mirror.example", "script.google.com");
				return false;
			}
			finally
			{
				// Each resource is closed if it was opened, whichever branch ran, and close errors
				// are ignored.
				if (inReader != null)
				{
					try { inReader.close(); } catch (IOException exx) {}
				}
				if (ois != null)
				{
					try { ois.close(); } catch (IOException exx) {}
				}
				if (oos != null)
				{
					try { oos.close(); } catch (IOException exx) {}
				}
				if (connection != null)
				{
					connection.disconnect();
				}
			}
			return true;
		}

		/**
		 * The greeting appears 500 ms later whether or not loading succeeded, while the timers and
		 * the nickname prompt wait for success; on failure a toast shows the message built above.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(!mIsFinish)
			{
				// ビューロック解除
				setLockView(false);
				
				// ブート文章表示のため少し時間をおく
				new DelayShowStartMessage().execute(500);

				if(!result)
				{
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					
				}
				else
				{
					// 無会話自動応答タイマー登録
					setIdleInteractive();				

					// 時間応答タイマー登録
					setTimeInteractive();
					
					// ニックネーム空時に設定させる
					if(TextUtils.isEmpty(mNickname))
					{
						Intent intent = new Intent(MainActivity.this, NicknameSettingActivity.class);
						startActivityForResult(intent, REQUEST_NICKNAME_SETTING);
					}
				}
			}
		}
	};

	/**
	 * Sleeps for the number of milliseconds given as the first argument, then posts a random boot
	 * line, or txt_first_message when none was loaded, as the first message and speaks it.
	 */
	private class DelayShowStartMessage extends AsyncTask<Integer, Integer, Boolean>
	{
		String message = "";

		@Override
		protected Boolean doInBackground(Integer... params)
		{
			try
			{
				Thread.sleep(params[0]);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
				message = e.getMessage();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(!mIsFinish)
			{
				if(!result)
				{
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				else
				{
					// ブートの中からランダムに表示
					String msg = getString(R.string.txt_first_message);
					if(sListItemManager != null)
					{
						if(mBoot.size() > 0)
						{
							// ランダムに応答
							Random rnd = new Random();
							msg = mBoot.get(rnd.nextInt(mBoot.size()));
						}

						// ニックネーム対応
						msg = applyNickname(msg);
						sListItemManager.setFirstMessage(msg);
						speak(msg);
					    setCharaImage(msg);
					}
				}
			}
		}
	};
	
	/**
	 * Produces the reply for one input on a background thread. It tries handlers in a fixed order
	 * and stops at the first that returns: the call-me phrase, today's events, weather, news, a
	 * Wikipedia lookup, the local question table, and last the remote small-talk service filtered
	 * through the answer table. resultMessage starts as (＞＜), and that is shown if nothing
	 * replaces it.
	 */
	private class StartTalkAPI extends AsyncTask<String, Integer, Boolean>
	{
		// 応答結果
		String resultMessage = "(＞＜)";
		
		// 終了メッセージ
		String errorMessage = "";

		@Override
		protected Boolean doInBackground(String... args)
		{
			// 引数チェック
			if(args == null)
			{
				return false;
			}
			
			// 各自動応答タイマをいったん止める(応答中に不意に応答が発生しないよう)
	    	mHandler.removeMessages(MSG_ID_IDLE_INTERACTIVE);
	    	// Both timers are removed while the request runs, so an idle or hourly line cannot
	    	// land between the question and its reply; onPostExecute re-arms them.
	    	mHandler.removeMessages(MSG_ID_TIME_INTERACTIVE);
	    	
			// 会話フォーマット変換
			String question = Uti.convertQuery(args[0], mFormatMap);

			// Records whether a lookup produced a reply; it decides the return only after the
			// Wikipedia lookup and after the small-talk call.
			boolean boolResult = false;

			// [・・・(って/て/と)(呼んで/言って)(下さい/ください)]の場合は、そのまま返す
			Pattern p = Pattern.compile("(.*?)(って|て|と)(呼んで|言って)((下|くだ)さい|$)");
			// Worked case: たろうって呼んで gives group 1 たろう, and since the match contains 呼んで the reply
			// is ＼ たろう ／; こんにちはと言って gives こんにちは. The match may sit anywhere in the text, and the
			// ending may be ください, 下さい or the end of the text.
			Matcher m = p.matcher(question);
			if(m.find())
			{
				String words = m.group(1);
				if(m.group().contains("呼んで"))
				{
					// 「呼んで」の場合は「＼」「／」記号で囲んで返す
					resultMessage = "＼ " + words + " ／";
				}
				else
				{
					// それ以外はそのまま返す
					resultMessage = words;
				}
				return true;
			}
			
			// 「今日は(何|なん)の日」の場合は、Wikipediaの今日は何の日テンプレートを展開して返す
			p = Pattern.compile("^今日は(何|なん)の日(.*?？|$)");
			// Matches only at the start of the text: 今日は何の日 or 今日はなんの日, alone or followed by text
			// that ends in ？.
			m = p.matcher(question);
			if(m.find())
			{
				HttpsURLConnection connection = null;
				InputStreamReader inReader = null;
		        try
				{
					// Asks the Wikipedia API to expand the today's-events template; the
					// expandtemplates.* field of the reply holds wiki text.
					URI uri = new URI("https://ja.wikipedia.org/w/api.php?action=expandtemplates&format=json&text=%7B%7BTemplate:%E4%BB%8A%E6%97%A5%E3%81%AF%E4%BD%95%E3%81%AE%E6%97%A5%7D%7D");
		    		URL url = uri.toURL();
		            connection = (HttpsURLConnection) url.openConnection();
		            connection.setRequestMethod("GET");
		            connection.setConnectTimeout(10000);
		            connection.setReadTimeout(30000);
		            connection.setDoInput(true);
		            connection.connect();
	            	
		            // 応答コード取得
		            int statusCode = connection.getResponseCode();
	            	if(statusCode == HttpURLConnection.HTTP_OK)
		            {
						// JSONオブジェクトのBody内容から回答を抽出
		            	InputStream in = connection.getInputStream();
		            	inReader = new InputStreamReader(in, "UTF-8");
						StringBuilder stringBody = new StringBuilder();
				        int bytes;
				        char[] buffer = new char[1024];
				        while(!mIsFinish && (bytes = inReader.read(buffer, 0, buffer.length)) >= 0)
				        {
				        	stringBody.append(buffer, 0, bytes);
						}
				        
				        JSONObject json = new JSONObject(stringBody.toString());
				        if(json.has("expandtemplates"))
						{
							JSONObject wiki = json.getJSONObject("expandtemplates");
							if(wiki.has("*"))
							{
								resultMessage = "";
								String result = wiki.getString("*");
								// Each match runs lazily from an asterisk to the next newline and
								// becomes one item, so a last line with no trailing newline is not
								// picked up.
								p = Pattern.compile("\\*(.*?)\n", Pattern.DOTALL);
								m = p.matcher(result);
                              	while(m.find())
                              	{
                              		// 項目をまずバラバラにする
                              		result = m.group(1);

                              		// 要項目をひとつずつ抜き出して変換しリンク形式にする
                              		p = Pattern.compile("\\[\\[(.*?)\\]\\]", Pattern.DOTALL);
                              		Matcher m1 = p.matcher(result);
                              		while(m1.find())
                              		{
                              			// [[X]] becomes a link to X labelled X, and [[X|Y]] a link
                              			// to X labelled Y. The target is the summary API with
                              			// spaces turned to underscores and then URL-encoded, so a
                              			// tap comes back through the link handler in initView as a
                              			// lookup.
                              			String [] parts = m1.group(1).split("\\|");
                              			String word = parts[0];
                              			if(parts.length == 1)
                              			{
                              				// [[XXX]]
                              				String link = "https://ja.wikipedia.org/api/rest_v1/page/summary/";
                              				link = link + URLEncoder.encode(word.replaceAll(" ", "_"), "utf-8");
                              				result = result.replace(m1.group(), "<a href='" + link + "'>" + TextUtils.htmlEncode(word) + "</a>");
                              			}
                              			else
                              			{
                              				// [[XXX|YYY]]
                              				String link = "https://ja.wikipedia.org/api/rest_v1/page/summary/";
                              				link = link + URLEncoder.encode(word.replaceAll(" ", "_"), "utf-8");
                              				result = result.replace(m1.group(), "<a href='" + link + "'>" + TextUtils.htmlEncode(parts[1]) + "</a>");
                              			}
                              		}
                              		// Items are joined with <br>・, so the final text is the
                              		// heading followed by one bulleted line per item.
                              		resultMessage = resultMessage + "<br>・ " + result;
                              	}
								resultMessage = "今日はこんな日です<br>" + resultMessage;
								return true;
							}
						}
		            	// Without the expected fields this handler gives up quietly and the checks
		            	// below still run.
		            	boolResult = false;
		            }
		            else
		            {
		            	throw new Exception("HTTP Error:" + statusCode);
		            }
				}
		        catch (Exception ex)
		        {
		        	ex.printStackTrace();
		        	// Any failure here, a non-200 status included, also falls through to the later
		        	// handlers instead of ending the request, and no error toast is set.
		        	boolResult = false;
		        }
		        finally
				{
					if (inReader != null)
					{
						try { inReader.close(); } catch (IOException exx) {}
					}
					if (connection != null)
					{
						connection.disconnect();
					}
				}
			}

			// 「(今日|明日|明後日)の天気(を(調べて|教えて)|は？)」の場合は、設定された地域の天気をGoogle検索で開く
			p = Pattern.compile("(^(今日|明日|明後日)の|^)天気((を(調べて|教えて))|は？|$)");
			// Matches 天気 at the start, optionally after 今日の, 明日の or 明後日の, and only when it ends
			// the text or is followed by を調べて, を教えて or は？. The day word does not change the
			// search.
			m = p.matcher(question);
			if(m.find())
			{
				try
				{
					// Without a saved area, the reply asks the user to set one. Otherwise a Google
					// search for 天気 plus the code value from AreaSettingActivity.getAreaCodeValue
					// and the area name opens in the browser, and a fixed reply is returned.
					if(TextUtils.isEmpty(mAreaCode) || TextUtils.isEmpty(mAreaName))
					{
						resultMessage = getString(R.string.txt_area_setting);
						return true;
					}
					
					// 以降はグーグル天気へのインテント
					Uri uri = Uri.parse("https://www.google.com/search?q=" + URLEncoder.encode("天気 " + AreaSettingActivity.getAreaCodeValue(getResources(), mAreaCode) + " " + mAreaName, "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					resultMessage = "晴れるといいですね";
					return true;
				}
				catch(Exception ex)
	   			{
					// If the search cannot be opened, the request falls through to the local
					// question table.
					ex.printStackTrace();
	   			}
			}
			else
			{
				// 「今日の(ニュース)(を(調べて|教えて))」の場合は、今日のニュースを返す
				p = Pattern.compile("(^今日の|^)ニュース((を(調べて|教えて))|は？|$)");
				// Reached only when the weather pattern did not match. It accepts ニュース at the
				// start or after 今日の, followed by nothing, を調べて, を教えて or は？.
				m = p.matcher(question);
				if(m.find())
				{
					HttpsURLConnection connection = null;
					InputStreamReader inReader = null;
			        try
					{
						// Fetches an RSS 2.0 news feed and builds one entry per item from its
						// title, link, description and publication date.
						URI uri = new URI("https://news.nicovideo.jp/topiclist?rss=2.0");
						URL url = uri.toURL();
						connection = (HttpsURLConnection)url.openConnection();
			            connection.setRequestMethod("GET");
			            connection.setConnectTimeout(10000);
			            connection.setReadTimeout(30000);
			            connection.setDoInput(true);
			            connection.connect();

			            // 応答コード取得
			            int statusCode = connection.getResponseCode();
		            	if(statusCode == HttpURLConnection.HTTP_OK)
			            {
							// XMLをBody内容から回答を抽出
			            	InputStream in = connection.getInputStream();
			            	inReader = new InputStreamReader(in, "UTF-8");
							StringBuilder stringBody = new StringBuilder();
					        int bytes;
					        char[] buffer = new char[1024];
					        while(!mIsFinish && (bytes = inReader.read(buffer, 0, buffer.length)) >= 0)
					        {
					        	stringBody.append(buffer, 0, bytes);
							}

							// XMLパーサ起動
							XmlPullParser xmlPullParser = Xml.newPullParser();
							StringReader reader = new StringReader(stringBody.toString());
							xmlPullParser.setInput(reader);

							// 解析用変数
							String pubDate = "";
							String link = "";
							String title = "";
							String desc = "";
							String topic = "";
							String name = null;
							// Parsing is driven by the most recent start tag: inside an item, each
							// text node is stored in whichever of title, link, pubDate or
							// description was opened last. Values are not reset between items, so
							// a field missing from one item keeps the previous item's value.
							boolean isItem = false;
							int count = 0;
							
							int eventType;
							// Stops at end of document, when the activity is destroyed, or once 20
							// items have been appended.
							while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT && !mIsFinish && count != 20)
							{
								String str;
								switch (eventType)
								{
									case XmlPullParser.START_TAG:
										name = xmlPullParser.getName();
										if("item".equals(name))
										{
											isItem = true;
										}
										break;

									case XmlPullParser.TEXT:
										if(isItem)
										{
											str = xmlPullParser.getText();
											if(str != null && !TextUtils.isEmpty(str.trim()))
											{
												if("title".equals(name))
												{
													title = xmlPullParser.getText();
												}
												else if("link".equals(name))
												{
													link = xmlPullParser.getText();
												}
												else if("pubDate".equals(name))
												{
													pubDate = xmlPullParser.getText();
												}
												else if("description".equals(name))
												{
													// ニュースに基づく<a></a>は削除して格納
													p = Pattern.compile("</a><br>(.*?)$", Pattern.DOTALL);
													// Keeps only the text after the first </a><br> in
													// the description, trimmed; a description without
													// that marker leaves desc as it was.
													m = p.matcher(xmlPullParser.getText());
													if(m.find())
													{
														desc = m.group(1).trim();
													}
												}
											}
										}
										break;

									// An item is closed when an end tag arrives while the last
									// start tag was creator, so an item without that element is
									// never added.
									case XmlPullParser.END_TAG:
										// 直前の開始タグがcreatorのときに1件分を追加
										if(isItem && "creator".equals(name))
										{
											// 日付フォーマット設定
											SimpleDateFormat dfin = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
											System.out.println(dfin.format(new Date()));
											SimpleDateFormat dfout = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

											isItem = false;
											// pubDate is read with an English-locale RFC 822 style
											// pattern and written as yyyy/MM/dd HH:mm:ss. A date
											// that does not parse throws, and the whole news reply
											// falls through to the local question table.
											topic = topic + "<br><br>" +
											"<a href='" + TextUtils.htmlEncode(link) + "'>" + TextUtils.htmlEncode(title) + "</a>" +
											"<br>" +
											"<small>" + desc + "<br>" +
											"<i>" + dfout.format(dfin.parse(pubDate)) + "</i></small>";
											count++;
										}
								}
							}
							reader.close();

							// With no items collected, the reply is just the heading.
							resultMessage = "お調べしました" + topic;
							return true;
						}
						else
						{
							throw new Exception("HTTP Error:" + statusCode);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
			        	boolResult = false;
			        }
					finally
					{
						if (inReader != null)
						{
							try { inReader.close(); } catch (IOException exx) {}
						}

						if(connection != null)
						{
							connection.disconnect();
						}
					}
				}
				else
				{
					// 「(を調べて|の意味を教えて)」の場合は、Wikipediaを調べて回答する
					p = Pattern.compile("^(.*?)(を調べて|の意味を教えて)");
					// Group 1 is everything before the first を調べて or の意味を教えて, matched lazily:
					// 東京タワーを調べて looks up 東京タワー.
					m = p.matcher(question);
					if(m.find())
					{
						HttpsURLConnection connection = null;
						InputStreamReader inReader = null;
				        try
						{
							// Spaces become underscores before URL-encoding, which is how
							// Wikipedia writes page titles.
							URI uri = new URI("https://ja.wikipedia.org/api/rest_v1/page/summary/" + URLEncoder.encode(m.group(1).replaceAll(" ", "_"), "utf-8"));
				    		URL url = uri.toURL();
				            connection = (HttpsURLConnection) url.openConnection();
				            connection.setRequestMethod("GET");
				            connection.setConnectTimeout(10000);
				            connection.setReadTimeout(30000);
				            connection.setDoInput(true);
				            connection.connect();
			            	
				            // 応答コード取得
				            int statusCode = connection.getResponseCode();
			            	// A 404 means no such title; the reply then offers a Google search
			            	// link, with spaces in the term turned into plus signs.
			            	if(statusCode == HttpURLConnection.HTTP_NOT_FOUND)
				            {
								// 404エラーの場合はグーグルの検索リンクを返す
				            	resultMessage = "ごめんなさい、よく分かりませんでした<br><br>" + 
				            		"<a href='https://www.google.co.jp/search?hl=ja&q=" + URLEncoder.encode(m.group(1).replaceAll(" ", "+"), "utf-8") + "'>" + m.group(1) + "</a>をググる";
				            	boolResult = true;
				            }
				            else if(statusCode == HttpURLConnection.HTTP_OK)
				            {
				            	InputStream in = connection.getInputStream();
				            	inReader = new InputStreamReader(in, "UTF-8");
								StringBuilder stringBody = new StringBuilder();
						        int bytes;
						        char[] buffer = new char[1024];
						        while(!mIsFinish && (bytes = inReader.read(buffer, 0, buffer.length)) >= 0)
						        {
						        	stringBody.append(buffer, 0, bytes);
								}
						        
						        // 取得内容を回答に反映
								JSONObject json = new JSONObject(stringBody.toString());

								// 曖昧さ回避ページ以外は要約を返す
								String description = "";
								if(json.has("description"))
								{
									description = json.getString("description");
								}
								// A description containing 曖昧さ回避 marks a disambiguation page; for
								// those, the page's wiki text is fetched below instead of the
								// summary.
								if(!description.contains("曖昧さ回避"))
								{
									if(json.has("extract_html"))
									{
										String result = json.getString("extract_html");
										result = result.trim();
										// Strips paragraph and list opening tags, newlines and any
										// trailing run of <br>, then turns closing list tags into
										// <br>, so a list becomes one line per item.
										result = result.replaceAll("<p>|</p>|<li>|<ul>|\n|(<br>)+$", "");
										result = result.replaceAll("</li>|</ul>", "<br>");
										resultMessage = "お調べしました<small><br><br>" + result + "<br><br>" +
											"<i><a href='https://ja.wikipedia.org/wiki/" + URLEncoder.encode(m.group(1).replaceAll(" ", "_"), "utf-8") + "'>" + "Wikipedia:" + m.group(1) + "</a>より引用</i></small>";
										// If extract_html is absent, boolResult stays false and
										// the request falls through to the local question table.
										boolResult = true;
									}
								}
								else
								{
									// 曖昧さ回避の場合はrevisionsの中身をパースして確認
									if(inReader != null)
									{
										// The first reader and connection are closed and nulled
										// before the second fetch, so the finally block closes
										// only the second pair.
										try { inReader.close(); inReader = null; } catch (IOException exx) {}
									}
									if(connection != null)
									{
										connection.disconnect();
										connection = null;
									}
									// Asks for the revision content of the same title, as JSON.
									uri = new URI("https://ja.wikipedia.org/w/api.php?action=query&prop=revisions&rvprop=content&format=json&titles=" + URLEncoder.encode(m.group(1).replaceAll(" ", "_"), "utf-8"));
						    		url = uri.toURL();
						            connection = (HttpsURLConnection) url.openConnection();
						            connection.setRequestMethod("GET");
						            connection.setConnectTimeout(10000);
						            connection.setReadTimeout(30000);
						            connection.setDoInput(true);
						            connection.connect();
					            	
						            // 応答コード取得
						            statusCode = connection.getResponseCode();
					            	if(statusCode == HttpURLConnection.HTTP_NOT_FOUND)
						            {
										// 404エラーの場合はグーグルの検索リンクを返す
						            	resultMessage = "ごめんなさい、よく分かりませんでした<br><br>" + 
						            		"<a href='https://www.google.co.jp/search?hl=ja&q=" + URLEncoder.encode(m.group(1).replaceAll(" ", "+"), "utf-8") + "'>" + m.group(1) + "</a>をググる";
						            	boolResult = true;
						            }
						            else if(statusCode == HttpURLConnection.HTTP_OK)
						            {
						            	in = connection.getInputStream();
						            	inReader = new InputStreamReader(in, "UTF-8");
										StringBuilder stringBody1 = new StringBuilder();
								        int bytes1;
								        char[] buffer1 = new char[1024];
								        while(!mIsFinish && (bytes1 = inReader.read(buffer1, 0, buffer1.length)) >= 0)
								        {
								        	stringBody1.append(buffer1, 0, bytes1);
										}
										json = new JSONObject(stringBody1.toString());
										if(json.has("query"))
										{
											// queryタグの中身
											JSONObject query = json.getJSONObject("query");

											// 中のpagesタグの中身
											if(query.has("pages"))
											{
												JSONObject pages = query.getJSONObject("pages");
												// pages is keyed by page id, so its keys are
												// iterated instead of looked up. The first revision
												// that carries a * field ends the request with its
												// converted text.
												Iterator<String> listKeys = pages.keys();
												while(listKeys.hasNext())
												{
													// 中のpageidタグの中身
													JSONObject pageid = pages.getJSONObject(listKeys.next());
													if(pageid.has("revisions"))
													{
														// revisionsの中身
														JSONArray revisions = pageid.getJSONArray("revisions");
														for(int i=0; i<revisions.length(); i++)
														{
															// 中のrevisionsの中身
															JSONObject first = (JSONObject)revisions.get(i);
															if(first.has("*"))
															{
																// 改行を<br>に置き換え抜き出し
																String result = first.getString("*");
																result = result.replaceAll("\n", "<br>");
																
																// 要項目を抜き出して変換
																String content = result;
																// A link whose target contains a colon points at a
																// namespace such as a category or file and is
																// removed; the others become summary-API links, as
																// in the today's-events handler.
																p = Pattern.compile("\\[\\[(.*?)\\]\\]", Pattern.DOTALL);
										                      	m = p.matcher(content);
										                      	while(m.find())
										                      	{
											                     	String [] parts = m.group(1).split("\\|");
										                      		if(parts.length == 1)
										                      		{
										                      			// 参照先に":"がある場合はプロジェクト、カテゴリ、メディア等を参照: 対象外に
										                      			if(parts[0].contains(":"))
										                      			{
										                      				content = content.replace(m.group(), "");
										                      			}
										                      			else
										                      			{
											                      			// [[XXX]]
											                      			String link = "https://ja.wikipedia.org/api/rest_v1/page/summary/";
											                      			link = link + URLEncoder.encode(parts[0].replaceAll(" ", "_"), "utf-8");
											                      			content = content.replace(m.group(), "<a href='" + link + "'>" + TextUtils.htmlEncode(parts[0]) + "</a>");
											                      		}
										                      		}
										                      		else
										                      		{
										                      			// 参照先に":"がある場合はプロジェクト、カテゴリ、メディア等を参照: 対象外に
										                      			if(parts[0].contains(":"))
										                      			{
										                      				content = content.replace(m.group(), "");
										                      			}
										                      			else
										                      			{
											                      			// [[XXX|YYY]]
											                      			String link = "https://ja.wikipedia.org/api/rest_v1/page/summary/";
											                      			link = link + URLEncoder.encode(parts[0].replaceAll(" ", "_"), "utf-8");
											                      			content = content.replace(m.group(), "<a href='" + link + "'>" + TextUtils.htmlEncode(parts[1]) + "</a>");
										                      			}
										                      		}
										                      	}

										                      	// テンプレートを抜き出して変換
										                      	p = Pattern.compile("\\{\\{(.*?)\\}\\}", Pattern.DOTALL);
										                      	// {{X}} is dropped, and {{X|Y|...}} is replaced by
										                      	// its first argument Y.
										                      	m = p.matcher(content);
										                      	while(m.find())
										                      	{
											                     	String [] parts = m.group(1).split("\\|");
										                      		if(parts.length == 1)
										                      		{
										                      			// 引数なしのテンプレートは削除
										                      			content = content.replace(m.group(), "");
										                      		}
										                      		else
										                      		{
										                      			// 変数1の中身を置き換える: 他は無視
										                      			content = content.replace(m.group(), parts[1]);
										                      		}
										                      	}

										                      	// A redirect page's #REDIRECT marker becomes もしかして…,
										                      	// so the linked target reads as a suggestion.
										                      	resultMessage = "お調べしました<br><br>" + 
										                      		content.trim().replaceAll("<p>|</p>|\n|(<br>)+$", "").replaceAll("#REDIRECT", "もしかして… ");
										                      	return true;
										                    }
										               }
										            }
												}
											}
										}
									}
									else
									{
										throw new Exception("HTTP Error:" + statusCode);
									}
								}
							}
							else
							{
								throw new Exception("HTTP Error:" + statusCode);
							}
						}
				        catch (Exception ex)
				        {
				        	ex.printStackTrace();
				        	boolResult = false;
				        }
				        finally
						{
							if (inReader != null)
							{
								try { inReader.close(); } catch (IOException exx) {}
							}
							if (connection != null)
							{
								connection.disconnect();
							}
						}
						// Only a successful lookup ends the request here; a failed one drops to
						// the local question table without an error toast.
						if(boolResult)
						{
							return true;
						}
					}
				}
			}
			
			// 各種対応に無い場合は、通常対応へ
			
			// 会話リストから抜き出した「question」の文字列に対してランダムに応答作成(正規表現)
			Random rnd = new Random();
			// Local rules are tried in insertion order, and the first whose regex finds a match in
			// the converted input wins. Worked case: key (.+)が好き with value $1いいですね,私も$1が好きです and
			// input 猫が好き picks a choice at random, and $1 becomes 猫, giving 猫いいですね or 私も猫が好きです.
			Iterator<Map.Entry<String, String>> iterator = mQuestionMap.entrySet().iterator();
			while(iterator.hasNext())
			{
				// マッチング
				Map.Entry<String, String> entry = iterator.next();
				p = Pattern.compile(entry.getKey());
				m = p.matcher(question);
				if(m.find())
				{
					String result = entry.getValue();
					String[] assignments = result.split(",");
					if(assignments.length > 0)
					{
						// ランダムに応答
						int index = rnd.nextInt(assignments.length);
						result = assignments[index];
					}
					
					// キャプチャ内容をキーワードに反映(複数あれば全て)
					Pattern p2 = Pattern.compile("\\$([0-9]+)");
					// Every $n token in the chosen reply is visited; String.replace changes all
					// copies of the same token at once.
					Matcher m2 = p2.matcher(result);
					while(m2.find())
					{
						int index = Integer.parseInt(m2.group(1));
						// A "$n" with n larger than the pattern's group count is left in the text
						// as is. "$0" inserts the whole match, and a group that took no part in
						// the match inserts nothing.
						if(index <= m.groupCount())
						{
							result = result.replace(m2.group(0), m.group(index) == null ? "" : m.group(index));
						}
					}
					
					// 応答情報を保存し、応答文章を表示
					resultMessage = result;
					
					// ニックネーム対応
					resultMessage = applyNickname(resultMessage);
					return true;
				}
			}
			
	        HttpsURLConnection connection = null;
			DataOutputStream out = null;
			InputStreamReader inReader = null;
	        try
			{
				// Reached only when no earlier handler returned: the converted input is posted as
				// a form with apikey and query fields.
				URI uri = new URI("https://api.a3rt.recruit.co.jp/talk/v1/smalltalk");
	    		URL url = uri.toURL();
	            connection = (HttpsURLConnection) url.openConnection();
	            connection.setRequestMethod("POST");
	            connection.setConnectTimeout(10000);
	            connection.setReadTimeout(30000);
	            connection.setDoInput(true);
	            connection.setDoOutput(true);
	            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	            connection.connect();

	            // Bodyを設定
	            String postParams = "apikey=YOUR_API_KEY&query=" + URLEncoder.encode(question, "UTF-8");
				// The query was URL-encoded as UTF-8, matching the charset stated in Content-Type.
				out = new DataOutputStream(connection.getOutputStream());
				out.write(postParams.getBytes("UTF-8"));
				
	            // 応答コード取得
	            int httpStatusCode = connection.getResponseCode();
            	if(httpStatusCode == HttpURLConnection.HTTP_OK)
            	{
					// JSONオブジェクトのBody内容から回答を抽出
	            	InputStream in = connection.getInputStream();
	            	inReader = new InputStreamReader(in, "UTF-8");
					StringBuilder stringBody = new StringBuilder();
			        int bytes;
			        char[] buffer = new char[1024];
			        while(!mIsFinish && (bytes = inReader.read(buffer, 0, buffer.length)) >= 0)
			        {
			        	stringBody.append(buffer, 0, bytes);
					}
			        try
			        {
			        	JSONObject json = new JSONObject(stringBody.toString());
						int statusCode = json.getInt("status");
						// Status 0 carries replies. Status 2000 is treated as an empty reply and
						// shown as txt_empty_interpretation. Any other status throws with the
						// service's message and ends as an error toast.
						if(statusCode == 0 || statusCode == 2000)
						{
							if(statusCode == 2000)
							{
								// ステータス2000は空応答扱い
								resultMessage = getString(R.string.txt_empty_interpretation);
								boolResult = true;
							}
							else
							{
								// ランダムで会話からセレクト
								rnd = new Random();
								JSONArray results = json.getJSONArray("results");
								int index = 0;
								// With one result, index 0 is used; with two or more, any of them
								// is chosen at random.
								if(results.length() >= 2)
								{
									index = rnd.nextInt(results.length());
								}
								resultMessage = results.getJSONObject(index).getString("reply");
								if(TextUtils.isEmpty(resultMessage))
								{
									// 空の場合
									resultMessage = getString(R.string.txt_empty_interpretation);
								}
								boolResult = true;
							}
						}
						else
						{
							// APIエラー
							throw new Exception("API Error:" + json.getString("message"));
						}
			        }
			        catch (JSONException e)
			        {
			        	// JSON解析失敗時は空応答として終了
			        	resultMessage = getString(R.string.txt_empty_interpretation);
			        	// Unparsable JSON, or a missing status, results, reply or message field,
			        	// ends with the empty-reply text and skips both the answer table and the
			        	// nickname step.
			        	return true;
			        }
		            
		            // 会話リストから抜き出した「回答」の文字列に対してランダムに応答作成(正規表現)
					Iterator<Map.Entry<String, String>> iterator1 = mAnswerMap.entrySet().iterator();
					while(iterator1.hasNext())
					{
						// マッチング
						Map.Entry<String, String> entry = iterator1.next();
						p = Pattern.compile(entry.getKey());
						m = p.matcher(resultMessage);
						if(m.find())
						{
							String result = entry.getValue();
							String[] assignments = result.split(",");
							if(assignments.length > 0)
							{
								// ランダムに応答
								int index = rnd.nextInt(assignments.length);
								result = assignments[index];
							}
							
							// 応答情報を保存し、応答文章を表示
							resultMessage = result;
							break;
						}
					}
					
					// ニックネーム対応
					resultMessage = applyNickname(resultMessage);
					boolResult = true;
            	}
            	else
            	{
            		throw new Exception("HTTP Error:" + httpStatusCode);
            	}
			}
	        catch (IOException e)
	        {
	        	e.printStackTrace();
	        	// A connection or read failure leaves resultMessage at its default (＞＜), so the
	        	// user sees that face in the list plus a toast.
	        	errorMessage = getString(R.string.msg_sever_connect_error) + "\n\n" + e.getMessage().replace("api.a3rt.recruit.co.jp", "script.google.com");
	        	boolResult = false;
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        	errorMessage = getString(R.string.msg_sever_error) + "\n\n" + e.getMessage().replace("api.a3rt.recruit.co.jp", "script.google.com");
	        	boolResult = false;
	        }
	        finally
			{
				if (out != null)
				{
					try { out.close(); } catch (IOException exx) {}
				}
	        	if (inReader != null)
	        	{
	        		try { inReader.close(); } catch (IOException exx) {}
	        	}
	        	if (connection != null)
				{
					connection.disconnect();
				}
			}
			// Is false only after an error; onPostExecute then shows errorMessage as a toast and
			// still posts resultMessage.
			return boolResult;
		}

		/**
		 * Records the exchange, shows it, speaks it and picks a picture, then re-arms the timers
		 * unless the screen is paused.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(!mIsFinish)
			{
				// ビューロック解除
				setLockView(false);

				if(!result)
				{
					// エラーの場合はエラー内容をトースト表示
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
				}

				// 会話内容を記録
		    	EditText edt = (EditText)findViewById(R.id.text_input);
		    	// Reads the field again rather than keeping args[0]. This works because mClickSend
		    	// never clears the field, and the text is converted the same way the question was.
		    	String content = edt.getText().toString().trim();
				InteractiveData data = new InteractiveData(Uti.convertQuery(content, mFormatMap), resultMessage);
				mInteractiveList.add(data);

				// 返答を補完
				if(sListItemManager != null)
				{
					sListItemManager.setInterpretationResultParam(resultMessage, false);
				    speak(resultMessage);
				    setCharaImage(resultMessage);
					scrollToBottom();
				}

				// 一時停止中は onResume で再登録する
				if(!mIsPaused)
				{
					// 無会話自動応答タイマー再登録
					setIdleInteractive();

					// 時間応答タイマー再登録
					setTimeInteractive();
				}
			}
		}
	};

	/**
	 * Sends the whole recorded conversation to a remote script and shows the returned text in a
	 * dialog. errorMessage starts as the not-enough-text message, which is what the toast shows
	 * when the conversation is too short or the script rejects it.
	 */
	private class StartPersonalityAnalysisAPI extends AsyncTask<String, Integer, Boolean>
	{
		// 結果メッセージ
		String resultMessage = "(＞＜)";
		String errorMessage = getString(R.string.message_personality_analysis_not_enough);

		@Override
		protected Boolean doInBackground(String... params)
		{
			// 各自動応答タイマをいったん止める(分析中に不意に応答が発生しないよう)
	    	mHandler.removeMessages(MSG_ID_IDLE_INTERACTIVE);
	    	mHandler.removeMessages(MSG_ID_TIME_INTERACTIVE);

			// 会話リストを連結
			StringBuffer sentence = new StringBuffer();
			Iterator<InteractiveData> iterator = mInteractiveList.iterator();
			while (iterator.hasNext())
			{
				InteractiveData data = iterator.next();
				sentence.append(data.question + "\n" + data.answer + "\n");
			}
			
			// 150文字以上の場合のみAPIを実行
			int length = sentence.length();
			// Needs at least 150 characters in total, newlines included. Worked case: each こんにちは
			// pair adds 12 characters (5, a newline, 5, a newline), so 12 pairs give 144 and are
			// refused, while 13 give 156 and are sent.
			if (length >= 150)
			{
				HttpsURLConnection connection = null;
				DataOutputStream out = null;
				InputStreamReader inReader = null;

				// リトライ 3回実施
				boolean result = true;
				// Only a 405 reply moves on to another attempt. Any other outcome, success or
				// failure, returns after that attempt, and three 405 replies in a row fall out of
				// the loop to return false.
				for (int i = 0; i < 3; i++)
				{
					try
					{
						URI uri = new URI("https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec");
						URL url = uri.toURL();
						connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestMethod("POST");
						connection.setConnectTimeout(10000);
						connection.setReadTimeout(30000);
						connection.setDoInput(true);
						connection.setDoOutput(true);
						// setFollowRedirects is static and sets the default for every
						// HttpURLConnection created afterwards in the process.
						HttpURLConnection.setFollowRedirects(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						connection.connect();
	
						// パラメータをエンコードして送信
						String postParams = "text=" + URLEncoder.encode(sentence.toString(), "UTF-8");
						out = new DataOutputStream(connection.getOutputStream());
						out.write(postParams.getBytes("UTF-8"));
	
						// 応答コード取得
						int httpStatusCode = connection.getResponseCode();
						if (httpStatusCode == HttpURLConnection.HTTP_OK)
						{
							// Body内容を回答に設定
							InputStream in = connection.getInputStream();
							inReader = new InputStreamReader(in, "UTF-8");
							StringBuilder stringBody = new StringBuilder();
							int bytes;
							char[] buffer = new char[1024];
							while (!mIsFinish && (bytes = inReader.read(buffer, 0, buffer.length)) >= 0)
							{
								stringBody.append(buffer, 0, bytes);
							}
							// A body containing The number of words counts as failure;
							// errorMessage is left unchanged, so the toast shows the not-enough
							// message.
							resultMessage = stringBody.toString();
							
							// エラー文言が含まれたときは失敗とする
							if(resultMessage.contains("The number of words"))
							{
								result = false;
							}
						}
						else if (httpStatusCode == HttpURLConnection.HTTP_BAD_METHOD)
						{
							// リトライ
							continue;
						}
						else
						{
							throw new Exception("HTTP Error:" + httpStatusCode);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						errorMessage = getString(R.string.msg_sever_connect_error) + "\n\n" + e.getMessage();
						result = false;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						errorMessage = getString(R.string.msg_sever_error) + "\n\n" + e.getMessage();
						result = false;
					}
					finally
					{
						if (out != null)
						{
							try { out.close(); } catch (IOException exx) {}
						}
						if (inReader != null)
						{
							try { inReader.close(); } catch (IOException exx) {}
						}
						if (connection != null)
						{
							connection.disconnect();
						}
					}
					return result;
				}
			}
			return false;
		}

		/**
		 * mWaitDialog is null after the user cancels the wait dialog, so a cancelled analysis
		 * shows neither a result nor an error. The timers are re-armed either way, since
		 * doInBackground removed them.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			// 実行中のダイアログを閉じ(キャンセルされている場合はダイアログがないため対象外)、結果表示
			if(!mIsFinish && mWaitDialog != null)
			{
				try { mWaitDialog.dismiss(); } catch(Exception ex) {} finally { mWaitDialog = null; }

				// 失敗時はエラー内容をトースト表示
				if(!result)
				{
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					new AlertDialog.Builder(MainActivity.this).setTitle(R.string.menu_personality_analysis)
										.setMessage(resultMessage).show();
				}
			}

			// ダイアログがキャンセルされていても再登録する(一時停止中は onResume で再登録する)
			if(!mIsFinish && !mIsPaused)
			{
				// 無会話自動応答タイマー再登録
				setIdleInteractive();

				// 時間応答タイマー再登録
				setTimeInteractive();
			}
		}
	};

	/**
	 * Holds one exchange: the input after Uti.convertQuery and the reply as stored for display,
	 * markup included.
	 */
	private class InteractiveData
	{
		public String question;
		public String answer;

		public InteractiveData(String question, String answer)
		{
			this.question = question;
			this.answer = answer;
		}
	}

	/**
	 * Creates a new engine in the static mTts and configures it in onInit, which the engine calls
	 * once it is ready. Japanese must report at least LANG_AVAILABLE, or the engine is shut down.
	 * Failure toasts appear only when speech is enabled. When speech is true, a test phrase is
	 * spoken after setup.
	 */
	private void startTextToSpeech(final boolean speech)
	{
		mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener()
		{
			public void onInit(int status)
			{
				if(status == TextToSpeech.SUCCESS)
				{
					try
					{
						// 日本語が使えるか確認
						Locale locale = Locale.JAPANESE;
						int ret = mTts.isLanguageAvailable(locale);
						// LANG_AVAILABLE is 0 and the missing-data and not-supported codes are
						// negative, so any negative result counts as unusable, while the positive
						// country-level codes pass.
						if (ret < TextToSpeech.LANG_AVAILABLE)
						{
							stopTextToSpeech();
							if (mSpeechEnabled)
							{
								// runOnUiThread makes sure the Toast is shown from the UI thread,
								// whatever thread calls onInit.
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(getApplicationContext(), R.string.message_fail_speech, Toast.LENGTH_LONG).show();
									}
								});
							}
							return;
						}
						
						// 日本語で初期化
						mTts.setLanguage(locale);
						
				        // 音声レベルをセット
				        mTts.setSpeechRate((float)mSpeechRate / 10);
				        mTts.setPitch((float)mSpeechPitch / 10);

						// 引数指定時はテストで喋らせる
						if(speech)
						{
							mTts.speak(getString(R.string.speech_test), TextToSpeech.QUEUE_FLUSH, null);
						}
					}
					catch(Exception ex)
					{
						stopTextToSpeech();
						
						if(mSpeechEnabled)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(getApplicationContext(), R.string.message_fail_speech, Toast.LENGTH_LONG).show();
								}
					        });
						}
					}
				}
				else
				{
					stopTextToSpeech();
					
					if(mSpeechEnabled)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// 音声合成失敗のアラートを出す
								Toast.makeText(getApplicationContext(), R.string.message_fail_speech, Toast.LENGTH_LONG).show();
							}
				        });
					}
				}
			}
		});
	}

	/**
	 * Errors from shutdown are ignored and mTts is nulled in every case, so speak does nothing
	 * until a new engine is started.
	 */
	private void stopTextToSpeech()
	{
		if(mTts != null)
		{
			// 音声合成完了
			try
			{
				mTts.shutdown();
			}
			catch(Exception ex)
			{
				
			}
			finally
			{
				mTts = null;
			}
		}
	}
	
	private void speak(String content)
	{
		// 発声許可されていないときは何もしない
		if(mTts != null && mSpeechEnabled)
		{
			// QUEUE_ADD puts the text behind anything still being spoken instead of cutting it
			// off; the text is first passed through Uti.speechConvert with mSpeechMap.
			mTts.speak(Uti.speechConvert(mSpeechMap, content), TextToSpeech.QUEUE_ADD, null);
		}
	}
	
	/**
	 * 139 picture resources. mCharaMap values count from 1, so the value 5 selects index 4, which
	 * is ai5.
	 */
	private int[] mCharaImages = {
				R.drawable.ai1,   R.drawable.ai2,   R.drawable.ai3,   R.drawable.ai4,   R.drawable.ai5,
				R.drawable.ai6,   R.drawable.ai7,   R.drawable.ai8,   R.drawable.ai9,   R.drawable.ai10,
				R.drawable.ai11,  R.drawable.ai12,  R.drawable.ai13,  R.drawable.ai14,  R.drawable.ai15,
				R.drawable.ai16,  R.drawable.ai17,  R.drawable.ai18,  R.drawable.ai19,  R.drawable.ai20,
				R.drawable.ai21,  R.drawable.ai22,  R.drawable.ai23,  R.drawable.ai24,  R.drawable.ai25,
				R.drawable.ai26,  R.drawable.ai27,  R.drawable.ai28,  R.drawable.ai29,  R.drawable.ai30,
				R.drawable.ai31,  R.drawable.ai32,  R.drawable.ai33,  R.drawable.ai34,  R.drawable.ai35,
				R.drawable.ai36,  R.drawable.ai37,  R.drawable.ai38,  R.drawable.ai39,  R.drawable.ai40,
				R.drawable.ai41,  R.drawable.ai42,  R.drawable.ai43,  R.drawable.ai44,  R.drawable.ai45,
				R.drawable.ai46,  R.drawable.ai47,  R.drawable.ai48,  R.drawable.ai49,  R.drawable.ai50,
				R.drawable.ai51,  R.drawable.ai52,  R.drawable.ai53,  R.drawable.ai54,  R.drawable.ai55,
				R.drawable.ai56,  R.drawable.ai57,  R.drawable.ai58,  R.drawable.ai59,  R.drawable.ai60,
				R.drawable.ai61,  R.drawable.ai62,  R.drawable.ai63,  R.drawable.ai64,  R.drawable.ai65,
				R.drawable.ai66,  R.drawable.ai67,  R.drawable.ai68,  R.drawable.ai69,  R.drawable.ai70,
				R.drawable.ai71,  R.drawable.ai72,  R.drawable.ai73,  R.drawable.ai74,  R.drawable.ai75,
				R.drawable.ai76,  R.drawable.ai77,  R.drawable.ai78,  R.drawable.ai79,  R.drawable.ai80,
				R.drawable.ai81,  R.drawable.ai82,  R.drawable.ai83,  R.drawable.ai84,  R.drawable.ai85,
				R.drawable.ai86,  R.drawable.ai87,  R.drawable.ai88,  R.drawable.ai89,  R.drawable.ai90,
				R.drawable.ai91,  R.drawable.ai92,  R.drawable.ai93,  R.drawable.ai94,  R.drawable.ai95,
				R.drawable.ai96,  R.drawable.ai97,  R.drawable.ai98,  R.drawable.ai99,  R.drawable.ai100,
				R.drawable.ai101, R.drawable.ai102, R.drawable.ai103, R.drawable.ai104, R.drawable.ai105,
				R.drawable.ai106, R.drawable.ai107, R.drawable.ai108, R.drawable.ai109, R.drawable.ai110,
				R.drawable.ai111, R.drawable.ai112, R.drawable.ai113, R.drawable.ai114, R.drawable.ai115,
				R.drawable.ai116, R.drawable.ai117, R.drawable.ai118, R.drawable.ai119,	R.drawable.ai120,
				R.drawable.ai121, R.drawable.ai122, R.drawable.ai123, R.drawable.ai124, R.drawable.ai125,
				R.drawable.ai126, R.drawable.ai127, R.drawable.ai128, R.drawable.ai129, R.drawable.ai130,
				R.drawable.ai131, R.drawable.ai132, R.drawable.ai133, R.drawable.ai134, R.drawable.ai135,
				R.drawable.ai136, R.drawable.ai137, R.drawable.ai138, R.drawable.ai139 };
	/**
	 * Index of the picture now shown; the tap-to-enlarge dialog uses it too.
	 */
	private int mCharaIndex = 0;

	/**
	 * Chooses the picture in three steps: first the mCharaMap regex that matches the reply, then
	 * the first that matches the current input after Uti.convertQuery, then a random picture. A
	 * step counts as failed when it leaves the index at -1 or past the end of the array.
	 */
	private void setCharaImage(String result)
	{
		Random rnd = new Random();
		try
		{
			// キャラ画像を応答文に照らし合わせて選択し、存在しない場合は入力文に照らし合わせて選択
			// どちらにもなければランダムで
			mCharaIndex = -1;
			Iterator<Map.Entry<String, String>> iterator = mCharaMap.entrySet().iterator();
			while(iterator.hasNext())
			{
				// マッチング
				Map.Entry<String, String> entry = iterator.next();
				Pattern p = Pattern.compile(entry.getKey());
				Matcher m = p.matcher(result);
				if(m.find())
				{
					result = entry.getValue();
					// Worked case: the value 3,7,12 picks one of three, say 7, giving index 6. The
					// value 200 gives 199, beyond the 139 pictures, so the input text is tried
					// next.
					String[] assignments = result.split(",");
					if(assignments.length == 0)
					{
						// 単一のキャラ
						mCharaIndex = Integer.parseInt(result) - 1;
					}
					else
					{
						// ランダムのキャラ
						int index = rnd.nextInt(assignments.length);
						mCharaIndex = Integer.parseInt(assignments[index]) - 1;
					}
					break;
				}
			}
			// A value of 0 also gives -1 and so counts as no match.
			if(mCharaIndex == -1 || mCharaIndex >= mCharaImages.length)
			{
				EditText edt = (EditText)findViewById(R.id.text_input);
				String request = Uti.convertQuery(edt.getText().toString().trim(), mFormatMap);
				
				iterator = mCharaMap.entrySet().iterator();
				while(iterator.hasNext())
				{
					// マッチング
					Map.Entry<String, String> entry = iterator.next();
					Pattern p = Pattern.compile(entry.getKey());
					Matcher m = p.matcher(request);
					if(m.find())
					{
						result = entry.getValue();
						String[] assignments = result.split(",");
						if(assignments.length == 0)
						{
							// 単一のキャラ
							mCharaIndex = Integer.parseInt(result) - 1;
						}
						else
						{
							// ランダムのキャラ
							int index = rnd.nextInt(assignments.length);
							mCharaIndex = Integer.parseInt(assignments[index]) - 1;
						}						
						break;
					}
				}
			}
			if(mCharaIndex == -1 || mCharaIndex >= mCharaImages.length)
			{
				mCharaIndex = rnd.nextInt(mCharaImages.length);
			}
		}
		catch(Exception ex)
		{
			// A non-numeric value throws NumberFormatException, and the picture is then chosen at
			// random.
			ex.printStackTrace();
			mCharaIndex = rnd.nextInt(mCharaImages.length);
		}
		finally
		{
			// Runs in every case, once the index has been set by one of the steps or by the catch.
			ImageView img = (ImageView)findViewById(R.id.img_chara);
			img.setImageResource(mCharaImages[mCharaIndex]);
		}
	}

	/**
	 * Cancels and then posts, so each call restarts the full countdown. With the default interval,
	 * three minutes without a touch, keystroke or reply produce an idle line. When the feature is
	 * disabled, the call only cancels.
	 */
	private void setIdleInteractive()
	{
		// 無会話条件時間で自動応答起動(キャンセル→登録)
		mHandler.removeMessages(MSG_ID_IDLE_INTERACTIVE);
		if(mIdleInteractiveEnabled)
		{
			mHandler.sendEmptyMessageDelayed(MSG_ID_IDLE_INTERACTIVE, mIdleInteractiveInterval);
		}
	}

	/**
	 * Polls instead of scheduling the hour directly: one tick every 300 ms, each handled tick
	 * posting the next, until the feature is disabled or the message is removed.
	 */
	private void setTimeInteractive()
	{
		// 時刻による自動応答起動(キャンセル→登録)
		mHandler.removeMessages(MSG_ID_TIME_INTERACTIVE);
		if(mTimeInteractiveEnabled)
		{
			mHandler.sendEmptyMessageDelayed(MSG_ID_TIME_INTERACTIVE, 300);
		}
	}

	/**
	 * Replaces every ご主人様 and あなた with nickname plus honorific, but only once a nickname exists.
	 * Worked case: nickname たろう and honorific さん turn あなたは元気？ into たろうさんは元気？.
	 */
	private String applyNickname(String text)
	{
		// ニックネーム対応(「ご主人様」「あなた」はニックネームが空でないときに反映させる)
		String result = text;
		if(!TextUtils.isEmpty(mNickname))
		{
			result = result.replaceAll("ご主人様|あなた", mNickname + mHonorific);
		}
		return result;
	}

	/**
	 * Shows at most one spinner; a call while one is up does nothing. The back key cancels it but
	 * touches outside do not, and cancelling nulls mWaitDialog so StartPersonalityAnalysisAPI
	 * discards its result.
	 */
	private void setWait(String message)
	{
		if(mWaitDialog == null)
		{
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitDialog.setCancelable(true);
			mWaitDialog.setCanceledOnTouchOutside(false);
			mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// キャンセル通知を受けたらダイアログを閉じる
					try { mWaitDialog.dismiss(); } catch(Exception ex) {} finally { mWaitDialog = null; }
				}
			});
			mWaitDialog.show();
		}
	}
}
