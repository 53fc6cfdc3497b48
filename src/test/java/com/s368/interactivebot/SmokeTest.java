package com.s368.interactivebot;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.btn_send));
		Robolectric.buildActivity(AreaSettingActivity.class).setup();
		Robolectric.buildActivity(SpeechSettingActivity.class).setup();
		Robolectric.buildActivity(AutoInteractiveSettingActivity.class).setup();
		Robolectric.buildActivity(NicknameSettingActivity.class).setup();
		Robolectric.buildActivity(AppInfomationActivity.class).setup();
		Robolectric.buildActivity(RequestActivity.class).setup();
	}
}
