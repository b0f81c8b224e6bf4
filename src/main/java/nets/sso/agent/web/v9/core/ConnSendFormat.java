/*
 * Fills the shared header of an outgoing message. The app code is cut before any "::", so
 * "APP1::x" becomes "APP1". The id is a new 32-character uppercase hex string, the time is now in
 * UTC, and the end time is five minutes later (10:00:00 gives 10:05:00).
 */
package nets.sso.agent.web.v9.core;

import java.util.Calendar;
import java.util.UUID;

import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.StrUtil;

public class ConnSendFormat extends ConnFormat {

    public ConnSendFormat(ConnProxy connProxy, String appCode) {
        super(connProxy);

        if (StrUtil.isNotEmpty(appCode)) {
            setAppCode(appCode.contains("::") ? appCode.substring(0, appCode.indexOf("::")) : appCode);
        }

        setId(UUID.randomUUID().toString().toUpperCase().replaceAll("-", ""));
        setTime(DateUtil.getUtcNow());
        setEndTime(DateUtil.dateAdd(getTime(), Calendar.MINUTE, 5));
    }

}
