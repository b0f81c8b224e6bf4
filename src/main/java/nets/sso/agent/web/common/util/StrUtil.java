package nets.sso.agent.web.common.util;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nets.sso.agent.web.common.SSOLogger;

import org.w3c.dom.Element;

/**
 * String Utility 클래스.
 *
 *
 */
public class StrUtil {

    public static final String EMPTY_STRING = "";

    /**
     * check to Empty.
     *
     * @param str String
     * @return boolean
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * isNullOrEmpty.
     *
     * @param values values
     * @return boolean
     */
    public static boolean isNullOrEmpty(String[] values) {
        // Null or a single empty element counts as empty; an empty array is not, and isNotEmpty
        // must not get one.
        return values == null || values.length == 1 && values[0].length() == 0;
    }

    /**
     * isNotEmpty.
     *
     * @param values values
     * @return boolean
     */
    public static boolean isNotEmpty(String[] values) {
        return values != null && (values.length > 1 || values[0].length() > 0);
    }

    /**
     * Get set by split.
     *
     * @param str   String
     * @param delim String
     * @return Set<String> value
     */
    public static Set<String> splitToSet(String str, String delim) {
        // Each character of delim is a separator; tokens are trimmed, empty ones dropped and
        // duplicates collapsed. str must not be null.
        Set<String> set = new HashSet<String>();

        StringTokenizer st = new StringTokenizer(str, delim);
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.length() > 0) {
                set.add(s);
            }
        }

        return set;
    }

    /**
     * split string.
     *
     * @param str      str
     * @param splitter splitter by ';' ',' ' '
     * @return String[] value
     */
    public static String[] split(String str, String splitter) {
        List<String> list = splitToList(str, splitter);

        return list.toArray(new String[list.size()]);
    }

    /**
     * to list string.
     *
     * @param str      str
     * @param splitter splitter by ';' ',' ' '
     * @return list value
     */
    public static List<String> splitToList(String str, String splitter) {
        // Keeps order and duplicates: "a, b,,c" with "," gives [a, b, c].
        List<String> list = new ArrayList<String>();

        StringTokenizer st = new StringTokenizer(str, splitter);
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.length() > 0) {
                list.add(s);
            }
        }

        return list;
    }

    /**
     * 여러 개의 구분자가 있어도 연속되면 결과값에 나타내는 split.
     *
     * @param str      str
     * @param splitter splitter by ';' ',' ' '
     * @return String[] value
     */
    public static String[] splitRC(String str, String splitter) {
        // Unlike split, empty tokens between adjacent splitters stay: "a,,b" gives [a, "", b], and
        // "a," gives [a, ""]. Text without the splitter gives one element.
        List<String> list = new ArrayList<String>();

        String tmpString = str;
        String s;

        while (tmpString.contains(splitter)) {
            s = tmpString.substring(0, tmpString.indexOf(splitter));
            tmpString = tmpString.substring(tmpString.indexOf(splitter) + 1);
            list.add(s);

            if (!tmpString.contains(splitter)) {    //마지막 남은 토큰
                list.add(tmpString);
            }
        }
        if (list.isEmpty()) {
            list.add(tmpString);
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * join t[] to string by splitter.
     *
     * @param str      str array
     * @param splitter splitter
     * @return joined string value
     */
    public static String join(String[] str, String splitter) {
        return join(new StringBuilder(), str, splitter).toString();
    }

    /**
     * join t[] to string by splitter.
     *
     * @param sb       StringBuilder
     * @param str      str array
     * @param splitter splitter
     * @return StringBuilder
     */
    public static StringBuilder join(StringBuilder sb, String[] str, String splitter) {
        // A null array joins to ""; null elements appear as "null".
        if (str != null) {
            for (int i = 0, iEnd = str.length; i < iEnd; i++) {
                if (i > 0) {
                    sb.append(splitter);
                }
                sb.append(str[i]);
            }
        }
        return sb;
    }

    /**
     * join to String(Collection).
     *
     * @param col      collection
     * @param splitter splitter
     * @param <T>      generic type
     * @return joined string value
     */
    public static <T> String join(Collection<T> col, String splitter) {
        return join(new StringBuilder(), col, splitter).toString();
    }

    /**
     * join to String(Collection).
     *
     * @param sb       StringBuilder
     * @param col      collection
     * @param splitter splitter
     * @param <T>      generic type
     * @return StringBuilder
     */
    public static <T> StringBuilder join(StringBuilder sb, Collection<T> col, String splitter) {
        // A splitter is added only once the builder holds text, so a non-empty sb passed in gets
        // one before the first item, and leading empty items add none.
        if (col != null) {
            for (T obj : col) {
                if (sb.length() > 0) {
                    sb.append(splitter);
                }
                sb.append(obj);
            }
        }

        return sb;
    }

    /**
     * join to String(Varargs).
     *
     * @param startIndex start index
     * @param splitter   splitter
     * @param strings    strings
     * @return joined string value
     */
    public static String join(int startIndex, String splitter, String... strings) {
        // A startIndex past the end gives "".
        if (strings.length - 1 < startIndex) {
            return EMPTY_STRING;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = startIndex, iEnd = strings.length; i < iEnd; i++) {
            if (sb.length() > 0) {
                sb.append(splitter);
            }
            sb.append(strings[i]);
        }

        return sb.toString();
    }

    /**
     * String의 UTF-8 문자열 길이 반환.
     *
     * @param str String
     * @return UTF8 length
     */
    public static int lengthUTF8(String str) {
        // Null gives -1, telling it apart from empty. Each char counts 1, 2 or 3 bytes by its
        // value: "a가" gives 1 + 3 = 4.
        if (str == null) {
            return -1;
        }

        int len = 0;
        for (int i = 0, iEnd = str.length(); i < iEnd; i++) {
            int ch = str.charAt(i);
            len += ch < 0x80 ? 1 : ch < 0x800 ? 2 : 3;
        }

        return len;
    }

    /**
     * 첫글자 소문자로 변환.
     *
     * @param str String
     * @return String value
     */
    public static String firstCharToLower(String str) {
        // str must not be empty.
        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * 첫글자 대문자 변환.
     *
     * @param str String
     * @return String value
     */
    public static String firstCharToUpper(String str) {
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * String to List.
     *
     * @param args strings
     * @return list
     */
    public static List<String> asList(String... args) {
        // The list is fixed-size and backed by args; add and remove throw.
        return Arrays.asList(args);
    }

    /**
     * String to Set.
     *
     * @param args strings
     * @return set
     */
    public static Set<String> asSet(String... args) {
        Set<String> set = new HashSet<String>();

        for (String str : args) {
            set.add(str);
        }

        return set;
    }

    /**
     * trim all the string array.
     *
     * @param str str array
     * @return trimmed string array
     * @see String#trim
     */
    public static String[] trimAll(String... str) {
        String[] trimmed = new String[str.length];
        for (int i = 0, iEnd = str.length; i < iEnd; i++) {
            // Null and empty entries are kept as they are.
            trimmed[i] = isNotEmpty(str[i]) ? trim(str[i]) : str[i];
        }

        return trimmed;
    }

    /**
     * is not empty.
     *
     * @param str String
     * @return boolean
     */
    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * trim the string.
     *
     * @param str str
     * @return trimmed string value
     * @see String#trim
     */
    public static String trim(String str) {
        if (str == null) {
            return null;
        }

        char[] val = str.toCharArray();
        int st = 0;
        int len = val.length;
        int count = len;

        // Any char up to space counts as blank, so control characters are stripped too.
        while ((st < len) && (val[st] <= ' ' || val[st] <= '\r' || val[st] <= '\n' || val[st] <= '\t')) {
            st++;
        }
        while ((st < len) && (val[len - 1] <= ' ' || val[st] <= '\r' || val[st] <= '\n' || val[st] <= '\t')) {
            len--;
        }

        // Returns the same instance when nothing was removed.
        return ((st <= 0) && (len >= count)) ? str : str.substring(st, len);
    }

    /**
     * trimAl for list string.
     *
     * @param list list
     * @return list value
     * @see String#trim
     */
    public static List<String> trimAll(List<String> list) {
        for (int i = 0, iEnd = list.size(); i < iEnd; i++) {
            // Changes the list in place; it must support set.
            list.set(i, trim(list.get(i)));
        }

        return list;
    }

    /**
     * change to lowercases for string array.
     *
     * @param str String array
     * @return String array
     * @see String#toLowerCase
     */
    public static String[] toLowerCases(String[] str) {
        String[] news = new String[str.length];
        for (int i = 0, iEnd = str.length; i < iEnd; i++) {
            news[i] = str[i].toLowerCase();
        }

        return news;
    }

    /**
     * change to uppercases for String array.
     *
     * @param str String array
     * @return String array
     * @see String#toUpperCase
     */
    public static String[] toUpperCases(String[] str) {
        String[] news = new String[str.length];
        for (int i = 0, iEnd = str.length; i < iEnd; i++) {
            news[i] = str[i].toUpperCase();
        }

        return news;
    }

    /**
     * toLowerCase for Collection<String>.
     *
     * @param col collection
     * @return List<String> value
     * @see String#toLowerCase
     */
    public static List<String> toLowerCases(Collection<String> col) {
        int size = col.size();
        List<String> list = new ArrayList<String>(size);
        for (String str : col) {
            list.add(str.toLowerCase());
        }

        return list;
    }

    /**
     * toUpperCase for Collection<String>.
     *
     * @param col collection
     * @return List<String> list
     * @see String#toUpperCase
     */
    public static List<String> toUpperCases(Collection<String> col) {
        int size = col.size();
        List<String> list = new ArrayList<String>(size);
        for (String str : col) {
            list.add(str.toUpperCase());
        }

        return list;
    }

    /**
     * get For char Count in the string.
     *
     * @param str String
     * @param ch  char
     * @return int value
     */
    public static int countChar(String str, char ch) {
        int cnt = 0;
        for (char c : str.toCharArray()) {
            if (c == ch) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * get one string by splitter. for example; getSplitString("2020.3.4", ".", 2) returns "4".
     *
     * @param str   str
     * @param delim splitter
     * @param idx   index
     * @return String value
     */
    public static String getSplitString(String str, String delim, int idx) {
        // Empty tokens are skipped before indexing, so "a..b" with "." at 1 is "b"; an index out
        // of range throws.
        return splitToList(str, delim).get(idx);
    }

    /**
     * 요청 쿼리 문자열로부터 매개변수 명과 값이 key/value 롤 구성된 Map 생성 ("&" 및 "=" 구분자 지정).
     *
     * @param query request query string
     * @return keyValues value
     */
    public static Map<String, String> toMap(String query) {
        return toMap(query, "UTF-8");
    }

    /**
     * 요청 쿼리 문자열로부터 매개변수 명과 값이 key/value 롤 구성된 Map 생성.
     *
     * @param query    query string
     * @param encoding encoding
     * @return keyValues value
     */
    public static Map<String, String> toMap(String query, String encoding) {
        // Values are decoded in place and keys are not; replacing a value is not a structural
        // change, so iterating entrySet does not throw. An unsupported encoding empties the value.
        Map<String, String> map = toMap(query, "&", "=");

        for (Map.Entry<String, String> e : map.entrySet()) {
            try {
                map.put(e.getKey(), URLDecoder.decode(e.getValue(), encoding));
            } catch (UnsupportedEncodingException ex) {
                map.put(e.getKey(), "");
            }
        }

        return map;
    }

    /**
     * 문자열로부터 매개변수 명과 값이 key/value 롤 구성된 Map 생성.
     *
     * @param keyValues keyValues
     * @param delim1    1st splitter
     * @param delim2    2nd splitter
     * @return keyValues value
     */
    public static Map<String, String> toMap(String keyValues, String delim1, String delim2) {
        List<String> list = splitToList(keyValues, delim1);
        Map<String, String> map = new HashMap<String, String>();
        for (String str : list) {
            StringTokenizer tokenizer = new StringTokenizer(str, delim2);
            // A pair made only of delim2 characters is skipped.
            if (!tokenizer.hasMoreTokens()) {
                continue;
            }
            String key = tokenizer.nextToken().trim();
            // The first pair with a key wins. The value is everything after the first delim2
            // character: "a=b=c" gives a → "b=c". This relies on delim2 being one character.
            if (!map.containsKey(key)) {
                if (tokenizer.hasMoreTokens()) {
                    // the rest of the pair after the 2nd splitter (a value may hold the splitter itself)
                    map.put(key, tokenizer.nextToken("").substring(1).trim());
                } else {
                    map.put(key, "");
                }
            }
        }

        return map;
    }

    /**
     * 문자열로부터 매개변수 명과 값이 key/value 롤 구성된 Map 생성.
     *
     * @param keyValues  keyValues
     * @param delim1     1st splitter
     * @param delim2     2nd splitter
     * @param splitFirst true: split each pair at the first 2nd splitter only (the value keeps the rest)
     * @return keyValues value
     */
    public static Map<String, String> toMap(String keyValues, String delim1, String delim2, boolean splitFirst) {
        if (!splitFirst) {
            return toMap(keyValues, delim1, delim2);
        }

        Map<String, String> map = new HashMap<String, String>();
        for (String str : splitToList(keyValues, delim1)) {
            // Unlike the three-argument form, delim2 may be several characters and a pair with an
            // empty key is skipped; "a=b=c" still gives a → "b=c".
            int idx = str.indexOf(delim2);
            String key = (idx < 0 ? str : str.substring(0, idx)).trim();
            if (key.length() > 0 && !map.containsKey(key)) {
                map.put(key, idx < 0 ? "" : str.substring(idx + delim2.length()).trim());
            }
        }

        return map;
    }

    /**
     * Map 에서 key 의 값을 문자열로 반환 (없으면 기본값).
     *
     * @param map          map
     * @param key          key
     * @param defaultValue default value
     * @return String value
     */
    public static String fromMap(Map<?, ?> map, String key, String defaultValue) {
        Object value = map.get(key);
        // A key mapped to null also gets the default.
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * key/value Map 인자로부터 문자열 생성 ("&" 및 "=" 구분자 지정).
     *
     * @param map key/value map
     * @return joined string
     */
    public static String join(Map<String, String> map) {
        return join(map, "&", "=");
    }

    /**
     * key/value Map 인자로부터 문자열 생성.
     *
     * @param map      key/value map
     * @param delim1   1st splitter
     * @param delim2   2nd splitter
     * @return String
     */
    public static String join(Map<String, String> map, String delim1, String delim2) {
        // Keys and values are not encoded; order follows the map, so a HashMap gives no fixed
        // order.
        StringBuilder sb = new StringBuilder(map.size() * 32);
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(delim1);
            }
            sb.append(e.getKey()).append(delim2).append(e.getValue());
        }

        return sb.toString();
    }

    /**
     * 값이 문자열 배열에 포함되어 있는지 확인.
     *
     * @param value  value
     * @param values strings
     * @return boolean
     */
    public static boolean in(String value, String... values) {
        // values must hold no null; a null value just gives false.
        for (String str : values) {
            if (str.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 값이 문자열 List 포함되어 있는지 확인.
     *
     * @param value  value
     * @param values list values
     * @return boolean
     */
    public static boolean in(String value, List<String> values) {
        for (String str : values) {
            if (str.equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * remove the characters from pos to the end.
     * <p>
     * @param s   target string
     * @param pos char position
     * @return returns the trimmed string
     */
    public static String remove(String s, int pos) {
        // Keeps the characters before pos.
        return s.substring(0, pos);
    }

    /**
     * remove N characters.
     * <p>
     * @param s      target string
     * @param pos    char position
     * @param length char length
     * @return returns the trimmed string
     */
    public static String remove(String s, int pos, int length) {
        StringBuilder buf = new StringBuilder(s.length() - 1);

        // Removes length characters from pos: remove("abcdef", 1, 2) gives "adef".
        buf.append(s.substring(0, pos)).append(s.substring(pos + length));

        return buf.toString();
    }

    /**
     * Element to String 변환.
     *
     * @param xmlElement xml Element
     * @return String
     */
    public static String xmlToString(Element xmlElement) {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            transformer = tf.newTransformer();
        } catch (TransformerConfigurationException e) {
            SSOLogger.log(SSOLogger.LogLevel.WARNING, e.toString(), null);
        }
        // Output is the element's markup without an XML declaration; on transform failure the
        // warning is logged and whatever was written is returned.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();

        try {
            transformer.transform(new DOMSource(xmlElement), new StreamResult(writer));
        } catch (TransformerException e) {
            SSOLogger.log(SSOLogger.LogLevel.WARNING, e.toString(), null);
        }
        return writer.toString();
    }

    /**
     * 뒤에서부터 문자열 치환.
     * @param source    원래의 문자열
     * @param toReplace 바꾸고자하는 문자열
     * @param replacement  바뀔 문자열.
     * @return 치환된 문자열.
     */
    public static String replaceAll(String source, String toReplace, String replacement) {
        // Works from the last match backwards, so each index found in source still holds in ret
        // after the edits to its right.
        int idx = source.lastIndexOf(toReplace);

        if (idx != -1) {
            StringBuilder ret = new StringBuilder(source);
            ret.replace(idx, idx + toReplace.length(), replacement);
            while ((idx = source.lastIndexOf(toReplace, idx - 1)) != -1) {
                ret.replace(idx, idx + toReplace.length(), replacement);
            }
            source = ret.toString();
        }

        return source;
    }

    /**
     * 한 번에 여러 문자열 치환 (치환된 결과는 다시 치환하지 않음).
     * @param text         원래의 문자열
     * @param searchList   바꾸고자하는 문자열들
     * @param replacements 바뀔 문자열들
     * @return 치환된 문자열.
     */
    public static String replaceEach(String text, String[] searchList, String[] replacements) {
        // Null or empty text is returned as is.
        if (isNullOrEmpty(text)) {
            return text;
        }

        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int found = -1;
            // At each position the first matching entry wins, so put a longer search string before
            // any of its prefixes; empty search strings are ignored.
            for (int j = 0; j < searchList.length && found < 0; j++) {
                if (searchList[j].length() > 0 && text.startsWith(searchList[j], i)) {
                    found = j;
                }
            }
            if (found < 0) {
                sb.append(text.charAt(i++));
            } else {
                // Replacements are not scanned again: a→b and b→c on "ab" gives "bc".
                sb.append(replacements[found]);
                i += searchList[found].length();
            }
        }

        return sb.toString();
    }
}
