/*
 * Builds the conversation as TextView rows appended to one LinearLayout. Input lines are plain
 * text aligned to the end, and replies are HTML aligned to the start with tappable links. A reply
 * usually fills the placeholder row added by setInterpretationProgress. That row stays in
 * mProgressView until a final reply or clearAll releases it.
 */
package com.s368.interactivebot;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 会話リストの要素を操作するマネージャー.
 * <p>
 * 入力文と応答文を1行ずつTextViewとして会話ベースへ追加する. 応答文はHTMLとして表示する.
 * </p>
 */
public class ListItemManager {

	/** 入力文の背景色. */
	private static final int COLOR_INPUT = Color.rgb(0xDC, 0xF0, 0xFF);
	/** 応答文の背景色. */
	private static final int COLOR_RESULT = Color.rgb(0xFF, 0xEB, 0xF5);

	/** アクティビティ. */
	private Activity mActivity;
	/** 会話ベースレイアウト. */
	private LinearLayout mBaseLayout;
	/** 応答待ちの行(無い場合はnull). */
	private TextView mProgressView;

	/**
	 * コンストラクタ.
	 * @param activity アクティビティ
	 * @param baseLayout 会話ベースレイアウト
	 */
	public ListItemManager(Activity activity, LinearLayout baseLayout) {
		mActivity = activity;
		mBaseLayout = baseLayout;
	}

	/**
	 * 入力文の行を追加する.
	 * @param text 入力文
	 */
	public void setInputResult(String text) {
		TextView view = addRow(Gravity.END, COLOR_INPUT);
		view.setText(text);
	}

	/**
	 * 解析中の行を追加する.
	 */
	public void setInterpretationProgress() {
		// Replaces any earlier placeholder reference, so an older placeholder row stays in the
		// layout with its progress text.
		mProgressView = addRow(Gravity.START, COLOR_RESULT);
		mProgressView.setText(R.string.txt_interpretation_progress);
	}

	/**
	 * 応答文を解析中の行へ反映する(解析中の行が無い場合は新しい行を追加).
	 * @param text 応答文(HTML)
	 * @param isContinue true: 行を解析中のまま残す
	 */
	public void setInterpretationResultParam(String text, boolean isContinue) {
		// With no pending placeholder, for example after clearAll or a previous final reply, a new
		// row is added so the reply still gets shown.
		TextView view = mProgressView;
		if (view == null) {
			view = addRow(Gravity.START, COLOR_RESULT);
		}
		setHtml(view, text);
		// When isContinue is true the same row is kept, so the next call overwrites this text in
		// place.
		if (!isContinue) {
			mProgressView = null;
		}
	}

	/**
	 * 起動時の文章の行を追加する.
	 * @param text 文章(HTML)
	 */
	public void setFirstMessage(String text) {
		setHtml(addRow(Gravity.START, COLOR_RESULT), text);
	}

	/**
	 * 全ての行を消去する.
	 */
	public void clearAll() {
		mBaseLayout.removeAllViews();
		mProgressView = null;
	}

	/**
	 * HTMLを設定し、リンクのタップを有効にする.
	 */
	private void setHtml(TextView view, String text) {
		view.setText(Html.fromHtml(text));
		// The shared MutableLinkMovementMethod is used, so link taps go to whichever listener it
		// currently holds.
		view.setMovementMethod(MutableLinkMovementMethod.getInstance());
	}

	/**
	 * 行を追加する.
	 */
	private TextView addRow(int gravity, int color) {
		TextView view = new TextView(mActivity);
		view.setBackgroundColor(color);
		view.setTextColor(Color.BLACK);
		// Padding and margins are given in raw pixels, not dp.
		view.setPadding(16, 8, 16, 8);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = gravity;
		lp.setMargins(0, 8, 0, 8);
		mBaseLayout.addView(view, lp);
		return view;
	}
}
