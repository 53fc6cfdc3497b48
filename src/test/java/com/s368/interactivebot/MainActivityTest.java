/*
 * Drives MainActivity end to end under Robolectric, against a local server process started once
 * per class by StubServer.launch(). Each test starts the app through start(), which waits for the
 * first row. say() types text, sends it, and waits until the input field is enabled again, then
 * returns the last row. Other helpers open screens from the menu and come back by the up arrow,
 * replaying the pause, result and resume sequence. Every test begins with nickname タロウ and
 * honorific さん in default preferences.
 */
package com.s368.interactivebot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** 各機能を、スタンドインに対してアプリの起動 (MainActivity) から確かめる. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * One server process shared by all tests. serverErrorToastsAndShowsFirstMessage stops it and
	 * launches a new one, reassigning this field.
	 */
	private static Process sStub;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	/**
	 * Intent of the screen last opened by openFromMenu, handed back by returnFrom as the request
	 * of the delivered result.
	 */
	private Intent mScreenIntent;

	@BeforeClass
	public static void startStub() throws Exception {
		sStub = StubServer.launch();
	}

	@AfterClass
	public static void stopStub() {
		sStub.destroy();
	}

	@Before
	public void setUp() {
		// Set before every test because many expected replies contain "タロウさん";
		// emptyNicknameOpensNicknameScreenUntilSet overwrites it.
		prefs().edit().putString("nick_name", "タロウ").putString("honorific", "さん").commit();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** 条件が満たされるまでメインルーパーを回しながら待つ. */
	private static void waitFor(BooleanSupplier condition) {
		// Uses a wall-clock deadline of 20 seconds (20_000_000_000 ns) because the condition may
		// depend on the server answering. Each pass runs pending main-looper tasks, then sleeps 10
		// ms before checking again.
		long end = System.nanoTime() + 20_000_000_000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interruption fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	private LinearLayout base() {
		return (LinearLayout) mActivity.findViewById(R.id.conersation_base);
	}

	private TextView rowView(int index) {
		// Negative indexes count from the end. With 5 rows, -1 gives child 4 and -2 gives child 3.
		return (TextView) base().getChildAt(index < 0 ? base().getChildCount() + index : index);
	}

	private String row(int index) {
		return rowView(index).getText().toString();
	}

	private EditText input() {
		return (EditText) mActivity.findViewById(R.id.text_input);
	}

	/** アプリを起動し、起動時の文章が出るまで待つ. */
	private MainActivity start() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		// The first row is the start-up line, so its appearance means the app's start-up sequence
		// has produced output.
		waitFor(() -> base().getChildCount() > 0);
		return mActivity;
	}

	/** 入力して送信し、応答を待つ. */
	private String say(String text) {
		input().setText(text);
		mActivity.findViewById(R.id.btn_send).performClick();
		// Checks that the click disables the input at once. Re-enabling then marks that the reply
		// row is in place.
		assertFalse(input().isEnabled());
		waitFor(() -> input().isEnabled());
		return row(-1);
	}

	/** メニューを選び、起動された画面を開く. */
	private <T extends Activity> ActivityController<T> openFromMenu(int menuId, Class<T> type) {
		shadowOf(mActivity).clickMenuItem(menuId);
		// Robolectric records started activities instead of launching them. The target screen is
		// therefore built here from the recorded intent, after pausing the conversation screen as
		// a real launch would.
		mScreenIntent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(type.getName(), mScreenIntent.getComponent().getClassName());
		mController.pause();
		return Robolectric.buildActivity(type, mScreenIntent).setup();
	}

	/** 画面の上矢印で会話画面へ戻る. */
	private void returnFrom(ActivityController<? extends Activity> screen) {
		shadowOf(screen.get()).clickMenuItem(android.R.id.home);
		assertTrue(screen.get().isFinishing());
		screen.pause();
		// Delivers RESULT_CANCELED with no data to the conversation screen before it resumes, as
		// happens when returning by the up arrow.
		shadowOf(mActivity).receiveResult(mScreenIntent, Activity.RESULT_CANCELED, null);
		mController.resume();
	}

	/** 応答の行のリンクをタップする. */
	private void tapLink(TextView view, String label) {
		// Lays the view out at 2000 px wide with unconstrained height, so it has a Layout to map
		// coordinates through.
		view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, 2000, view.getMeasuredHeight());
		// Aims at the second character of the label so the tap lands inside the link span rather
		// than on its edge. For example, a label at index 10 gives offset 11.
		int offset = view.getText().toString().indexOf(label) + 1;
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		// Padding is added back because onTouchEvent subtracts it. The vertical middle of the line
		// is used so getLineForVertical picks that line.
		float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
		// Calls the shared movement method directly rather than dispatching a touch through the
		// view.
		MutableLinkMovementMethod.getInstance().onTouchEvent(view, (Spannable) view.getText(), event);
	}

	private Uri startedUri() {
		// Takes the next recorded started activity, removing it from the queue, and returns its
		// data URI.
		return shadowOf(mActivity).getNextStartedActivity().getData();
	}

	@Test
	public void startUpShowsBootLineWithNicknameSpeaksItAndCachesTheData() {
		// Speech is enabled and Japanese marked available before start, so the engine can be set
		// up. Its init callback is then fired by hand with SUCCESS.
		prefs().edit().putBoolean("speech_enabled", true).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
		start();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		String line = row(0);
		System.out.println("起動時の表示: " + line);
		// Either of the two start-up lines is accepted; both are built from the nickname and
		// honorific.
		assertTrue(line, line.equals("タロウさん、おかえりなさい") || line.equals("タロウさんに会えてうれしいです"));
		assertEquals(line, shadowOf(tts).getLastSpokenText());
		// A positive last_modify shows that the downloaded data's time was saved.
		assertTrue(prefs().getLong("last_modify", 0) > 0);
		assertNotNull(((ImageView) mActivity.findViewById(R.id.img_chara)).getDrawable());
	}

	@Test
	public void laterStartWithSameLastModifiedReadsSavedFile() throws Exception {
		start();
		// 保存ファイルを書き換え、次の起動がダウンロードではなくそれを使うことを確かめる
		try (ObjectOutputStream out = new ObjectOutputStream(mActivity.openFileOutput("interactivebot.dat", 0))) {
			// Writes eight objects in order: a one-element list at index 6 holding the line to
			// show, an empty list at index 4, and empty maps elsewhere. The second start must
			// display the line from this file.
			for (int i = 0; i < 8; i++) {
				out.writeObject(i == 6 ? new ArrayList<>(Arrays.asList("保存データです")) : i == 4 ? new ArrayList<String>()
						: new LinkedHashMap<String, String>());
			}
		}
		start();
		assertEquals("保存データです", row(0));
	}

	@Test
	public void firstStartWithoutLastModifiedDownloadsTheData() {
		// 更新時刻が 0 (Last-Modified 無しと同じ) のデータも、保存済みファイルの無い初回はダウンロードする
		File data = new File("stubs/interactivebot_v4.json");
		long modified = data.lastModified();
		// The served file's time is set to 0. The finally block restores the original time even if
		// an assertion fails.
		assertTrue(data.setLastModified(0));
		try {
			start();
			assertTrue(row(0), row(0).startsWith("タロウさん"));
		} finally {
			data.setLastModified(modified);
		}
	}

	@Test
	public void serverErrorToastsAndShowsFirstMessage() throws Exception {
		// Stops the server and waits for the process to exit, so the app's connection fails.
		sStub.destroy();
		sStub.waitFor();
		try {
			start();
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.msg_sever_connect_error)));
			assertEquals(string(R.string.txt_first_message), row(0));
			// last_modify is stored as 0 after the failed load.
			assertEquals(0, prefs().getLong("last_modify", -1));
		} finally {
			// A new server is launched for the following tests, and sStub now refers to it so
			// stopStub destroys the right process.
			sStub = StubServer.launch();
		}
	}

	@Test
	public void emptyNicknameOpensNicknameScreenUntilSet() {
		prefs().edit().putString("nick_name", "").commit();
		start();
		// With an empty nickname the app opens the nickname screen for a result. Cancelling that
		// screen shows the hint toast and opens it again.
		waitFor(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null);
		assertEquals(NicknameSettingActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(mActivity).receiveResult(new Intent(mActivity, NicknameSettingActivity.class), Activity.RESULT_CANCELED, null);
		assertEquals(string(R.string.hint_nickname), ShadowToast.getTextOfLatestToast());
		assertEquals(NicknameSettingActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void conversationShowsInputThenReplyAndSpeaksIt() {
		prefs().edit().putBoolean("speech_enabled", true).commit();
		start();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		int rows = base().getChildCount();
		// Whitespace-only input is not sent, so the row count stays the same.
		input().setText("   ");
		mActivity.findViewById(R.id.btn_send).performClick();
		assertEquals(rows, base().getChildCount());

		assertEquals("＼ ボブ ／", say("ボブって呼んでください"));
		assertEquals("ボブって呼んでください", row(-2));
		// The spoken text differs from the shown reply "＼ ボブ ／": speech gets the name with the
		// surrounding marks replaced by spaces.
		assertEquals(" ボブ ", shadowOf(tts).getLastSpokenText());
		assertEquals("こんにちは", say("こんにちはと言って"));

		// キーボードの送信アクションでも送る
		input().setText("おはよう");
		input().onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Right after the send action, the last row holds the progress text. The reply later
		// replaces it in that same row.
		assertEquals(string(R.string.txt_interpretation_progress), row(-1));
		waitFor(() -> input().isEnabled());
		assertEquals("おはようございます、タロウさん", row(-1));
		assertEquals(R.drawable.ai5, shadowOf(((ImageView) mActivity.findViewById(R.id.img_chara)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void todayInHistoryListsTemplateLinks() {
		start();
		String reply = say("今日は何の日");
		assertTrue(reply, reply.startsWith("今日はこんな日です"));
		assertTrue(reply, reply.contains("・ 1773年 - ボストン茶会事件が起こる。"));
		assertTrue(reply, reply.contains("建国記念日"));
		URLSpan[] spans = ((Spannable) rowView(-1).getText()).getSpans(0, reply.length(), URLSpan.class);
		assertEquals(10, spans.length);
		assertEquals("https://ja.wikipedia.org/api/rest_v1/page/summary/%E3%83%9C%E3%82%B9%E3%83%88%E3%83%B3%E8%8C%B6%E4%BC%9A%E4%BA%8B%E4%BB%B6",
				spans[1].getURL());
	}

	@Test
	public void weatherAsksForAreaUntilSetThenSearches() {
		start();
		// The second start() builds a fresh activity, so it reads the area just written to
		// preferences.
		assertEquals(string(R.string.txt_area_setting), say("今日の天気は？"));
		prefs().edit().putString("area_code", "319").putString("area_name", "東京地方").commit();
		start();
		assertEquals("晴れるといいですね", say("明日の天気を教えて"));
		// The search query joins the weather word, the prefecture looked up from code 319, and the
		// stored area name.
		assertEquals("天気 東京 東京地方", startedUri().getQueryParameter("q"));
	}

	@Test
	public void newsListsFeedItemsAsLinks() {
		start();
		String reply = say("今日のニュースを教えて");
		assertTrue(reply, reply.startsWith("お調べしました"));
		assertTrue(reply, reply.contains("新しい駅が開業"));
		assertTrue(reply, reply.contains("市内に新しい駅が開業し、記念式典が開かれました。"));
		assertTrue(reply, reply.contains("年末の大掃除のコツ"));
		URLSpan[] spans = ((Spannable) rowView(-1).getText()).getSpans(0, reply.length(), URLSpan.class);
		assertEquals("https://news.nicovideo.jp/watch/nw1001", spans[0].getURL());
		assertEquals(3, spans.length);
	}

	@Test
	public void lookUpGivesSummaryOrSearchLinkOrDisambiguation() {
		start();
		// Covers three cases: a found summary with its source line, a not-found reply offering a
		// search link, and an ambiguous term listing candidates with category entries left out.
		String reply = say("猫を調べて");
		assertTrue(reply, reply.contains("猫（ねこ）は、食肉目ネコ科ネコ属に分類される小型の哺乳類である。"));
		assertTrue(reply, reply.contains("Wikipedia:猫より引用"));

		reply = say("ドラゴンの意味を教えて");
		assertTrue(reply, reply.startsWith("ごめんなさい、よく分かりませんでした"));
		assertTrue(reply, reply.contains("ドラゴンをググる"));

		reply = say("ジャガーを調べて");
		assertTrue(reply, reply.startsWith("お調べしました"));
		assertTrue(reply, reply.contains("ジャガー (自動車) - イギリスの自動車ブランド。"));
		assertFalse(reply, reply.contains("Category"));
	}

	@Test
	public void questionPatternsFillGroupsAndPickChara() {
		start();
		String reply = say("猫が好き");
		// Either reply is accepted, and the character image must be one of the two drawables
		// paired with them.
		assertTrue(reply, reply.equals("猫のどこが好きですか？") || reply.equals("猫、いいですよね"));
		int chara = shadowOf(((ImageView) mActivity.findViewById(R.id.img_chara)).getDrawable()).getCreatedFromResId();
		assertTrue(chara == R.drawable.ai12 || chara == R.drawable.ai13);
		// 半角カナと会話フォーマットで変換してからパターンに照らす
		assertEquals("こんにちは、タロウさん", say("ｺﾝﾆﾁﾊ"));
		// マッチしなかった任意のグループは空になる
		assertEquals("明日、タロウさん", say("明日"));
	}

	@Test
	public void chatApiRepliesThroughAnswerPatterns() {
		start();
		// Replies go through the answer patterns; digit-only input gives the empty-interpretation
		// text.
		assertEquals("「散歩に行ったよ」なんですね", say("散歩に行ったよ"));
		assertEquals("うーん、タロウさんはどう思いますか？", say("宇宙の果ては？"));
		assertEquals(string(R.string.txt_empty_interpretation), say("12345"));
	}

	@Test
	public void chatApiErrorStatusToasts() {
		start();
		say("えーと");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.msg_sever_error)));
		// The toast carries the server's error message after the app's prefix.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("apikey and query are required"));
	}

	/**
	 * Native graphics mode gives a real text layout, so tap coordinates map to actual characters.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void linksAskAgainOrOpenBrowser() {
		start();
		say("今日は何の日");
		tapLink(rowView(-1), "ボストン茶会事件");
		// Tapping an internal link asks again: it sends "…を調べて" as new input and waits for that
		// answer.
		waitFor(() -> input().isEnabled() && row(-2).equals("ボストン茶会事件を調べて"));
		assertTrue(row(-1).startsWith("ごめんなさい"));

		say("ニュース");
		tapLink(rowView(-1), "冬の星空観察会");
		// A news link is not asked again; its URL becomes the data of a started activity.
		assertEquals(Uri.parse("https://news.nicovideo.jp/watch/nw1002"), startedUri());
	}

	@Test
	public void restartClearsConversationAndEraserClearsInput() {
		start();
		say("こんにちは");
		mActivity.findViewById(R.id.btn_restart).performClick();
		// Restart removes every row, including the start-up line.
		assertEquals(0, base().getChildCount());
		input().setText("消すもの");
		mActivity.findViewById(R.id.img_eraser).performClick();
		assertEquals("", input().getText().toString());
	}

	@Test
	public void tappingCharaShowsItLarge() {
		start();
		mActivity.findViewById(R.id.img_chara).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView large = (ImageView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The same constant state shows that the dialog's enlarged image uses the same drawable as
		// the small one.
		assertEquals(((ImageView) mActivity.findViewById(R.id.img_chara)).getDrawable().getConstantState(),
				large.getDrawable().getConstantState());
	}

	@Test
	public void idleRemarkAppearsAfterInterval() {
		// Hourly remarks are turned off so only the idle timer can add a row. idleFor advances
		// Robolectric's clock: at 59 s nothing appears, and one more second reaches the 60000 ms
		// interval.
		prefs().edit().putInt("idle_interactive_interval", 60000).putBoolean("time_interactive_enabled", false).commit();
		start();
		int rows = base().getChildCount();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59000));
		assertEquals(rows, base().getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		String line = row(-1);
		assertTrue(line, line.equals("タロウさん、何かお話ししませんか？") || line.equals("退屈ですね…"));
	}

	@Test
	@Config(instrumentedPackages = "com.s368.interactivebot")	// 時刻を Robolectric の時計で進める
	public void hourlyRemarkAtTheHour() {
		// Idle remarks are turned off so only the hourly timer can add a row.
		prefs().edit().putBoolean("idle_interactive_enabled", false).commit();
		start();
		// Moves the clock to 12:00 on the next day so an hour boundary is crossed. Running 600 ms
		// of looper time must then add exactly one row.
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(System.currentTimeMillis());
		next.set(Calendar.HOUR_OF_DAY, 12);
		next.set(Calendar.MINUTE, 0);
		next.add(Calendar.DAY_OF_MONTH, 1);
		SystemClock.setCurrentTimeMillis(next.getTimeInMillis());
		int rows = base().getChildCount();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(rows + 1, base().getChildCount());
		assertEquals("12:00\nお昼ごはんの時間です", row(-1));
	}

	@Test
	public void speechSettingsAreSavedAndAppliedOnReturn() {
		start();
		TextToSpeech conversationTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ActivityController<SpeechSettingActivity> screen = openFromMenu(R.id.menu_speeach_setting, SpeechSettingActivity.class);
		SpeechSettingActivity setting = screen.get();
		// The speech screen shows a dialog until its own engine reports init; firing SUCCESS
		// closes it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		SeekBar rate = (SeekBar) setting.findViewById(R.id.seekbar_rate);
		Button test = (Button) setting.findViewById(R.id.button_test);
		// The rate, pitch and test controls stay disabled until the enable box is checked.
		assertFalse(rate.isEnabled());
		assertFalse(test.isEnabled());
		((CheckBox) setting.findViewById(R.id.check_enabled)).setChecked(true);
		assertTrue(rate.isEnabled());
		assertTrue(setting.findViewById(R.id.seekbar_pitch).isEnabled());
		assertTrue(test.isEnabled());

		rate.setProgress(19);
		((SeekBar) setting.findViewById(R.id.seekbar_pitch)).setProgress(4);
		test.performClick();
		assertEquals(string(R.string.speech_test), shadowOf(tts).getLastSpokenText());
		setting.findViewById(R.id.button_setting).performClick();
		assertEquals(string(R.string.message_setting_complete), ShadowToast.getTextOfLatestToast());
		// Progress 19 is saved as 20 and progress 4 as 5, so stored values are one above the bar
		// position.
		assertEquals(20, prefs().getInt("speech_rate", 0));
		assertEquals(5, prefs().getInt("speech_pitch", 0));
		assertTrue(prefs().getBoolean("speech_enabled", false));

		returnFrom(screen);
		say("ボブって呼んで");
		// After return, speech still goes through the engine the conversation screen created
		// before opening settings.
		assertEquals(" ボブ ", shadowOf(conversationTts).getLastSpokenText());
	}

	@Test
	public void autoTalkSettingsAreSavedAndAppliedOnReturn() {
		start();
		ActivityController<AutoInteractiveSettingActivity> screen =
				openFromMenu(R.id.menu_auto_interactive_setting, AutoInteractiveSettingActivity.class);
		AutoInteractiveSettingActivity setting = screen.get();
		Spinner spinner = (Spinner) setting.findViewById(R.id.spinner_idle_interactive);
		// Eight interval choices, with the third selected by default; choice 0 stores 60000 ms.
		assertEquals(8, spinner.getCount());
		assertEquals(2, spinner.getSelectedItemPosition());
		((CheckBox) setting.findViewById(R.id.check_idle_interactive_enabled)).setChecked(false);
		// The checkbox disables the spinner and saves at once, without any confirm button.
		assertFalse(spinner.isEnabled());
		assertFalse(prefs().getBoolean("idle_interactive_enabled", true));
		((CheckBox) setting.findViewById(R.id.check_idle_interactive_enabled)).setChecked(true);
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60000, prefs().getInt("idle_interactive_interval", 0));
		((CheckBox) setting.findViewById(R.id.check_time_interactive_enabled)).setChecked(false);
		assertFalse(prefs().getBoolean("time_interactive_enabled", true));

		returnFrom(screen);
		int rows = base().getChildCount();
		// After return, 60 s of idle time adds one row, matching the interval chosen above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		assertEquals(rows + 1, base().getChildCount());
	}

	@Test
	public void areaSettingsSaveGroupedCodesAndFeedTheWeather() {
		start();
		ActivityController<AreaSettingActivity> screen = openFromMenu(R.id.menu_area_setting, AreaSettingActivity.class);
		AreaSettingActivity setting = screen.get();
		Spinner area1 = (Spinner) setting.findViewById(R.id.spinner_area_1);
		Spinner area2 = (Spinner) setting.findViewById(R.id.spinner_area_2);
		// Once the selection callbacks run, 東京 is selected and its code 319 is already saved.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("東京", area1.getSelectedItem());
		assertEquals("319", prefs().getString("area_code", ""));

		area1.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, area2.getCount());
		area2.setSelection(7);
		shadowOf(Looper.getMainLooper()).idle();
		// Each choice in the second spinner saves both code and name immediately.
		assertEquals("304", prefs().getString("area_code", ""));
		assertEquals("釧路", prefs().getString("area_name", ""));

		area1.setSelection(46);
		shadowOf(Looper.getMainLooper()).idle();
		area2.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("355", prefs().getString("area_code", ""));
		assertEquals("宮古島", prefs().getString("area_name", ""));

		returnFrom(screen);
		assertEquals("晴れるといいですね", say("天気"));
		// The query uses the prefecture for code 355 together with the saved sub-area name.
		assertEquals("天気 沖縄 宮古島", startedUri().getQueryParameter("q"));
	}

	@Test
	public void nicknameSettingsAreSavedAndUsedOnReturn() {
		start();
		ActivityController<NicknameSettingActivity> screen =
				openFromMenu(R.id.menu_nickname_setting, NicknameSettingActivity.class);
		EditText nickname = (EditText) screen.get().findViewById(R.id.edit_nickname);
		assertEquals("タロウ", nickname.getText().toString());
		assertEquals(string(R.string.hint_nickname), nickname.getHint().toString());
		nickname.setText("ジロウ");
		((EditText) screen.get().findViewById(R.id.edit_honorific)).setText("くん");
		// Both values are saved when the screen pauses inside returnFrom, before the conversation
		// screen resumes.
		returnFrom(screen);
		assertEquals("ジロウ", prefs().getString("nick_name", ""));
		assertEquals("くん", prefs().getString("honorific", ""));
		assertEquals("こんにちは、ジロウくん", say("こんにちは"));
	}

	@Test
	public void appInformationShowsVersion() {
		start();
		AppInfomationActivity screen = openFromMenu(R.id.menu_appinfo, AppInfomationActivity.class).get();
		// The label is built from R.string.label_version and the package versionName.
		assertEquals("バージョン 1.0", ((TextView) screen.findViewById(R.id.text_version)).getText().toString());
	}

	@Test
	public void requestScreenSendsTextToMailApp() {
		start();
		RequestActivity screen = openFromMenu(R.id.menu_interactive_request, RequestActivity.class).get();
		screen.findViewById(R.id.button_request).performClick();
		// An empty request is refused with a toast and starts no activity.
		assertEquals(string(R.string.message_request_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		((EditText) screen.findViewById(R.id.edit_request)).setText("しりとりを覚えてほしい");
		screen.findViewById(R.id.button_request).performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("しりとりを覚えてほしい", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void personalityAnalysisShowsProfile() {
		start();
		// Three long messages are sent so enough text exists for analysis; the result dialog
		// begins with the character count.
		for (int i = 0; i < 3; i++) {
			say("吾輩は猫である名前はまだ無いどこで生れたかとんと見当がつかぬ" + i + "と言って");
		}
		shadowOf(mActivity).clickMenuItem(R.id.menu_personality_analysis);
		// The analysis shows a progress dialog first. Once the latest dialog is another kind, the
		// result dialog is up.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString(), message.getText().toString().startsWith("文字数: 198"));
	}

	@Test
	public void personalityAnalysisNeedsEnoughConversation() {
		start();
		say("こんにちは");
		shadowOf(mActivity).clickMenuItem(R.id.menu_personality_analysis);
		// One short greeting is not enough text, so only the not-enough toast appears.
		waitFor(() -> string(R.string.message_personality_analysis_not_enough).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void privacyPolicyOpensInBrowser() {
		start();
		shadowOf(mActivity).clickMenuItem(R.id.menu_privacy_policy);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://bot-home.example/privacy.html"), intent.getData());
	}

	@Test
	public void upArrowOnEachScreenReturns() {
		start();
		int[] menus = { R.id.menu_speeach_setting, R.id.menu_auto_interactive_setting, R.id.menu_area_setting,
				R.id.menu_nickname_setting, R.id.menu_appinfo, R.id.menu_interactive_request };
		Class<?>[] screens = { SpeechSettingActivity.class, AutoInteractiveSettingActivity.class, AreaSettingActivity.class,
				NicknameSettingActivity.class, AppInfomationActivity.class, RequestActivity.class };
		for (int i = 0; i < menus.length; i++) {
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> screen = openFromMenu(menus[i], (Class<Activity>) screens[i]);
			// For the speech screen, its engine init is answered with ERROR so that callback has
			// run before returning.
			if (screen.get() instanceof SpeechSettingActivity) {
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
			}
			// Each screen must be finishing after the up arrow, which returnFrom checks.
			returnFrom(screen);
		}
	}
}
