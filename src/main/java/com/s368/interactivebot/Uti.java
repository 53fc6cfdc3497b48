/*
 * Static helpers that normalise text. convertQuery walks the input one character at a time,
 * turning half-width katakana into full-width katakana and full-width digits and Latin letters
 * into ASCII through lookup tables. It then applies each regex rule of formatMap in insertion
 * order. Finally it trims a short trailing run of 'w' and trailing small tsu or punctuation,
 * unless the whole string is made of them. speechConvert prepares text for speaking by replacing
 * line breaks with a Japanese comma and applying each pattern-to-replacement pair of its map.
 */
package com.s368.interactivebot;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ユーティリティクラス.
 */
public final class Uti {

	/**
	 * 入力文字列の変換.
	 * <p>
	 * 半角カナ、全角英数字を変換し
	 * formatMapの変換リストを元に入力文字列の変換処理を行う.
	 * </p>
	 * @param query 入力
	 * @param formatMap 問いかけ文字列を変換する場合の変換ルール
	 * @return 変換後の文字列
	 */
	public static String convertQuery(String query, LinkedHashMap<String, String> formatMap) {
		StringBuffer sb = new StringBuffer();
		// 半角カナを全角カナ変換を行う (念のため)
		for (int i = 0; i < query.length(); i++) {
			Character wc = query.charAt(i);
			// This range is the half-width katakana block; its characters absent from the table,
			// such as the half-width full stop, are appended unchanged.
			if (wc.compareTo('｡') >= 0 && wc.compareTo('ﾟ') <= 0) {
				int j = 0;
				for (; j < kanaHanZenTbl.length; j++) {
					// A prefix match against a table whose voiced pairs come first, so "ｶﾞ"
					// becomes ガ rather than カ followed by a lone mark.
					if (query.substring(i).startsWith(kanaHanZenTbl[j][0])) {
						sb.append(kanaHanZenTbl[j][1]);
						// For a two-character entry this skips the mark: i moves on by 1 here plus
						// the loop's own increment.
						i += kanaHanZenTbl[j][0].length() - 1;
						break;
					}
				}
				// 見つからなかった場合はそのまま表示
				if (j >= kanaHanZenTbl.length)
					sb.append(wc);
			} else if (wc >= '０' && wc <= '９') {
				// 全角数字の半角数字への変換
				int j = 0;
				for (; j < numberHanZenTbl.length; j++) {
					if (String.valueOf(wc).equals(numberHanZenTbl[j][0])) {
						sb.append(numberHanZenTbl[j][1]);
						break;
					}
				}
				// 見つからなかった場合はそのまま表示
				if (j >= numberHanZenTbl.length)
					sb.append(wc);
			} else if ((wc >= 'ａ' && wc <= 'ｚ') || (wc >= 'Ａ' && wc <= 'Ｚ')) {
				// 全角アルファベットの半角アルファベットへの変換
				int j = 0;
				for (; j < alphabetHanZenTbl.length; j++) {
					if (String.valueOf(wc).equals(alphabetHanZenTbl[j][0])) {
						sb.append(alphabetHanZenTbl[j][1]);
						break;
					}
				}
				// 見つからなかった場合はそのまま表示
				if (j >= alphabetHanZenTbl.length)
					sb.append(wc);
			} else {
				// その他の文字はそのまま表示
				sb.append(wc);
			}
		}
		String str = sb.toString();
		if (formatMap != null && formatMap.size() > 0) {
			// 特殊表現変換処理
			Iterator<Map.Entry<String, String>> it = formatMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> e = it.next();
				// Each key is a regex, but only its first match is found and then every literal
				// occurrence of that matched text is replaced; key "a+" on "aa baaa" matches "aa"
				// and yields "X bXa". Rules run in map order on the previous rule's output.
				Pattern pt = Pattern.compile(e.getKey());
				Matcher m = pt.matcher(str);
				if (m.find()) {
					String val = e.getValue();
					str = str.replace(m.group(0), val);
				}
			}
		}

		Pattern pt = Pattern.compile("^w+$");
		Matcher m = pt.matcher(str);

		// One to three trailing w are removed only if the string is not all w and does not end in
		// four or more: "nice ww" becomes "nice ", while "www" and "okwwww" stay as they are.
		if (!m.find() && !Pattern.compile("w{4,}$").matcher(str).find())
		// 文末wの整形
			str = str.replaceAll("w{1,3}$", "");

		pt = Pattern.compile("^[っッ。、,♥！♪]+$");
		m = pt.matcher(str);
		// A trailing run of these marks is removed unless it is the whole string: "すごいっ！" becomes
		// "すごい", "！！" is kept.
		if (!m.find())
			// 文末「っ」などの整形
			str = str.replaceAll("[っッ。、,♥！♪]+$", "");

