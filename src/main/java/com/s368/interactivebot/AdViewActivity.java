package com.s368.interactivebot;

import android.app.Activity;

/**
 * 全画面の基底アクティビティ.
 * <p>
 * 広告表示用の基底クラス. 広告SDKは入手できないため、広告を表示しない素のアクティビティとしている.
 * </p>
 */
public class AdViewActivity extends Activity {
}
