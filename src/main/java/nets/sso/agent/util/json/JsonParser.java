package nets.sso.agent.util.json;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import nets.sso.agent.web.common.util.json.ObjectMap;

public class JsonParser {
    
    /**
     * Source of characters; it is read one character at a time and never closed here.
     */
    Reader reader;
    
    public JsonParser(Reader reader) {
        this.reader = reader;
    }
    
    /**
     * Reads only the first object; any text after its closing brace is left unread.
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
     * ch is the current character (-1 at end of input) and prev the one before it, which
     * skipWhitespace pairs with ch to spot comment markers. col counts every character read, while
     * row advances only on newlines that skipWhitespace steps onto, where col resets to 1.
     */
    int prev = 0;
    int ch = 0;
    int row = 1;
    int col = 1;
    /**
     * sb collects the text of the element being parsed; parsed keeps the last 50 characters read,
     * for error messages.
     */
    StringBuilder sb = new StringBuilder(100);
    StringBuilder parsed = new StringBuilder(50);

    String getParsed() {
        return "\"" + parsed.toString() + "\" <--";
    }
    
    /**
     * Once end of input is reached, ch stays -1 and the reader is not called again.
     */
    int next() throws IOException {
        if (ch != -1) {
            prev = ch;
            ch = reader.read();
            if (ch != -1) {
                parsed.append((char) ch);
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
        boolean lineComment = false;
        boolean blockComment = false;
        while (isWhiteSpace() || ch == '/') {
            while (next() != -1) {
                if (blockComment && prev == '*' && ch == '/') {
                    blockComment = false;
                }
                else if ((!lineComment && (prev == '/' && ch == '/'))) {
                    lineComment = true;
                }
                else if ((!blockComment && (prev == '/' && ch == '*'))) {
                    blockComment = true;
                }
                else if (ch == '\n') {
                    row++;
                    col = 1;
                    lineComment = false;
                }
                else if (!lineComment && !blockComment) {
                    if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\f' && ch != 0x08) {
                        break;
                    }
                }
            }
        }
    }
    
    boolean isWhiteSpace() {
        return (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f' || ch == 0x08);
    }
    
    /**
     * pos is the number of characters already collected, so digits are accepted only after the
     * first character: "a1" is a whole identifier.
     */
    boolean isIdentifier(int pos) {
        return ((0x61 <= ch && ch <= 0x7a) || (0x41 <= ch && ch <= 0x5a) || ch == '_' || ch == '$' || (pos > 0 && (0x30 <= ch && ch <= 0x39)));
    }
    
    boolean isHex() {
        return ((0x61 <= ch && ch <= 0x66) || (0x41 <= ch && ch <= 0x46) || (0x30 <= ch && ch <= 0x39));
    }
    
    /**
     * Characters that may begin a number, signs included; callers use this to choose the number
     * branch over the literal branch.
     */
    boolean isDigit() {
        return ((0x30 <= ch && ch <= 0x39) || ch == '-' || ch == '+');
    }
    
    /**
     * Any character that may appear inside a number, in any order; whether the collected text is a
     * valid number is left to toNumber.
     */
    boolean isNumber() {
        return ((0x30 <= ch && ch <= 0x39) || ch == '-' || ch == '+' || ch == '.' || ch == 'e' || ch == 'E');
    }
    
    enum ElementType {
        Identifier,
        SingleQuoteString,
        DoubleQuoteString,
        Number,
    };
    
    /**
     * Text with '.', 'e' or 'E' becomes a Double and other text a Long: "2.5" and "1e3" give
     * doubles, "42" and "-7" give longs. Malformed text such as "1-2" throws
     * NumberFormatException, not IOException.
     */
    Object toNumber(String number) {
        if (number.contains(".") || number.contains("E") || number.contains("e")) {
            return Double.parseDouble(number);
        }
        return Long.parseLong(number);
    }
    
    /**
     * Clears the shared sb before collecting, so each call returns its own String. An empty
     * identifier or number is an error, but a quoted string may be empty, so '' returns "".
     */
    String parseElement(ElementType type) throws IOException {
        skipWhitespace();
        sb.setLength(0);
        
        switch (type) {
        case Identifier:
            while (isIdentifier(sb.length())) {
                appendAndNext();
            }
            break;
        case Number:
            while (isNumber()) {
                appendAndNext();
            }
            break;
        case SingleQuoteString:
            parseString('\'');
            break;
        case DoubleQuoteString:
            parseString('"');
            break;
        default:
            break;
        }

        if (sb.length() == 0
            && type != ElementType.SingleQuoteString
            && type != ElementType.DoubleQuoteString) {
            throw new IOException(MessageFormat.format("{0} {1} is expected at ({2}, {3})", getParsed(), type, row, col));
        }
        
        return sb.toString();
    }
    
    /**
     * Entered with ch on the opening quote; decodes escapes into sb and leaves ch past the closing
     * quote. The other kind of quote needs no escape inside, as in "it's".
     */
    void parseString(char quote) throws IOException {
        next();
        while (ch != -1 && ch != quote) {
            if (ch == '\\') {
                next();
                //\u0123 Unicode Hex value 
                if (ch == 'u') {
                    next();
                    StringBuilder hex = new StringBuilder();
                    while (hex.length() < 4 && isHex()) {
                        hex.append((char) ch);
                        next();
                    }
                    if (hex.length() < 4) {
                        throw new IOException(MessageFormat.format("{0} Premature HEX value at ({1}, {2})", getParsed(), row, col));
                    }
                    // No next() follows because the hex loop has already moved past the last
                    // digit, unlike the one-character escapes below.
                    sb.append((char) Integer.parseInt(hex.toString(), 16));
                } else {
                    switch (ch) {
                    case '"':
                        sb.append("\"");
                        break;
                    case '\'':
                        sb.append("'");
                        break;
                    case '/':        //0x2F
                        sb.append("/");
                        break;
                    case '\\':        //0x5C
                        sb.append("\\");
                        break;
                    case 'b':        //0x08
                        sb.append("\b");
                        break;
                    case 'f':        //0x0C
                        sb.append("\f");
                        break;
                    case 'n':        //0x0A
                        sb.append("\n");
                        break;
                    case 'r':        //0x0D
                        sb.append("\r");
                        break;
                    case 't':        //0x09
                        sb.append("\t");
                        break;
                    default:
                        throw new IOException(MessageFormat.format("{0} Unsupported escape character ''{1}'' at ({2}, {3})", getParsed(), ch, row, col));
                    }
                    next();
                }
            } else {
                appendAndNext();
            }
        }
        // Reached without the closing quote only when the input ended inside the string.
        if (ch != quote) {
            throw new IOException(MessageFormat.format("{0} {1} is expected at ({2}, {3})", getParsed(), quote, row, col));
        }
        next();
    }
    
    /**
     * Fallback for any value not opened by '{', '[', a quote or a number character; the match
     * ignores case, so TRUE gives Boolean.TRUE and Null gives Java null.
     */
    Object parseToken() throws IOException {
        String value = parseElement(ElementType.Identifier).toLowerCase();
        if (!"true".equals(value) && !"false".equals(value) && !"null".equals(value)) {
            throw new IOException(MessageFormat.format("{0} true, false or null is expected at ({1}, {2})", getParsed(), row, col));
        }
        return "null".equals(value) ? null : Boolean.valueOf(value);
    }
    
    /**
     * Expects ch on '{' once blanks and comments are skipped, and returns with ch just past the
     * matching '}'.
     */
    ObjectMap parseObject(boolean sorted) throws IOException {
        ObjectMap map = new ObjectMap(sorted);
        skipWhitespace();
        if (ch != '{') {
            throw new IOException(MessageFormat.format("{0} '''{''' is expected at ({1}, {2})", getParsed(), row, col));
        }
        
        next();
        
        while (ch != -1 && ch != '}') {
            skipWhitespace();
            if (ch == -1 || ch == '}') {
                break;
            }
            
            // The first character picks the key form: a quote gives a string key, a digit or sign
            // gives number text kept as a String, and anything else must be an identifier.
            String key = (ch == '\'')
                ? (parseElement(ElementType.SingleQuoteString))
                : (ch == '"')
                    ? (parseElement(ElementType.DoubleQuoteString))
                    : (isDigit())
                        ? parseElement(ElementType.Number)
                        : parseElement(ElementType.Identifier);
            skipWhitespace();
            
            // A key followed directly by ',' or '}' is stored with a null value, so {a, b: 1} maps
            // a to null. A ',' may be followed by '}', which allows a trailing comma.
            if (ch == ',' || ch == '}') {
                map.put(key, null);
                if (ch == ',') {
                    next();
                }
                continue;
            }
            
            if (ch != ':') {
                throw new IOException(MessageFormat.format("{0} '':'', '','' or ''}'' is expected at ({1}, {2})", getParsed(), row, col));
            }
            
            next();
            skipWhitespace();
            
            map.put(key,
                (ch == '{') ? (parseObject(sorted)) :
                (ch == '[') ? (parseArrayInternal(sorted)) :
                (ch == '\'') ? (parseElement(ElementType.SingleQuoteString)) :
                (ch == '"') ? (parseElement(ElementType.DoubleQuoteString)) :
                (isDigit()) ? (toNumber(parseElement(ElementType.Number))) : (parseToken()));
            
            skipWhitespace();
            
            // Only ',' or '}' may follow a value, so {a: 1 b: 2} fails here.
            if (ch != ',' && ch != '}') {
                throw new IOException(MessageFormat.format("{0} '','' or ''}'' is expected at ({1}, {2})", getParsed(), row, col));
            }
            
            if (ch == ',') {
                next();
            }
        }
        
        // The loop also stops at end of input, so a missing closing brace is reported here.
        if (ch != '}') {
            throw new IOException(MessageFormat.format("{0} ''}'' is expected at ({1}, {2})", getParsed(), row, col));
        }
        
        next();
        return map;
    }
    
    /**
     * Works like parseObject, for '[' ... ']' holding values only.
     */
    List<Object> parseArrayInternal(boolean sorted) throws IOException {
        List<Object> list = new ArrayList<Object>();
        skipWhitespace();
        if (ch != '[') {
            throw new IOException(MessageFormat.format("{0} ''['' is expected at ({1}, {2})", getParsed(), row, col));
        }
        
        next();
        // Blanks after '[' are skipped before the loop test, so "[ ]" gives an empty list.
        skipWhitespace();
        
        while (ch != -1 && ch != ']') {
            skipWhitespace();
            list.add(
                (ch == '{') ? (parseObject(sorted)) :
                (ch == '[') ? (parseArrayInternal(sorted)) :
                (ch == '\'') ? (parseElement(ElementType.SingleQuoteString)) :
                (ch == '"') ? (parseElement(ElementType.DoubleQuoteString)) :
                (isDigit()) ? (toNumber(parseElement(ElementType.Number))) : (parseToken()));
            
            skipWhitespace();
            
            // Only ',' or ']' may follow a value, so [1 2] fails here.
            if (ch != ',' && ch != ']') {
                throw new IOException(MessageFormat.format("{0} '','' or '']'' is expected at ({1}, {2})", getParsed(), row, col));
            }
            
            if (ch == ',') {
                next();
            }
        }
        
        // Reached when the input ends before the closing bracket.
        if (ch != ']') {
            throw new IOException(MessageFormat.format("{0} '']'' is expected at ({1}, {2})", getParsed(), row, col));
        }
        
        next();
        return list;
    }
}
