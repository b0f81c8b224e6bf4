package nets.sso.agent.web.v2020.common.util.json;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import nets.sso.agent.web.common.util.json.ObjectMap;

/**
 * JsonParser parses Json string to java objects and java collections
 */
public class JsonParser {
	/**
	 * The parser reads characters from this source one at a time through next(), and never closes
	 * it.
	 */
	Reader reader;

	/**
	 * Constructs instance of JsonParser
	 * 
	 * @param reader reader
	 */
	public JsonParser(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Parses JSON string to ObjectMap object
	 * 
	 * @param sorted if <code>sorted</code> is <code>true</code>, the result ObjectMap is sorted
	 * @return ObjectMap object
	 * @throws IOException exception
	 */
	public ObjectMap parse(boolean sorted) throws IOException {
		// Loads the first character into ch, because every parse method expects ch to already hold
		// the current character.
		next();
		return parseObject(sorted);
	}

	/**
	 * Parses <code>java.util.List&lt;java.lang.Object&gt;</code> object
	 * 
	 * @param sorted if <code>sorted</code> is <code>true</code>, nested ObjectMaps are sorted
	 * @return java.util.List object
	 * @throws IOException exception
	 */
	public List<Object> parseArray(boolean sorted) throws IOException {
		next();
		return parseArrayInternal(sorted);
	}

	int prev = 0;
	int ch = 0;
	/**
	 * These 1-based positions are used only in error messages, and row advances only when
	 * skipWhitespace consumes a '\n'.
	 */
	int row = 1, col = 1;
	/**
	 * sb collects the text of the element being parsed and is cleared at the start of each
	 * parseElement. parsed keeps a sliding window of recent input for error messages.
	 */
	StringBuilder sb = new StringBuilder(100);
	StringBuilder parsed = new StringBuilder(50);

	String getParsed() {
		return "\"" + parsed.toString() + "\" <--";
	}

	int next() throws IOException {
		// Once input has ended, further calls leave ch at -1 and prev unchanged, so loops that
		// test ch != -1 terminate.
		if (ch != -1) {
			prev = ch;
			ch = reader.read();
			if (ch != -1) {
				parsed.append((char) ch);
				// Caps the window at 50 characters by dropping the oldest one when the 51st is
				// appended.
				if (parsed.length() > 50) {
					parsed.deleteCharAt(0);
				}
				col++;
			}
		}
		return ch;
	}

	int appendAndNext() throws IOException {
		sb.append((char) ch);
		return next();
	}

	void skipWhitespace() throws IOException {
		boolean lineComment = false, blockComment = false;
		// Runs only while ch is whitespace or '/'. The inner loop then consumes characters until
		// it reaches one that is neither whitespace nor inside a comment, and a newline ends a
		// line comment. Example: "  // x\n  :" leaves ch at ':' with row incremented once.
		while (isWhiteSpace() || ch == '/') {
			while (next() != -1) {
				if (blockComment && prev == '*' && ch == '/') {
					blockComment = false;
					continue;
				} else if (!lineComment && prev == '/' && ch == '/') {
					lineComment = true;
					continue;
				} else if (!blockComment && prev == '/' && ch == '*') {
					blockComment = true;
					continue;
				} else if (ch == '\n') {
					row++;
					col = 1;
					lineComment = false;
					continue;
				} else if (lineComment || blockComment || ch == ' ' || ch == '\t' || ch == '\r' || ch == '\f'
						|| ch == '\b') {
				} else {
					break;
				}
			}
		}
	}

	boolean isWhiteSpace() {
		return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f' || ch == '\b';
	}

	/**
	 * pos is the number of characters already collected, so a digit is allowed only after the
	 * first character: "a1" is an identifier, but "1a" is not.
	 */
	boolean isIdentifier(int pos) {
		return 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z'
				|| ch == '_' || ch == '$' || (pos > 0 && '0' <= ch && ch <= '9');
	}

	boolean isHex() {
		return 'a' <= ch && ch <= 'f' || 'A' <= ch && ch <= 'F' || '0' <= ch && ch <= '9';
	}

	/**
	 * Decides whether a key or value starts as a number, meaning a digit or a sign.
	 */
	boolean isDigit() {
		return '0' <= ch && ch <= '9' || ch == '-' || ch == '+';
	}

	/**
	 * Accepts any character that may appear in a number without checking their order, so
	 * validating the text is left to toNumber.
	 */
	boolean isNumber() {
		return '0' <= ch && ch <= '9' || ch == '-' || ch == '+' || ch == '.' || ch == 'e' || ch == 'E';
	}

	enum ElementType {
		Identifier, SingleQuoteString, DoubleQuoteString, Number
	}

	Object toNumber(String number) {
		// Any '.', 'e' or 'E' yields a Double, and anything else a Long. For example, "12" gives
		// 12L, while "1.5" and "1e3" give Double values.
		if (number.contains(".") || number.contains("E") || number.contains("e")) {
			return Double.parseDouble(number);
		} else {
			return Long.parseLong(number);
		}
	}

	String parseElement(ElementType type) throws IOException {
		skipWhitespace();
		sb.setLength(0);
		switch (type) {
			case Identifier: {
				while (isIdentifier(sb.length())) {
					appendAndNext();
				}
				break;
			}
			case Number: {
				while (isNumber()) {
					appendAndNext();
				}
				break;
			}
			case SingleQuoteString: {
				parseString('\'');
				break;
			}
			case DoubleQuoteString: {
				parseString('\"');
				break;
			}
			default: {
				break;
			}
		}
		// A string may be empty, but an identifier or number with no characters means the current
		// character cannot start one.
		if (sb.length() == 0 && type != ElementType.SingleQuoteString && type != ElementType.DoubleQuoteString) {
			throw new IOException(MessageFormat.format("{0} {1} is expected at ({2}, {3})",
					getParsed(), type, row, col));
		}
		return sb.toString();
	}

	void parseString(char quote) throws IOException {
		// The initializer consumes the opening quote, so ch starts at the first character inside
		// the string.
		for (next(); ch != -1 && ch != quote; ) {
			if (ch == '\\') {
				next();
				switch (ch) {
					case '\"': {
						sb.append("\"");
						break;
					}
					case '\'': {
						sb.append("'");
						break;
					}
					case '\\': {
						sb.append("\\");
						break;
					}
					case 'b': {
						sb.append("\b");
						break;
					}
					case 'f': {
						sb.append("\f");
						break;
					}
					case 'n': {
						sb.append("\n");
						break;
					}
					case 'r': {
						sb.append("\r");
						break;
					}
					case 't': {
						sb.append("\t");
						break;
					}
					case '/': {
						sb.append("/");
						break;
					}
					case 'u': {
						next();
						StringBuilder t = new StringBuilder();
						while (t.length() < 4 && isHex()) {
							t.append((char) ch);
							next();
						}
						if (t.length() < 4) {
							throw new IOException(MessageFormat.format("{0} Premature HEX value at ({1}, {2})",
									getParsed(), row, col));
						}
						sb.append((char) Integer.parseInt(t.toString(), 16));
						// The hex loop has already moved past the last digit, so the shared next()
						// below must be skipped.
						continue; // skip last next()
					}
					default: {
						throw new IOException(MessageFormat.format("{0} Unsupported escape character ''{1}'' at ({2}, {3})",
								getParsed(), ch, row, col));
					}
				}
				next();
			} else {
				appendAndNext();
			}
		}
		// End of input before the closing quote leaves ch at -1 and lands here.
		if (ch != quote) {
			throw new IOException(MessageFormat.format("{0} {1} is expected at ({2}, {3})",
					getParsed(), quote, row, col));
		}
		next();
	}

	Object parseToken() throws IOException {
		// The value is lowercased, so TRUE, False and NULL are accepted as well.
		String value = parseElement(ElementType.Identifier).toLowerCase();
		if (!"true".equals(value) && !"false".equals(value)
				&& !"null".equals(value)) {
			throw new IOException(MessageFormat.format("{0} true, false or null is expected at ({1}, {2})",
					getParsed(), row, col));
		}
		return "null".equals(value) ? (Object)null : Boolean.valueOf(value);
	}

	ObjectMap parseObject(boolean sorted) throws IOException {
		// sorted is handed to ObjectMap, and nested objects and arrays receive the same flag.
		ObjectMap map = new ObjectMap(sorted);
		skipWhitespace();
		if (ch != '{') {
			throw new IOException(MessageFormat.format("{0} '''{'' is expected at ({1}, {2})",
					getParsed(), row, col));
		}
		next();
		// Each pass reads one key and its optional value. A '}' found after skipWhitespace ends
		// the loop, so "{a:1, }" is accepted.
		while (ch != -1 && ch != '}') {
			skipWhitespace();
			if (ch == -1 || ch == '}') {
				break;
			}
			// The first character chooses the key form: a quoted string, number text kept as a
			// String when it starts with a digit or sign, or otherwise an identifier.
			String key = ch == '\''
					? parseElement(ElementType.SingleQuoteString)
					: (ch == '\"'
						? parseElement(ElementType.DoubleQuoteString)
						: (isDigit()
							? parseElement(ElementType.Number)
							: parseElement(ElementType.Identifier)));
			skipWhitespace();
			// A key with no colon is stored with a null value, so {a, b:1} yields a=null and b=1.
			if (ch == ',' || ch == '}') { // no value
				map.put(key, null);
				if (ch == ',') {
					next();
				}
			} else if (ch == ':') {
				next();
				skipWhitespace();
				// The first character chooses the value type, and anything unmatched must be true,
				// false or null.
				map.put(key, ch == '{'
						? parseObject(sorted)
						: (ch == '['
							? parseArrayInternal(sorted)
							: (ch == '\''
							 		? parseElement(ElementType.SingleQuoteString)
							 		: (ch == '\"'
									? parseElement(ElementType.DoubleQuoteString)
									: (isDigit()
											? toNumber(parseElement(ElementType.Number))
											: parseToken())))));
				skipWhitespace();
				if (ch != ',' && ch != '}') {
					throw new IOException(MessageFormat.format("{0} '','' or ''}'' is expected at ({1}, {2})",
							getParsed(), row, col));
				}
				if (ch == ',') {
					next();
				}
			} else {
				throw new IOException(MessageFormat.format("{0} '':'', '','' or ''}'' is expected at ({1}, {2})",
						getParsed(), row, col));
			}
		}
		// Reached on either '}' or end of input, and only '}' is valid.
		if (ch != '}') {
			throw new IOException(MessageFormat.format("{0} ''}'' is expected at ({1}, {2})",
					getParsed(), row, col));
		}
		next();
		return map;
	}

	List<Object> parseArrayInternal(boolean sorted) throws IOException {
		List<Object> list = new ArrayList<Object>();
		skipWhitespace();
		if (ch != '[') {
			throw new IOException(MessageFormat.format("{0} ''['' is expected at ({1}, {2})",
					getParsed(), row, col));
		}
		next();
		skipWhitespace();
		// Each pass adds one element, and the loop stops at ']' or at end of input.
		while (ch != -1 && ch != ']') {
			skipWhitespace();
			// Uses the same value dispatch as parseObject.
			list.add(ch == '{'
					? parseObject(sorted)
					: (ch == '['
						? parseArrayInternal(sorted)
						: (ch == '\''
							? parseElement(ElementType.SingleQuoteString)
							: (ch == '\"'
								? parseElement(ElementType.DoubleQuoteString)
								: (isDigit()
									? toNumber(parseElement(ElementType.Number))
									: parseToken())))));
			skipWhitespace();
			if (ch != ',' && ch != ']') {
				throw new IOException(MessageFormat.format("{0} '','' or '']'' is expected at ({1}, {2})",
						getParsed(), row, col));
			}
			if (ch == ',') {
				next();
			}
		}
		if (ch != ']') {
			throw new IOException(MessageFormat.format("{0} '']'' is expected at ({1}, {2})",
					getParsed(), row, col));
		}
		next();
		return list;
	}
	
}
