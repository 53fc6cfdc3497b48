/*
 * Checks that AreaSettingActivity.getAreaCodeValue maps an area code to its prefecture name
 * through the app's resources. This includes codes that share one prefecture. An unknown code
 * gives an empty string.
 */
package com.s368.interactivebot;

import static org.junit.Assert.*;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 地域コードから都道府県名を引く規則. */
@RunWith(RobolectricTestRunner.class)
public class AreaSettingActivityTest {

	@Test
	public void areaCodeValueFindsPrefectureIncludingGroupedCodes() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("北海道", AreaSettingActivity.getAreaCodeValue(res, "305"));
		assertEquals("青森", AreaSettingActivity.getAreaCodeValue(res, "308"));
		assertEquals("鹿児島", AreaSettingActivity.getAreaCodeValue(res, "352"));
		assertEquals("沖縄", AreaSettingActivity.getAreaCodeValue(res, "356"));
		// "999" matches no entry, so the result is "" rather than null.
		assertEquals("", AreaSettingActivity.getAreaCodeValue(res, "999"));
	}
}
