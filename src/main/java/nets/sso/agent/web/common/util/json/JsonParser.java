/*
 * Reads JSON text from a Reader into an ObjectMap or a List, one character at a time, and also
 * accepts a relaxed syntax: unquoted or numeric keys, single-quoted strings, line and block
 * comments, case-insensitive true/false/null, and keys with no value. All methods share cursor
 * state: ch holds the current unread character, prev the one before it, and sb collects the text
 * of the element being read. An entry point must call next() once to load the first character
 * before any parse method runs. Because this state is never reset, each instance reads a single
 * value from its Reader.
 */
package nets.sso.agent.web.common.util.json;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;


public class JsonParser {
	Reader r;
	
	public JsonParser(Reader r) {
		this.r = r;
	}
	
	/**
	 * The sorted flag is passed unchanged to every nested ObjectMap.
	 */
	public ObjectMap parse(boolean sorted) throws IOException {
		next();
		return parseObject(sorted);
	}
	
	public List<Object> parseArray(boolean sorted) throws IOException {
		next();
		return parseArrayInternal(sorted);
	}
	
	/**
	 * row and col give the position shown in error messages, and are advanced as characters are
	 * consumed.
	 */
	int prev = 0;
	int ch = 0;
	int row = 1;
	int col = 1;
	
	StringBuilder sb = new StringBuilder(100);
	/**
	 * Keeps the last 50 characters read, so error messages can show the text just before the
	 * failure point.
	 */
	StringBuilder parsed = new StringBuilder(50); //마지막 50개 문자
	
	String getParsed() {
		return "\"" + parsed.toString() + "\" <--";
	}
	
	/**
	 * Once the end of input (-1) is reached, further calls return -1 without reading the Reader
	 * again.
	 */
	int next() throws IOException {
		if(ch != -1) {
			prev = ch;
			ch = r.read();
			if(ch != -1) {
				parsed.append((char)ch);
				if(parsed.length() > 50) parsed.deleteCharAt(0);
				col++;
			}
		}
		return ch;
	}

	int appendAndNext() throws IOException {
		sb.append((char)ch);
		return next();
	}

	void skipWhitespace() throws IOException {
		boolean lineComment = false; //현재 // 주석 모드
		boolean blockComment = false; //현재 블럭 모드
		while(isWhiteSpace() || ch == '/') {
			while(next() != -1) {
				if(blockComment && prev == '*' && ch == '/') {
					blockComment = false;
					continue;
				}

				if(!lineComment && prev == '/' && ch == '/') {
					lineComment = true; continue;
				} else if(!blockComment && prev == '/' && ch == '*') {
					blockComment = true; continue;
				}

				// A newline ends a line comment and moves the position to the next row.
				if(ch == '\n') {
					row++; col = 1;
					lineComment = false;
					continue;
				} else if(!lineComment && !blockComment && ch != ' ' && ch != '\t' && ch != '\r' && ch != '\f' && ch != '\b') {
					break;
				}
			}
		}
	}

	boolean isWhiteSpace() {
		return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f' || ch == '\b';
	}

	/**
	 * pos is the count of characters already collected, so a digit is allowed anywhere except as
	 * the first character: "a1" is an identifier, "1a" is not.
	 */
	boolean isIdentifier(int pos) {
		return 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || ch == '_' || ch == '$' || pos > 0 && '0' <= ch && ch <= '9';
	}
	
	boolean isHex() {
		return 'a' <= ch && ch <= 'f' || 'A' <= ch && ch <= 'F' || '0' <= ch && ch <= '9';
	}

	/**
	 * Includes '+' and '-' because it is used to detect where a number starts.
	 */
	boolean isDigit() {
		return '0' <= ch && ch <= '9' || ch == '-' || ch == '+';
	}

	boolean isNumber() {
		return '0' <= ch && ch <= '9' || ch == '-' || ch == '+' || ch == '.' || ch == 'e' || ch == 'E';
	}
	
	enum ElementType {
		Identifier, SingleQuoteString, DoubleQuoteString, Number
	} 
	
	/**
	 * Text holding '.', 'e' or 'E' becomes a Double, anything else a Long: "1e3" gives 1000.0 and
	 * "42" gives 42L.
	 */
	Object toNumber(String number) {
		if(number.contains(".") || number.contains("E") || number.contains("e")) 
			return Double.parseDouble(number);
		
		return Long.parseLong(number);
	}

	String parseElement(ElementType type) throws IOException {
		skipWhitespace();
		
		sb.setLength(0);
		switch(type) {
		case Identifier:
			while(isIdentifier(sb.length())) appendAndNext(); break;  
		case Number:
			while(isNumber()) appendAndNext(); break;
		case SingleQuoteString:
			parseString('\''); break;
		case DoubleQuoteString:
			parseString('\"'); break;
		}
		
		// Only quoted strings may be empty ('' gives ""); an empty identifier or number means an
		// unexpected character and throws.
		if(sb.length() == 0 && type != ElementType.SingleQuoteString && type != ElementType.DoubleQuoteString)
			throw new IOException(MessageFormat.format("{0} {1} is expected at ({2}, {3})", getParsed(), type, row, col));
		
		return sb.toString();
	}
	
