/*
 * Recursive-descent JSON reader over one string with a single cursor, pos. nextValue skips
 * whitespace and dispatches on the first character to the object, array, string, number or word
 * reader. The object and array readers call nextValue again for each member. Each reader leaves
 * pos just past what it consumed, and errors report the pos where reading stopped. Only one value
 * is read per call; any text after it is left in place, not rejected.
 */
package com.ixvavo.lib.json;

/**
 * JSON解析器
 * <p>
 * Reads JSON text (RFC 8259) one value at a time: nextValue returns a JsonObject, JsonArray,
 * String, Integer or Long (integers that fit), Double (other numbers), Boolean, or null for a
 * JSON null. Syntax errors are thrown as IllegalArgumentException naming the position.
 */
public class JsonTokener {

	//文本
	private final String in;
	//当前位置
	private int pos = 0;

	/**
	 * @param s JSON文本
	 */
	public JsonTokener(String s) {
		if (s == null) {
			throw new IllegalArgumentException("JSON text is null");
		}
		// A leading byte order mark is skipped.
		this.in = s.startsWith("\uFEFF") ? s.substring(1) : s;
	}

	/**
	 * 读取下一个值
	 * @return 值
	 */
	public Object nextValue() {
		skipSpace();
		if (pos >= in.length()) {
			throw error("end of input where a value was expected");
		}
		char c = in.charAt(pos);
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case 't':
			return readWord("true", Boolean.TRUE);
		case 'f':
			return readWord("false", Boolean.FALSE);
		case 'n':
			return readWord("null", null);
		default:
			if (c == '-' || (c >= '0' && c <= '9')) {
				return readNumber();
			}
			throw error("unexpected character '" + c + "'");
		}
	}

	//---------内部方法----------

	private JsonObject readObject() {
		JsonObject o = new JsonObject();
		pos++; // {
		skipSpace();
		if (peek() == '}') {
			pos++;
			return o;
		}
		while (true) {
			skipSpace();
			// peek returns '\0' at end of input, so a truncated text such as "{" fails this
			// quoted-name check instead of indexing past the end.
			if (peek() != '"') {
				throw error("expected a quoted name");
			}
			String key = readString();
			skipSpace();
			if (peek() != ':') {
				throw error("expected ':' after name \"" + key + "\"");
			}
			pos++;
			// A duplicate name keeps the last value, since put replaces it in place.
			o.put(key, nextValue());
			skipSpace();
			char c = peek();
			// pos moves past the separator before it is checked, and steps back on error so the
			// message points at the offending character.
			pos++;
			if (c == '}') {
				return o;
			}
			if (c != ',') {
				pos--;
				throw error("expected ',' or '}'");
			}
		}
	}

	private JsonArray readArray() {
		JsonArray a = new JsonArray();
		pos++; // [
		skipSpace();
		if (peek() == ']') {
			pos++;
			return a;
		}
		while (true) {
			a.add(nextValue());
			skipSpace();
			char c = peek();
			pos++;
			if (c == ']') {
				return a;
			}
			if (c != ',') {
				pos--;
				throw error("expected ',' or ']'");
			}
		}
	}

	private String readString() {
		pos++; // "
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= in.length()) {
				throw error("unterminated string");
			}
			char c = in.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			// Raw characters below 0x20 are refused inside strings, because JSON requires them to
			// be escaped.
			if (c < 0x20) {
				pos--;
				throw error("control character in string");
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= in.length()) {
				throw error("unterminated escape");
			}
			char e = in.charAt(pos++);
			switch (e) {
			case '"':
			case '\\':
			case '/':
				sb.append(e);
				break;
			case 'b':
				sb.append('\b');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'n':
				sb.append('\n');
				break;
			case 'r':
				sb.append('\r');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'u':
				if (pos + 4 > in.length()) {
					throw error("short \\u escape");
				}
				try {
					// Each backslash-u escape yields exactly one char, so a surrogate pair written
					// as two escapes comes out as the two chars of one code point.
					sb.append((char) Integer.parseInt(in.substring(pos, pos + 4), 16));
				} catch (NumberFormatException ex) {
					throw error("bad \\u escape");
				}
				pos += 4;
				break;
			default:
				pos--;
				throw error("bad escape '\\" + e + "'");
			}
		}
	}

	private Number readNumber() {
		int start = pos;
		if (peek() == '-') {
			pos++;
		}
		// A leading 0 is taken alone, so "012" reads 0 and leaves "12" unread; inside an array or
		// object the enclosing reader then reports a missing separator.
		if (peek() == '0') {
			pos++;
		} else if (isDigit(peek())) {
			while (isDigit(peek())) {
				pos++;
			}
		} else {
			throw error("bad number");
		}
		boolean integral = true;
		if (peek() == '.') {
			integral = false;
			pos++;
			if (!isDigit(peek())) {
				throw error("bad number");
			}
			while (isDigit(peek())) {
				pos++;
			}
		}
		if (peek() == 'e' || peek() == 'E') {
			integral = false;
			pos++;
			if (peek() == '+' || peek() == '-') {
				pos++;
			}
			if (!isDigit(peek())) {
				throw error("bad number");
			}
			while (isDigit(peek())) {
				pos++;
			}
		}
		String s = in.substring(start, pos);
		// Integers come back as the narrowest fit: 5 gives Integer 5 and 3000000000 gives Long. A
		// 20-digit integer overflows parseLong and becomes a Double, as does every number with a
		// fraction or exponent.
		if (integral) {
			try {
				long v = Long.parseLong(s);
				if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
					return Integer.valueOf((int) v);
				}
				return Long.valueOf(v);
			} catch (NumberFormatException e) {
				// too long for a long: read as a double below
			}
		}
		return Double.valueOf(s);
	}

	private Object readWord(String word, Object value) {
		// The whole word is matched at pos, so "tru" or "nul" fail; letters after the word, as in
		// "trueX", are left for the caller.
		if (!in.startsWith(word, pos)) {
			throw error("unexpected word");
		}
		pos += word.length();
		return value;
	}

	private void skipSpace() {
		while (pos < in.length()) {
			char c = in.charAt(pos);
			// Only the four JSON whitespace characters are skipped; a form feed or a non-breaking
			// space stops the skip.
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
				pos++;
			} else {
				break;
			}
		}
	}

	private char peek() {
		return pos < in.length() ? in.charAt(pos) : '\0';
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON syntax error at " + pos + ": " + what);
	}

}