		return str;
	}

	/**
	 * 再生時の置換.
	 * <p>
	 * 置換キーワードを元に再生する文字列の変換を行う.
	 * </p>
	 * @param speechMap TTS発声処理文字列変換の為のマッピングMAP
	 * @param data 再生させる文字列
	 * @return 変換後の文字列
	 */
	public static String speechConvert(Map<String, String> speechMap, String data) {
		// 音声読上用の変換実行
		Iterator<Map.Entry<String, String>> it = speechMap.entrySet().iterator();

		while (it.hasNext()) {
			Entry<String, String> e = it.next();
			// Line breaks are only replaced inside the loop, so an empty map returns data with its
			// line breaks intact; keys are regexes and values may use group references.
			data = data.replaceAll("\r|\n", "、").replaceAll(e.getKey(), e.getValue());
		}

		return data;
	}

	/** 半角カナの全角変換リスト(濁点付きを先に照合). */
	private static final String[][] kanaHanZenTbl = {
		{ "ｶﾞ", "ガ" }, { "ｷﾞ", "ギ" }, { "ｸﾞ", "グ" }, { "ｹﾞ", "ゲ" }, { "ｺﾞ", "ゴ" },
		{ "ｻﾞ", "ザ" }, { "ｼﾞ", "ジ" }, { "ｽﾞ", "ズ" }, { "ｾﾞ", "ゼ" }, { "ｿﾞ", "ゾ" },
		{ "ﾀﾞ", "ダ" }, { "ﾁﾞ", "ヂ" }, { "ﾂﾞ","ヅ" }, { "ﾃﾞ", "デ" }, { "ﾄﾞ", "ド" },
		{ "ﾊﾞ", "バ" }, { "ﾋﾞ", "ビ" }, { "ﾌﾞ", "ブ" }, { "ﾍﾞ", "ベ" }, { "ﾎﾞ", "ボ" },
		{ "ﾊﾟ", "パ" }, { "ﾋﾟ", "ピ" }, { "ﾌﾟ", "プ" }, { "ﾍﾟ", "ペ" }, { "ﾎﾟ", "ポ" },
		{ "ｳﾞ", "ヴ" },
		{ "ｱ", "ア" }, { "ｲ", "イ" }, { "ｳ", "ウ" }, { "ｴ", "エ" }, { "ｵ", "オ" },
		{ "ｶ", "カ" }, { "ｷ", "キ" }, { "ｸ", "ク" }, { "ｹ", "ケ" }, { "ｺ", "コ" }, 
		{ "ｻ", "サ" }, { "ｼ", "シ" }, { "ｽ", "ス" }, { "ｾ", "セ" }, { "ｿ", "ソ" },
		{ "ﾀ", "タ" }, { "ﾁ", "チ" }, { "ﾂ", "ツ" }, { "ﾃ", "テ" }, { "ﾄ", "ト" },
		{ "ﾅ", "ナ" }, { "ﾆ", "ニ" }, { "ﾇ", "ヌ" }, { "ﾈ", "ネ" }, { "ﾉ", "ノ" },
		{ "ﾊ", "ハ" }, { "ﾋ", "ヒ" }, { "ﾌ", "フ" }, { "ﾍ", "ヘ" }, { "ﾎ", "ホ" },
		{ "ﾏ", "マ" }, { "ﾐ", "ミ" }, { "ﾑ", "ム" }, { "ﾒ", "メ" }, { "ﾓ", "モ" },
		{ "ﾔ", "ヤ" }, { "ﾕ", "ユ" }, { "ﾖ", "ヨ" },
		{ "ﾗ", "ラ" }, { "ﾘ", "リ" }, { "ﾙ", "ル" }, { "ﾚ", "レ" }, { "ﾛ", "ロ" },
		{ "ﾜ", "ワ" }, { "ｦ", "ヲ" }, { "ﾝ", "ン" },
		{ "ｧ", "ァ" }, { "ｨ", "ィ" }, { "ｩ", "ゥ" }, { "ｪ", "ェ" }, { "ｫ", "ォ" },
		{ "ｬ", "ャ" }, { "ｭ", "ュ" }, { "ｮ", "ョ" },
		{ "ｯ", "ッ" }
	};

	/** 全角数字の半角数字への変換リスト. */
	private static final String[][] numberHanZenTbl = {
		{ "０", "0" }, { "１", "1" }, { "２", "2" }, { "３", "3" }, { "４", "4" },
		{ "５", "5" }, { "６", "6" }, { "７", "7" }, { "８", "8" }, { "９", "9" }
	};

	/** 全角アルファベットの半角アルファベットへの変換リスト. */
	private static final String[][] alphabetHanZenTbl = {
		{ "ａ", "a" }, { "Ａ", "A" }, { "ｂ", "b" }, { "Ｂ", "B" }, { "ｃ", "c" }, { "Ｃ", "C" },
		{ "ｄ", "d" }, { "Ｄ", "D" }, { "ｅ", "e" }, { "Ｅ", "E" }, { "ｆ", "f" }, { "Ｆ", "F" }, 
		{ "ｇ", "g" }, { "Ｇ", "G" }, { "ｈ", "h" }, { "Ｈ", "H" }, { "ｉ", "i" }, { "Ｉ", "I" },
		{ "ｊ", "j" }, { "Ｊ", "J" }, { "ｋ", "k" }, { "Ｋ", "K" }, { "ｌ", "l" }, { "Ｌ", "L" },
		{ "ｍ", "m" }, { "Ｍ", "M" }, { "ｎ", "n" }, { "Ｎ", "N" }, { "ｏ", "o" }, { "Ｏ", "O" }, 
		{ "ｐ", "p" }, { "Ｐ", "P" }, { "ｑ", "q" }, { "Ｑ", "Q" }, { "ｒ", "r" }, { "Ｒ", "R" },
		{ "ｓ", "s" }, { "Ｓ", "S" }, { "ｔ", "t" }, { "Ｔ", "T" }, { "ｕ", "u" }, { "Ｕ", "U" }, 
		{ "ｖ", "v" }, { "Ｖ", "V" }, { "ｗ", "w" }, { "Ｗ", "W" }, { "ｘ", "x" }, { "Ｘ", "X" },
		{ "ｙ", "y" }, { "Ｙ", "Y" }, { "ｚ", "z" }, { "Ｚ", "Z" }
	};

}