	void parseString(char quote) throws IOException {
		next();
		while(ch != -1 && ch != quote) {
			if(ch == '\\') {
				next();
				if(ch == 'u') {
					next();
					StringBuilder hex = new StringBuilder();
					
					while(hex.length() < 4 && isHex()) { hex.append((char)ch); next(); }
					if(hex.length() < 4)
						throw new IOException(MessageFormat.format("{0} Premature HEX value at ({1}, {2})", getParsed(), row, col));

					sb.append((char) Integer.parseInt(hex.toString(), 16));
				}
				else {
					switch(ch) {
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'n': sb.append('\n'); break;
						case 'r': sb.append('\r'); break;
						case 't': sb.append('\t'); break;
						case '"': sb.append('\"'); break;
						case '\'': sb.append('\''); break;
						case '\\': sb.append('\\'); break;
						case '/': sb.append('/'); break;
						default: throw new IOException(MessageFormat.format("{0} Unsupported escape character '\'{1}\'' at ({2}, {3})", getParsed(), ch, row, col));
					}
					next();
				}
			}
			else appendAndNext();
		}

		// Reaching the end of input before the closing quote lands here and throws.
		if(ch != quote) throw new IOException(MessageFormat.format("{0} {1} is expected at ({2}, {3})", getParsed(), quote, row, col));  
		next();
	}
	
	Object parseToken() throws IOException {
		// Lowercased first, so TRUE, False and NULL are all accepted.
		String value = parseElement(ElementType.Identifier).toLowerCase();
		if(!"true".equals(value) && !"false".equals(value) && !"null".equals(value))
			throw new IOException(MessageFormat.format("{0} true, false or null is expected at ({1}, {2})", getParsed(), row, col));
		
		return "null".equals(value) ? null : Boolean.valueOf(value); 
	}

	ObjectMap parseObject(boolean sorted) throws IOException {
		ObjectMap map = new ObjectMap(sorted);
		skipWhitespace();
		if(ch != '{') throw new IOException(MessageFormat.format("{0} '''{''' is expected at ({1}, {2})", getParsed(), row, col));
		
		next();
		
		while(ch != -1 && ch != '}') {
			skipWhitespace();
			// Re-checking for '}' after whitespace lets a trailing comma such as {a:1, } close the
			// object.
			if(ch == -1 || ch == '}') break;
			
			//attribute name
			String key;
			
			// A key may be quoted, a number (kept as text, not converted), or a bare identifier.
			key = ch == '\'' ? parseElement(ElementType.SingleQuoteString) :
				  ch == '"' ? parseElement(ElementType.DoubleQuoteString) :
				  isDigit() ? parseElement(ElementType.Number) : parseElement(ElementType.Identifier);

			skipWhitespace();
			if(ch != ',' && ch != '}') {
				if(ch == ':') {
					next();
					skipWhitespace();
					
					map.put(key, 
						ch == '{' ? parseObject(sorted) : 
						ch == '[' ? parseArrayInternal(sorted) :
						ch == '\'' ? parseElement(ElementType.SingleQuoteString) :
						ch == '"' ? parseElement(ElementType.DoubleQuoteString) :
						isDigit() ? toNumber(parseElement(ElementType.Number)) : parseToken()
					);

					skipWhitespace();
					if(ch != ',' && ch != '}') 
						throw new IOException(MessageFormat.format("{0} '','' or ''}'' is expected at ({1}, {2})", getParsed(), row, col));
					
					if(ch == ',') next();
				}
				else throw new IOException(MessageFormat.format("{0} '':'', '','' or ''}'' is expected at ({1}, {2})", getParsed(), row, col));
			}
			else {
				// A key followed directly by ',' or '}' is stored with a null value, so {a, b:1}
				// gives a=null and b=1.
				map.put(key, null);
				if(ch == ',') next();
			}
		}
		
		if(ch != '}')
			throw new IOException(MessageFormat.format("{0} ''}'' is expected at ({1}, {2})", getParsed(), row, col));
		
		next();
		return map;
	}
	
	List<Object> parseArrayInternal(boolean sorted) throws IOException {
		List<Object> list = new ArrayList<Object>();
		skipWhitespace();
		if(ch != '[') throw new IOException(MessageFormat.format("{0} ''['' is expected at ({1}, {2})", getParsed(), row, col));
		
		next();
		skipWhitespace();
		
		// Each pass reads one value and then requires ',' or ']'; a missing value, as in [1,,2],
		// reaches parseToken and throws.
		while(ch != -1 && ch != ']') {
			skipWhitespace();
			list.add(
				ch == '{' ? parseObject(sorted) : 
				ch == '[' ? parseArrayInternal(sorted) :
				ch == '\'' ? parseElement(ElementType.SingleQuoteString) :
				ch == '"' ? parseElement(ElementType.DoubleQuoteString) :
 				isDigit() ? toNumber(parseElement(ElementType.Number)) : parseToken()
			);

			skipWhitespace();
			if(ch != ',' && ch != ']') 
				throw new IOException(MessageFormat.format("{0} '','' or '']'' is expected at ({1}, {2})", getParsed(), row, col));
				
			if(ch == ',') next();
		}

		if(ch != ']') throw new IOException(MessageFormat.format("{0} '']'' is expected at ({1}, {2})", getParsed(), row, col));
		next();
		
		return list;
	}
}
