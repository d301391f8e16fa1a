/*
 * Stand-in for the company's server, which is not available: a small working replacement of the
 * endpoint that the app's EPDPostTask and EPDPostForm post to. Not part of the app. Run it with
 *
 *     java stubs/server/postserver/PostServer.java PORT FOLDER PASSPHRASE
 *
 * It takes a multipart/form-data POST with the parts passphrase, bol (JSON), sig_d and, when the
 * customer has signed, sig_c. It answers 403 to a wrong passphrase, 400 to a bol that is not JSON
 * with a bol_no or a missing sig_d, else stores the JSON and the signature files in
 * FOLDER/<bol_no>/ and answers 200. It prints one line per request.
 */
package postserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostServer {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: java stubs/server/postserver/PostServer.java PORT FOLDER PASSPHRASE");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
		System.out.println("listening on port " + args[0] + ", storing in " + args[1]);
	}

	public static HttpServer start(int port, Path folder, String passphrase) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> handle(exchange, folder, passphrase));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, Path folder, String passphrase) throws IOException {
		int code;
		String outcome;
		try {
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Matcher boundary = BOUNDARY.matcher(contentType);
			if (!"POST".equals(exchange.getRequestMethod())) {
				code = 405;
				outcome = "only POST is taken";
			} else if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
				code = 400;
				outcome = "not multipart/form-data with a boundary";
			} else {
				Map<String, Part> parts = parse(exchange.getRequestBody().readAllBytes(), boundary.group(1));
				Part pass = parts.get("passphrase");
				Part bol = parts.get("bol");
				Object bolNo = null;
				if (bol != null) {
					try {
						Object json = Json.parse(bol.text());
						bolNo = json instanceof Map ? ((Map<?, ?>) json).get("bol_no") : null;
					} catch (RuntimeException e) {
						// not JSON: bolNo stays null
					}
				}
				if (pass == null || !passphrase.equals(pass.text())) {
					code = 403;
					outcome = "wrong passphrase";
				} else if (!(bolNo instanceof String) || ((String) bolNo).isEmpty()) {
					code = 400;
					outcome = "bol is not JSON with a bol_no";
				} else if (parts.get("sig_d") == null) {
					code = 400;
					outcome = "sig_d is missing";
				} else {
					Path dir = Files.createDirectories(folder.resolve((String) bolNo));
					Files.write(dir.resolve("bol.json"), bol.body);
					List<String> stored = new ArrayList<>();
					stored.add("bol.json");
					for (String name : new String[] { "sig_d", "sig_c" }) {
						Part sig = parts.get(name);
						if (sig != null) {
							String file = Paths.get(sig.fileName != null ? sig.fileName : name + ".png").getFileName().toString();
							Files.write(dir.resolve(file), sig.body);
							stored.add(file);
						}
					}
					code = 200;
					outcome = "stored BOL " + bolNo + ": " + String.join(", ", stored);
				}
			}
		} catch (IOException | RuntimeException e) {
			code = 500;
			outcome = "failed: " + e;
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + code + " " + outcome);
		byte[] reply = outcome.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** One part of the form: its file name, if any, and its body. */
	private static final class Part {
		final String fileName;
		final byte[] body;

		Part(String fileName, byte[] body) {
			this.fileName = fileName;
			this.body = body;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Splits a multipart body at each "--" + boundary line. Each part has its header lines, an
	 * empty line and its body, which ends with the CRLF before the next delimiter.
	 */
	private static Map<String, Part> parse(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new LinkedHashMap<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			int next = indexOf(body, delimiter, start);
			if (next < 0 || body[start] != '\r' || body[start + 1] != '\n') {
				break; // the closing delimiter ends with "--"
			}
			int split = indexOf(body, headerEnd, start);
			if (split < 0 || split > next) {
				throw new IllegalArgumentException("a part has no header end");
			}
			String headers = new String(body, start + 2, split - start - 2, StandardCharsets.UTF_8);
			int end = next - 2; // the CRLF before the next delimiter
			Matcher name = NAME.matcher(headers);
			if (name.find() && end >= split + 4) {
				Matcher file = FILENAME.matcher(headers);
				byte[] content = new byte[end - split - 4];
				System.arraycopy(body, split + 4, content, 0, content.length);
				parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, content));
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] wanted, int from) {
		outer: for (int i = from; i <= data.length - wanted.length; i++) {
			for (int j = 0; j < wanted.length; j++) {
				if (data[i + j] != wanted[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A small JSON reader: objects become maps, arrays lists, and the rest strings or numbers. */
	private static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json json = new Json(text);
			Object value = json.value();
			json.space();
			if (json.i != text.length()) {
				throw new IllegalArgumentException("text after the JSON value");
			}
			return value;
		}

		private Object value() {
			space();
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> map = new LinkedHashMap<>();
				if (!take('}')) {
					do {
						String key = string();
						expect(':');
						map.put(key, value());
					} while (take(','));
					expect('}');
				}
				return map;
			}
			if (c == '[') {
				i++;
				List<Object> list = new ArrayList<>();
				if (!take(']')) {
					do {
						list.add(value());
					} while (take(','));
					expect(']');
				}
				return list;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] { "true", "false", "null" }) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word;
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			return Double.valueOf(s.substring(start, i));
		}

		private String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: out.append(e);
					}
				} else {
					out.append(c);
				}
			}
			return out.toString();
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private boolean take(char c) {
			space();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!take(c)) {
				throw new IllegalArgumentException("expected " + c + " at " + i);
			}
		}
	}
}
