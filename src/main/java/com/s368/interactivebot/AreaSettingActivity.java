/*
 * Lets the user pick an area with two linked spinners and saves the choice to the default shared
 * preferences under "area_code" and "area_name". The first spinner's index lines up with both
 * AREA_CODES and mAreaNameArray. The second spinner is refilled from the mAreaNameArray resource
 * at that index. Picking a first-level entry with a single code saves that code and clears the
 * name. Entries holding a comma list defer the code until a second-level item maps it through
 * AREA_CODES_301_307 or AREA_CODES_353_356. The static getAreaCodeValue turns a stored code back
 * into a first-spinner label.
 */
package com.s368.interactivebot;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/** 地域設定画面 */
public class AreaSettingActivity extends AdViewActivity {
	
	/** 地域名配列リソースID */
	private static int[] mAreaNameArray = { 
			R.array.pref_area_2_301_307_item, R.array.pref_area_2_308_item, R.array.pref_area_2_309_item,
			R.array.pref_area_2_310_item, R.array.pref_area_2_311_item, R.array.pref_area_2_312_item,
			R.array.pref_area_2_313_item, R.array.pref_area_2_314_item, R.array.pref_area_2_315_item,
			R.array.pref_area_2_316_item, R.array.pref_area_2_317_item, R.array.pref_area_2_318_item,
			R.array.pref_area_2_319_item, R.array.pref_area_2_320_item, R.array.pref_area_2_321_item,
			R.array.pref_area_2_322_item, R.array.pref_area_2_323_item, R.array.pref_area_2_324_item,
			R.array.pref_area_2_325_item, R.array.pref_area_2_326_item, R.array.pref_area_2_327_item,
			R.array.pref_area_2_328_item, R.array.pref_area_2_329_item, R.array.pref_area_2_330_item, 
			R.array.pref_area_2_331_item, R.array.pref_area_2_332_item, R.array.pref_area_2_333_item,
			R.array.pref_area_2_334_item, R.array.pref_area_2_335_item, R.array.pref_area_2_336_item,
			R.array.pref_area_2_337_item, R.array.pref_area_2_338_item, R.array.pref_area_2_339_item,
			R.array.pref_area_2_340_item, R.array.pref_area_2_341_item, R.array.pref_area_2_342_item,
			R.array.pref_area_2_343_item, R.array.pref_area_2_344_item, R.array.pref_area_2_345_item,
			R.array.pref_area_2_346_item, R.array.pref_area_2_347_item, R.array.pref_area_2_348_item,
			R.array.pref_area_2_349_item, R.array.pref_area_2_350_item, R.array.pref_area_2_351_item,
			R.array.pref_area_2_352_item, R.array.pref_area_2_353_356_item
	};
	
	/** 地域コード */
	private static final String[] AREA_CODES = {
			"301,302,303,304,305,306,307", "308", "309", "310", "311", "312", "313", "314", "315", "316", "317", "318",
			"319", "320", "321", "322", "323", "324", "325", "326", "327", "328", "329", "330", "331", "332", "333",
			"334", "335", "336", "337", "338", "339", "340", "341", "342", "343", "344", "345", "346", "347", "348",
			"349", "350", "351", "352", "353,354,355,356"
	};
	
	/** AREA_CODESの「301,302,303,304,305,306,307」が選択された時の、地域スピナー2の各項目に対応する地域コード */
	private static final String[] AREA_CODES_301_307 = {
	      "301", "302", "302", "303", "303", "303", "304", "304", "304", "305", "305", "306", "306", "306", "307", "307"
	};
	
	/** AREA_CODESの「353,354,355,356」が選択された時の、地域スピナー2の各項目に対応する地域コード */
	private static final String[] AREA_CODES_353_356 = { "353", "353", "353", "354", "355", "356", "356" };
	
	/** 地域コード */
	private String mAreaCode;
	
	/** 地域名 */
	private String mAreaName;
	
