/*
 * Holds one authenticated user's ID, client IP, session ID, last-check and authentication times,
 * plus an optional string attribute map. The copy constructor pairs an existing user with an
 * attribute map. toMap and fromMap turn the fields into a flat map, with dates as yyyyMMddHHmmss
 * text, and read them back. appendAttrs writes the attributes as comma-separated JSON objects.
 */
package nets.sso.agent.web.v9;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;

/**
 * 인증결과 사용자 정보
 */
public class SSOUser {
  private String userID;
  private String userIP;
  private Map<String, String> attrs;
  private String sessionID;
  private Date lastCheckDate;
  private Date authnDate;

  public SSOUser(String userID, String userIP, String sessionID, Date lastCheckDate, Date authnDate) {
    this.userID = userID;
    this.userIP = userIP;

    this.sessionID = sessionID;
    this.lastCheckDate = lastCheckDate;
    this.authnDate = authnDate;
  }

  /**
   * Copies every field except attrs from the given user, then keeps a reference to the given map,
   * so later changes to that map show through getAttrs.
   */
  public SSOUser(SSOUser user, Map<String, String> attrs) {
    this(user.getUserID(), user.getUserIP(), user.getSessionID(), user.getLastCheckDate(), user.getAuthnDate());
    this.attrs = attrs;
  }

  public String getUserID() {
    return userID;
  }

  public String getUserIP() {
    return userIP;
  }

  public Map<String, String> getAttrs() {
    return attrs;
  }

  public String getSessionID() {
    return sessionID;
  }

  public Date getLastCheckDate() {
    return lastCheckDate;
  }

  public Date getAuthnDate() {
    return authnDate;
  }

  /**
   * Gives "" both when attrs is null and when the name is absent, so callers cannot tell a missing
   * attribute from an empty one.
   */
  public String getAttr(String name) {
    String val = attrs != null ? attrs.get(name) : null;
    return val == null ? "" : val;
  }

  /**
   * Writes entries only, with no enclosing brackets, so the caller adds "[" and "]". For example,
   * two entries give {"key":"a", "value":"1"},{"key":"b", "value":"2"} in the map's iteration
   * order. Null attrs leaves sb unchanged.
   */
  public StringBuilder appendAttrs(StringBuilder sb) {
    if (this.getAttrs() != null) {
      int i = 0;
      for (Map.Entry<String, String> e : this.getAttrs().entrySet()) {
        // The counter puts a comma before every entry except the first.
        if (i > 0) {
          sb.append(",");
        }
        sb.append("{\"key\":\"").append(Encode.escapeJson(e.getKey())).append("\", \"value\":\"").append(Encode.escapeJson(e.getValue())).append("\"}");
        i++;
      }
    }
    return sb;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("userID", userID);
    data.put("userIP", userIP);
    data.put("attrs", attrs);
    data.put("sessionID", sessionID);
    // A null date becomes "" rather than null, so both date entries always hold text.
    data.put("lastCheckDate", lastCheckDate != null ? DateUtil.format("yyyyMMddHHmmss", lastCheckDate) : "");
    data.put("authnDate", authnDate != null ? DateUtil.format("yyyyMMddHHmmss", authnDate) : "");
    return data;
  }

  public void fromMap(Map data) {
    this.userID = StrUtil.fromMap(data, "userID", "");
    this.userIP = StrUtil.fromMap(data, "userIP", "");
    // An unchecked cast: a non-Map value throws ClassCastException here, after userID and userIP
    // have already been overwritten.
    this.attrs = (Map) data.get("attrs");
    this.sessionID = StrUtil.fromMap(data, "sessionID", "");

    // Any Throwable from reading or parsing a date sets only that date to null, so one bad date
    // does not stop the rest of the load.
    try {
      this.lastCheckDate = DateUtil.parse("yyyyMMddHHmmss", StrUtil.fromMap(data, "lastCheckDate", ""));
    } catch (Throwable e) {
      this.lastCheckDate = null;
    }

    try {
      this.authnDate = DateUtil.parse("yyyyMMddHHmmss", StrUtil.fromMap(data, "authnDate", ""));
    } catch (Throwable e) {
      this.authnDate = null;
    }
  }
}
