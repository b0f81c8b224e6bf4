/*
 * Checks small web.common helpers one case each: MoveUrl refusing malformed items, StrUtil's query
 * map and split, DateUtil's large-integer round trip and Property's text value. Every test builds
 * its input inline and asserts on the result, with no shared state between tests.
 */
package nets.sso.agent.web.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import nets.sso.agent.web.common.binding.MoveUrl;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;

/** web.common's bindings, string, date and XML helpers on plain input. */
class WebCommonTest {

    @Test
    void moveUrlItemWithoutAKnownTypeIsInvalid() {
        // Both items are hex-encoded before MoveUrl sees them, since its constructor takes that
        // form; one has three "|"-separated fields and the other five, and each must be refused
        // with SSOException.
        for (String item : new String[] {"http://localhost/|V9SITE", "http://localhost/|V9SITE|9|1"}) {
            String encoded = Encode.hex(item.getBytes(StandardCharsets.UTF_8));
            assertThrows(SSOException.class, () -> new MoveUrl(encoded));
        }
    }

    @Test
    void queryValuesKeepTheirEqualsSigns() {
        // The value "YWJjZA==" ends in two "=" signs, so each pair must be split at its first "="
        // only; otherwise key would map to a cut value.
        Map<String, String> map = StrUtil.toMap("key=YWJjZA==&op=LO");
        assertEquals("YWJjZA==", map.get("key"));
        assertEquals("LO", map.get("op"));
    }

    @Test
    void splitRCWithoutSplitterKeepsTheWholeString() {
        // With no "," in the input, the result is a one-element array holding the input, not an
        // empty array.
        assertArrayEquals(new String[] {"abc"}, StrUtil.splitRC("abc", ","));
    }

    @Test
    void largeIntegerKeepsTheTimeOfDay() {
        // 1700000000123 ms has a non-zero milliseconds part (123), so the round trip through the
        // large-integer string must keep the full time, not just the day.
        Date date = new Date(1700000000123L);
        assertEquals(date, DateUtil.getDateFromLargeInteger(String.valueOf(DateUtil.getLargeIntegerFromDate(date))));
    }

    @Test
    void propertyValueSkipsChildElements() throws Exception {
        // The empty child b splits the text into the nodes "one" and "two"; getValue must join
        // them and skip the child element.
        byte[] xml = "<a>one<b/>two</a>".getBytes(StandardCharsets.UTF_8);
        Property property = new Property(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement());
        assertEquals("onetwo", property.getValue());
    }
}
