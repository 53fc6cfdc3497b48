/*
 * Routes each request by path to a handler that builds its reply from files under stubs or from
 * fixed rules, and every handler writes UTF-8 through send.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * スタンドイン: アプリが接続する HTTPS サーバー群の代わり.
 * <p>
 * 127.0.0.1:443 で、コードが名指しする全てのホスト (bot-mirror.example, bot-home.example,
 * ja.wikipedia.org, news.nicovideo.jp, api.a3rt.recruit.co.jp, script.google.com) にパスで応答する.
 * ホスト名は stubs/hosts (-Djdk.net.hosts.file) でここへ向き、証明書はビルドが keytool で作る
 * 自己署名のもの (-Djavax.net.ssl.trustStore と同じファイル). データは stubs/ のファイルから作る.
 * 雑談APIと分析サービスは本物のエンジンではなく、入力から単純な規則で返答を作るだけのもの.
 * </p>
 */
public final class StubServer {

	/** データの置き場所. */
	private static final File DIR = new File("stubs");

	private StubServer() {
	}

	/**
	 * 起動する. 証明書は javax.net.ssl.trustStore のキーストアを使う.
	 */
	public static void start() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/interactivebot_v4.json", StubServer::botData);
		server.createContext("/api/rest_v1/page/summary/", StubServer::summary);
		server.createContext("/w/api.php", StubServer::wikiApi);
		server.createContext("/topiclist", StubServer::news);
		server.createContext("/talk/v1/smalltalk", StubServer::smallTalk);
		server.createContext("/macros/s/", StubServer::analysis);
		server.start();
	}

	/**
	 * 単独で起動する.
	 */
	public static void main(String[] args) throws Exception {
		start();
	}

	/**
	 * 別プロセスで起動し、接続を受け付けるまで待つ.
	 * <p>
	 * Robolectric がテストJVMに入れるセキュリティプロバイダーの下ではサーバー側のTLSが成立しないため、
	 * テストJVMとは別のJVMで動かす. 終了は戻り値の destroy().
	 * </p>
	 */
	public static Process launch() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
				StubServer.class.getName()).inheritIO().start();
		for (int i = 0; i < 200 && process.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return process;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		process.destroy();
		throw new IOException("stand-in did not start");
	}

	/** ボットデータ: ファイルの更新時刻を Last-Modified とし、If-Modified-Since 以降なら 304. */
	private static void botData(HttpExchange ex) throws IOException {
		File file = new File(DIR, "interactivebot_v4.json");
		long modified = file.lastModified() / 1000 * 1000;
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Last-Modified", df.format(new Date(modified)));
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		try {
			if (since != null && df.parse(since).getTime() >= modified) {
				ex.sendResponseHeaders(304, -1);
				ex.close();
				return;
			}
		} catch (java.text.ParseException e) {
			// 読めない日付は無視して本文を返す
		}
		send(ex, 200, "application/json", Files.readString(file.toPath()));
	}

	/** Wikipedia 要約: 記事の最初の段落と、曖昧さ回避かどうかの説明. */
	private static void summary(HttpExchange ex) throws IOException {
		String title = ex.getRequestURI().getPath().substring("/api/rest_v1/page/summary/".length());
		String page = page(title);
		if (page == null) {
			send(ex, 404, "application/json", "{\"title\":\"Not found.\"}");
			return;
		}
		// The description is one of two fixed strings chosen by the aimai template, whereas
		// Wikipedia returns each article's own short description.
		String description = page.contains("{{aimai") ? "ウィキメディアの曖昧さ回避ページ" : "ウィキペディアの記事";
		String extract = "";
		for (String line : page.split("\n")) {
			if (!line.isBlank() && !line.startsWith("{{") && !line.startsWith("[[Category:")) {
				// Only bold marks and links are converted, so other wiki markup in the first line
				// stays in extract_html, unlike Wikipedia, which renders it.
				extract = line.replaceAll("'''(.*?)'''", "<b>$1</b>").replaceAll("\\[\\[(?:[^|\\]]*\\|)?(.*?)\\]\\]", "$1");
				break;
			}
		}
		send(ex, 200, "application/json", "{\"title\":" + json(title.replace('_', ' ')) + ",\"description\":"
				+ json(description) + ",\"extract_html\":" + json("<p>" + extract + "</p>") + "}");
	}

	/** Wikipedia API: 版の本文 (query) とテンプレート展開 (expandtemplates). */
	private static void wikiApi(HttpExchange ex) throws IOException {
		Map<String, String> params = form(ex.getRequestURI().getRawQuery());
		if ("expandtemplates".equals(params.get("action"))) {
			Matcher m = Pattern.compile("\\{\\{(.*?)\\}\\}").matcher(params.getOrDefault("text", ""));
			// Only the first template is looked up, as a page file named by everything between the
			// braces, and the reply holds that page alone; Wikipedia expands every template and
			// keeps the surrounding text.
			String text = m.find() ? page(m.group(1)) : null;
			send(ex, 200, "application/json", "{\"expandtemplates\":{\"*\":" + json(text == null ? "" : text) + "}}");
			return;
		}
		String title = params.getOrDefault("titles", "");
		String page = page(title);
		// The page key is derived from the title's hash, not the article's page id that Wikipedia
		// returns.
		String body = page == null ? "{\"-1\":{\"title\":" + json(title) + ",\"missing\":\"\"}}"
				: "{\"" + (Math.abs(title.hashCode()) + 1) + "\":{\"title\":" + json(title)
						+ ",\"revisions\":[{\"*\":" + json(page) + "}]}}";
		send(ex, 200, "application/json", "{\"query\":{\"pages\":" + body + "}}");
	}

	/** ニュース: news.tsv の項目から RSS 2.0 を組み立てる. */
	private static void news(HttpExchange ex) throws IOException {
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<channel>\n<title>トピックス</title>\n");
		for (String line : Files.readAllLines(new File(DIR, "news.tsv").toPath())) {
			String[] f = line.split("\t");
			if (f.length < 5) {
				continue;
			}
			Date date = Date.from(OffsetDateTime.parse(f[3]).toInstant());
			sb.append("<item>\n<title>").append(xml(f[0])).append("</title>\n<link>").append(xml(f[1]))
					.append("</link>\n<description>").append(xml("<a href=\"" + f[1] + "\">" + f[0] + "</a><br>" + f[2]))
					.append("</description>\n<pubDate>").append(df.format(date)).append("</pubDate>\n<dc:creator>")
					.append(xml(f[4])).append("</dc:creator>\n</item>\n");
		}
		send(ex, 200, "application/rss+xml", sb.append("</channel>\n</rss>\n").toString());
	}

	/** 雑談API: 問いかけを受けて単純な規則で返答する. */
	private static void smallTalk(HttpExchange ex) throws IOException {
		Map<String, String> params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String query = params.getOrDefault("query", "");
		String body;
		if (!params.containsKey("apikey") || query.isEmpty()) {
			body = "{\"status\":1400,\"message\":\"apikey and query are required\"}";
		} else if (!query.matches(".*[\\p{L}].*")) {
			body = "{\"status\":2000,\"message\":\"no matching results\"}";
		} else {
			String reply = query.matches(".*[？?]$") ? "「" + query.replaceAll("[？?]+$", "") + "」は難しい質問ですね"
					: "「" + query + "」なんですね";
			body = "{\"status\":0,\"message\":\"ok\",\"results\":[{\"perplexity\":1.0,\"reply\":" + json(reply) + "}]}";
		}
		send(ex, 200, "application/json", body);
	}

	/** 分析サービス: 会話文から簡単な傾向を計算して返す. */
	private static void analysis(HttpExchange ex) throws IOException {
		String text = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getOrDefault("text", "");
		String[] lines = text.split("\n");
		int chars = text.replace("\n", "").length();
		if (chars < 150) {
			send(ex, 200, "text/plain", "The number of words " + chars + " is less than the minimum number of words required for analysis: 150");
			return;
		}
		int questions = 0;
		for (String line : lines) {
			if (line.endsWith("？") || line.endsWith("?")) {
				questions++;
			}
		}
		int percent = questions * 100 / lines.length;
		send(ex, 200, "text/plain", "文字数: " + chars + "\n疑問文: " + percent + "%\n傾向: "
				+ (percent >= 20 ? "好奇心が旺盛なタイプです" : "落ち着いた聞き上手なタイプです"));
	}

	/** stubs/wiki/ のページ本文 (無ければ null). */
	private static String page(String title) throws IOException {
		File file = new File(new File(DIR, "wiki"), title.replace('_', ' ') + ".txt");
		return file.isFile() ? Files.readString(file.toPath()) : null;
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		return sb.append('"').toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
