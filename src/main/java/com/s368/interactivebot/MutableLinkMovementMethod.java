/*
 * Intercepts link taps in TextViews. On a finger-up over a URLSpan, it passes the span's URL to
 * the registered listener instead of letting LinkMovementMethod act on it. One lazily created
 * instance is shared, so a listener set by any caller applies to every view that uses it.
 */
package com.s368.interactivebot;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * リンクのタップをリスナーへ通知するMovementMethod.
 * <p>
 * URLSpanがタップされたときはリンク先を開かず、そのUriをリスナーへ渡す.
 * </p>
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

	/** リンクタップ通知リスナー. */
	public interface OnUrlClickListener {
		void onUrlClick(TextView widget, Uri uri);
	}

	/** 共有インスタンス. */
	private static MutableLinkMovementMethod sInstance;

	/** リンクタップ通知先. */
	private OnUrlClickListener mListener;

	/**
	 * 共有インスタンスを取得する.
	 * @return インスタンス
	 */
	public static MutableLinkMovementMethod getInstance() {
		if (sInstance == null) {
			sInstance = new MutableLinkMovementMethod();
		}
		return sInstance;
	}

	/**
	 * リンクタップ通知先を設定する.
	 * @param listener 通知先
	 */
	public void setOnUrlClickListener(OnUrlClickListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			/* タップ位置の文字にかかるリンクを探す */
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			// Only the first span at that offset is reported. With no listener or no link, the
			// event falls through to the base class.
			URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
			if (links.length != 0) {
				mListener.onUrlClick(widget, Uri.parse(links[0].getURL()));
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