	/**
	 * Reads the saved area and fills both spinners to match it before attaching the listeners.
	 * Selection callbacks can still arrive for these initial selections, so each listener checks
	 * whether the value really changed before writing.
	 */
	@SuppressLint("InlinedApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area_setting);
		
		/* アクションバーにホームボタンを表示 (API Level 11 以上が必要) */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		/* 地域設定を取得 */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to "0" when no area has been saved; the value must parse as a decimal integer
		// for the switch below.
		mAreaCode = settings.getString("area_code", "0");
		mAreaName = settings.getString("area_name", "");

		/* 地域スピナーの領域を取得 */
		Spinner spinner_area_1 = (Spinner) findViewById(R.id.spinner_area_1);
		Spinner spinner_area_2 = (Spinner) findViewById(R.id.spinner_area_2);
		
		/* 地域スピナーを設定 */
		ArrayAdapter<CharSequence> adapter_area_1 = ArrayAdapter.createFromResource(this, R.array.pref_area_1_item,
				android.R.layout.simple_spinner_item);
		adapter_area_1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_area_1.setAdapter(adapter_area_1);
		int position = 0;

		// Maps the saved code to a first-spinner index, which also picks the resource array for
		// the second spinner. Codes 301 to 307 share index 0, and 353 to 356 share index 46. Any
		// code not listed leaves position at 0.
		switch (Integer.parseInt(mAreaCode)) {
		// The default "0" falls through to the 319 case, so a first run starts on index 12.
		case 0:
			/* 初期値と同じ */
		case 319:
			position = 12;
			break;
		case 301:
		case 302:
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
			position = 0;
			break;
		case 308:
			position = 1;
			break;
		case 309:
			position = 2;
			break;
		case 310:
			position = 3;
			break;
		case 311:
			position = 4;
			break;
		case 312:
			position = 5;
			break;
		case 313:
			position = 6;
			break;
		case 314:
			position = 7;
			break;
		case 315:
			position = 8;
			break;
		case 316:
			position = 9;
			break;
		case 317:
			position = 10;
			break;
		case 318:
			position = 11;
			break;
		case 320:
			position = 13;
			break;
		case 321:
			position = 14;
			break;
		case 322:
			position = 15;
			break;
		case 323:
			position = 16;
			break;
		case 324:
			position = 17;
			break;
		case 325:
			position = 18;
			break;
		case 326:
			position = 19;
			break;
		case 327:
			position = 20;
			break;
		case 328:
			position = 21;
			break;
		case 329:
			position = 22;
			break;
		case 330:
			position = 23;
			break;
		case 331:
			position = 24;
			break;
		case 332:
			position = 25;
			break;
		case 333:
			position = 26;
			break;
		case 334:
			position = 27;
			break;
		case 335:
			position = 28;
			break;
		case 336:
			position = 29;
			break;
		case 337:
			position = 30;
			break;
		case 338:
			position = 31;
			break;
		case 339:
			position = 32;
			break;
		case 340:
			position = 33;
			break;
		case 341:
			position = 34;
			break;
		case 342:
			position = 35;
			break;
		case 343:
			position = 36;
			break;
		case 344:
			position = 37;
			break;
		case 345:
			position = 38;
			break;
		case 346:
			position = 39;
			break;
		case 347:
			position = 40;
			break;
		case 348:
			position = 41;
			break;
		case 349:
			position = 42;
			break;
		case 350:
			position = 43;
			break;
		case 351:
			position = 44;
			break;
		case 352:
			position = 45;
			break;
		case 353:
		case 354:
		case 355:
		case 356:
			position = 46;
			break;
		}
		spinner_area_1.setSelection(position);

		// Built from the same index as the first spinner, so the second spinner lists only names
		// for that entry; for example, code 308 gives position 1 and the pref_area_2_308_item
		// array.
		ArrayAdapter<CharSequence> adapter_area_2 = ArrayAdapter.createFromResource(this, mAreaNameArray[position],
				android.R.layout.simple_spinner_item);
		adapter_area_2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_area_2.setAdapter(adapter_area_2);

		/* 地域名が未初期化ではない場合は地域スピナー2を設定する */
		if (!TextUtils.isEmpty(mAreaName)) {
			// Restores the saved name by matching its text against the adapter's items; an empty
			// name leaves the second spinner on its first item.
			spinner_area_2.setSelection(adapter_area_2.getPosition(mAreaName));
		}
		
		spinner_area_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Skips all work when the chosen entry already covers the current code, such as
				// index 0 while mAreaCode is "303", so an initial callback does not wipe the saved
				// name. Otherwise the code, the cleared name and a new second-spinner adapter are
				// all set together.
				if (!AREA_CODES[position].contains(mAreaCode)) {
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					
					// For a grouped entry this holds the comma list until a second-level pick
					// replaces it with a single code.
					mAreaCode = AREA_CODES[position];
					
					/* 地域コードが「,」を含まない場合は地域コードを保存する */
					if (!mAreaCode.contains(",")) {
						editor.putString("area_code", mAreaCode);
					}
					
					/* 地域名を保存する */
					mAreaName = "";
					editor.putString("area_name", mAreaName);
					editor.commit();
					
					Spinner spinner_area_2 = (Spinner) findViewById(R.id.spinner_area_2);
					
					ArrayAdapter<CharSequence> adapter_area_2 = ArrayAdapter.createFromResource(AreaSettingActivity.this,
							mAreaNameArray[position], android.R.layout.simple_spinner_item);
					adapter_area_2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Replacing the adapter resets the second spinner's selection. Its listener
					// then sees a name different from the just-cleared mAreaName and saves the new
					// name.
					spinner_area_2.setAdapter(adapter_area_2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		spinner_area_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

				// The saved name is the visible label text of the chosen item.
				String areaName = adapter.getAdapter().getItem(position).toString();

				/* 選択された項目の地域名が異なれば新しい地域名で更新する */
				if (!mAreaName.equals(areaName)) {
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					
					Spinner spinner_area_1 = (Spinner) findViewById(R.id.spinner_area_1);
					
					/* 地域スピナー1で複数の地域コードを持つ項目が選択されている場合は地域コードを保存する */
					if (AREA_CODES[spinner_area_1.getSelectedItemPosition()].contains(",")) {
						
						// The only grouped entries are index 0 and index 46, so anything not equal
						// to AREA_CODES[0] uses the 353-356 table. Each table holds one code per
						// second-spinner item. For example, position 3 under index 0 gives "303",
						// and position 4 under index 46 gives "355".
						if (AREA_CODES[spinner_area_1.getSelectedItemPosition()].equals(AREA_CODES[0])) {
							mAreaCode = AREA_CODES_301_307[position];
						} else {
							mAreaCode = AREA_CODES_353_356[position];
						}
						editor.putString("area_code", mAreaCode);
					}
					
					/* 地域名を保存する */
					mAreaName = areaName;
					// The name is saved whether or not the code changed, so for single-code
					// entries only the name is written here.
					editor.putString("area_name", mAreaName);
					editor.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {}
		});		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		
		// Returns true for every item, so all items count as handled; only the home button closes
		// the screen.
		switch (item.getItemId ()) {
			/* ActionBarのホームボタン */
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}
	
	/**
	 * 地域コードに対応する地域値を取得する。
	 * @param resources リソース
	 * @param areaCode 地域コード
	 * @return 地域値
	 */
	public static String getAreaCodeValue(Resources resources, String areaCode) {
		
		// Searches AREA_CODES in order and takes the label of the first entry containing areaCode
		// as a substring. For example, "312" matches index 5 and returns the sixth label of
		// pref_area_1_item. The empty string is returned when nothing matches.
		String areaCodeValue = "";
		String[] areaCodeValues = resources.getStringArray(R.array.pref_area_1_item);
		
		for (int i = 0; i < AREA_CODES.length; i++) {
			
			if (AREA_CODES[i].contains(areaCode)) {
				areaCodeValue = areaCodeValues[i];
				break;
			}			
		}
		return areaCodeValue;
	}
}
