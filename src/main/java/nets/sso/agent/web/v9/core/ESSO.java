/*
 * Builds an encrypted autoExecProcess ticket for a given app id and parameter. The ticket carries
 * a random id, a start time, an end time three minutes later and an RSA signature made with a
 * private key. That key is fetched once through the provider's connection proxy and cached in a
 * static field for all callers. The finished XML is passed through authn.encrypt before it is
 * returned.
 */
package nets.sso.agent.web.v9.core;

import java.security.PrivateKey;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import nets.sso.agent.web.common.crypto.RSA;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.UUID;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.v9.SSOAuthn;

public class ESSO {

    /**
     * A fair lock held while the key is fetched and stored.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    private static PrivateKey essoKey;
    
    /**
     * Reads appid and param from the request, each "" when absent.
     */
    public static String getScript(SSOAuthn authn) throws SSOException {
        String appID = WebUtil.getRequestValue(authn.getRequest(), "appid", "");
        String param = WebUtil.getRequestValue(authn.getRequest(), "param", "");
        return getScript(authn, appID, param);
    }
    
    public static String getScript(SSOAuthn authn, String appID, String param) throws SSOException {
        // The key is loaded on first use and kept for later calls. If loading fails it stays null,
        // and the next call tries again.
        if (essoKey == null) {
            getEssoKey(authn);
        }

        Date now = DateUtil.getUtcNow();
        
        StringBuffer sb = new StringBuffer();
        String attrUUID = Xml.toAttrValue(UUID.randomUUID().toString());        
        String attrAppId = Xml.toAttrValue(appID);
        String attrParam = Xml.toAttrValue(param);
        // Without a key the signature attribute is empty. With one, it is the RSA result over the
        // escaped id, app id and param joined with no separator.
        String signature = (essoKey == null
                ? ""
                : Xml.toAttrValue(RSA.encrypt(attrUUID + attrAppId + attrParam, essoKey)));

        sb.append("<autoExecProcess").
           append(" id=\"").append(attrUUID).append("\"").
           append(" signature=\"").append(signature).append("\"").
           append(" startTime=\"").append(DateUtil.format("yyyyMMddHHmmss", now)).append("\"").
           append(" endTime=\"").append(DateUtil.format("yyyyMMddHHmmss", DateUtil.dateAdd(now,
                                                                                            Calendar.MINUTE,
                                                                                            3))).append("\">").
           append("<autoexec id=\"").append(attrAppId).append("\"").append(" param=\"").append(attrParam).append("\" />").
           append("</autoExecProcess>");
            
        return authn.encrypt(sb.toString());
    }

    private static void getEssoKey(SSOAuthn authn) {
        lock.lock();
        try {
            SSOApp ssoApp = authn.getSsoApp();

            ConnReceiveResponse response = ssoApp.getSsoProvider().getConnProxy().getEssoKey(ssoApp.getCode());

            essoKey = RSA.getPrivateKey(response.getData("key"));
        } catch (SSOException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

    }

}
