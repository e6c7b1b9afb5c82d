/*
 * Keeps string-keyed values in a Hashtable and turns them into a brace-wrapped text of quoted key
 * = value lines and back. writeTo escapes each key and value with quote; readFrom walks the text
 * with a one-element position array shared by unquote, expect and skipSpace, each of which moves
 * it past its token and the whitespace after it. Reading adds to what the table already holds and
 * does not clear it.
 */
package com.zaltaria.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import okio.BufferedSource;

/**
 * A table of string keys to values that writes itself as text, one quoted pair a line, and reads that back:
 * <pre>
 * {
 * 	"key" = "value"
 * }
 * </pre>
 * Values are written by toString() and read back as strings.
 */
public class StreamTable extends Hashtable<String, Object> {

	public String[] getKeyArray() {
		return keySet().toArray(new String[0]);
	}

	public String getStr(String key, String defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	public long getLong(String key, long defaultValue) {
		try {
			// A missing key gives null, which Long.parseLong rejects with NumberFormatException,
			// so missing and non-numeric values both return defaultValue.
			return Long.parseLong(getStr(key, null));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public synchronized void writeTo(OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder("{\n");
		for (Map.Entry<String, Object> entry : entrySet()) {
			sb.append('\t');
			quote(sb, entry.getKey());
			sb.append(" = ");
			// Hashtable rejects null values on put, so toString can be called on every stored
			// value.
			quote(sb, entry.getValue().toString());
			sb.append('\n');
		}
		out.write(sb.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public void readFrom(BufferedSource source) throws IOException {
		readFrom(source.readUtf8());
	}

	/** Adds the pairs of a table written by writeTo; throws IOException when the text is not one. */
	public synchronized void readFrom(String text) throws IOException {
		int[] pos = { skipSpace(text, 0) };
		expect(text, pos, '{');
		// Anything after the closing brace is never looked at.
		while (at(text, pos[0]) != '}') {
			String key = unquote(text, pos);
			expect(text, pos, '=');
			put(key, unquote(text, pos));
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Escaping the backslash as well as the quote lets unquote tell an escaped quote from
			// the closing one; newlines are escaped so each pair stays on one line.
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}

	private static String unquote(String text, int[] pos) throws IOException {
		expect(text, pos, '"');
		StringBuilder sb = new StringBuilder();
		int i = pos[0];
		for (char c; (c = at(text, i++)) != '"'; ) {
			if (c == '\\') {
				c = at(text, i++);
				// Any other escaped character stands for itself, so an escaped quote or backslash
				// reads back as that character.
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			sb.append(c);
		}
		pos[0] = skipSpace(text, i);
		return sb.toString();
	}

	private static void expect(String text, int[] pos, char c) throws IOException {
		if (at(text, pos[0]) != c) {
			throw new IOException("StreamTable: expected '" + c + "' at " + pos[0]);
		}
		pos[0] = skipSpace(text, pos[0] + 1);
	}

	private static char at(String text, int i) throws IOException {
		if (i >= text.length()) {
			throw new IOException("StreamTable: unexpected end of text");
		}
		return text.charAt(i);
	}

	private static int skipSpace(String text, int i) {
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i;
	}
}
