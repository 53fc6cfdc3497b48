/*
 * Fixes by example how Uti.convertQuery folds widths, applies ordered rules and trims trailing w
 * and marks, and how speechConvert treats line breaks.
 */
package com.s368.interactivebot;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;

import org.junit.Test;

/** 入力文字列と読み上げ文字列の変換規則. */
public class UtiTest {

	@Test
	public void convertQueryFoldsHalfWidthKanaAndFullWidthAlphanumerics() {
		// 濁点・半濁点付きは2文字で1文字に、表に無い半角文字はそのまま
		assertEquals("ガンバッテパンｰ", Uti.convertQuery("ｶﾞﾝﾊﾞｯﾃﾊﾟﾝｰ", null));
		assertEquals("ABC123xyz", Uti.convertQuery("ＡＢＣ１２３ｘｙｚ", null));
	}

	@Test
	public void convertQueryAppliesFormatRulesInOrder() {
		LinkedHashMap<String, String> formats = new LinkedHashMap<>();
		formats.put("ありがと(う)?", "ありがとう");
		// Runs after the first rule, so its output ありがと keeps no う.
		formats.put("サンキュ", "ありがと");
		// 最初の一致の文字列が全て置き換わり、後の規則は置き換え後の文字列に照らす
		assertEquals("ありがとう、ありがとう！ありがと", Uti.convertQuery("ありがと、ありがと！サンキュ", formats));
		// Half-width ｱ is folded to ア before the rules run, so the anchored pattern matches and
		// empties the string.
		assertEquals("", Uti.convertQuery("ｱｰ", mapOf("^アｰ$", "")));
	}

	@Test
	public void convertQueryTrimsTrailingWAndMarks() {
		assertEquals("ok", Uti.convertQuery("okww", null));
		// Two trailing w are dropped, but four are kept.
		assertEquals("okwwww", Uti.convertQuery("okwwww", null));
		assertEquals("www", Uti.convertQuery("ｗｗｗ", null));
		assertEquals("すごい", Uti.convertQuery("すごいっ！", null));
		// A string of only marks stays unchanged.
		assertEquals("っ！♪", Uti.convertQuery("っ！♪", null));
	}

	@Test
	public void speechConvertReplacesLineBreaksAndKeys() {
		// The key's rule strips the tag, and the newline becomes 、.
		assertEquals("ab、c", Uti.speechConvert(mapOf("<[^>]+>", ""), "a<br>b\nc"));
		// 変換キーが無いときは改行も残る
		assertEquals("a\nb", Uti.speechConvert(new LinkedHashMap<>(), "a\nb"));
	}

	private static LinkedHashMap<String, String> mapOf(String key, String value) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		map.put(key, value);
		return map;
	}
}
