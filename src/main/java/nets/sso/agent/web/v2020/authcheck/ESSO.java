/*
 * Builds the encrypted instruction asking a client-side launcher to start an application. Each
 * method writes an autoExecProcess element with a fresh random id and a window from the current
 * UTC time to three minutes later, both formatted yyyyMMddHHmmss. That element wraps one autoexec
 * entry, and the XML is returned encrypted by AuthCheck.encryptREST.
 */
package nets.sso.agent.web.v2020.authcheck;

import java.util.Calendar;
import java.util.Date;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.UUID;
import nets.sso.agent.web.common.util.Xml;

public class ESSO {
    /**
     * Names a registered application by appId; param is always written, escaped as an attribute
     * value even when empty.
     */
    public static String runApp(AuthCheck authCheck, String appId, String param) throws AgentException {
        Date now = DateUtil.getUtcNow();

        StringBuffer sb = new StringBuffer();
        sb.append("<autoExecProcess")
            .append(" id=\"").append(Xml.toAttrValue(UUID.randomUUID().toString())).append("\"")
            .append(" startTime=\"").append(DateUtil.format("yyyyMMddHHmmss", now)).append("\"")
            .append(" endTime=\"").append(DateUtil.format("yyyyMMddHHmmss", DateUtil.dateAdd(now, Calendar.MINUTE, 3))).append("\">")
            .append("<autoexec id=\"").append(Xml.toAttrValue(appId)).append("\"")
            .append(" param=\"").append(Xml.toAttrValue(param)).append("\" />")
            .append("</autoExecProcess>");

        return authCheck.encryptREST(sb.toString());
    }
    
    /**
     * Describes an unregistered application by type, name and path. path32 and param are added
     * only when non-empty, so a blank value omits the attribute rather than writing an empty one.
     */
    public static String runAppUnregistered(AuthCheck authCheck, String type, String name, String path, String path32, String param) throws AgentException {
        Date now = DateUtil.getUtcNow();
        
        StringBuffer sb = new StringBuffer();
        sb.append("<autoExecProcess")
            .append(" id=\"").append(Xml.toAttrValue(UUID.randomUUID().toString())).append("\"")
            .append(" startTime=\"").append(DateUtil.format("yyyyMMddHHmmss", now)).append("\"")
            .append(" endTime=\"").append(DateUtil.format("yyyyMMddHHmmss", DateUtil.dateAdd(now, Calendar.MINUTE, 3))).append("\">")
            .append("<autoexec ")
            .append(" type=\"").append(Xml.toAttrValue(type)).append("\"")
            .append(" name=\"").append(Xml.toAttrValue(name)).append("\"")
            .append(" path=\"").append(Xml.toAttrValue(path)).append("\"");
        
        if (StrUtil.isNotEmpty(path32))
            sb.append(" path32=\"").append(Xml.toAttrValue(path32)).append("\"");
        
        if (StrUtil.isNotEmpty(param))
            sb.append(" param=\"").append(Xml.toAttrValue(param)).append("\"");
        
        sb.append("/>");
            
        sb.append("</autoExecProcess>");

        return authCheck.encryptREST(sb.toString());
    }
}
