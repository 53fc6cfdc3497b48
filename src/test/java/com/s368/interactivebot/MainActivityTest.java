package com.s368.interactivebot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** 会話画面の各機能を、スタンドインに対してアプリの起動から確かめる. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static Process sStub;
	private MainActivity mActivity;

	@BeforeClass
	public static void startStub() throws Exception {
		sStub = StubServer.launch();
	}

	@AfterClass
	public static void stopStub() {
		sStub.destroy();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** 条件が満たされるまでメインルーパーを回しながら待つ. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private LinearLayout base() {
		return (LinearLayout) mActivity.findViewById(R.id.conersation_base);
	}

	private String row(int index) {
		return ((TextView) base().getChildAt(index < 0 ? base().getChildCount() + index : index)).getText().toString();
	}

	/** アプリを起動し、起動時の文章が出るまで待つ. */
	private MainActivity start() {
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> base().getChildCount() > 0);
		return mActivity;
	}

	@Test
	public void startUpShowsBootLineWithNicknameAndSpeaksIt() {
		prefs().edit().putString("nick_name", "タロウ").putString("honorific", "さん").putBoolean("speech_enabled", true).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
		start();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		String line = row(0);
		System.out.println("起動時の表示: " + line);
		assertTrue(line, line.equals("タロウさん、おかえりなさい") || line.equals("タロウさんに会えてうれしいです"));
		assertEquals(line, shadowOf(tts).getLastSpokenText());
		assertTrue(mActivity.getFileStreamPath("interactivebot.dat").length() > 0);
		assertTrue(prefs().getLong("last_modify", 0) > 0);
		assertNotNull(((android.widget.ImageView) mActivity.findViewById(R.id.img_chara)).getDrawable());
	}
}
