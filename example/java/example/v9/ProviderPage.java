// Example web application for web.v9: the pages that have the agent call the SSO provider for them.
package example.v9;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.v9.SSOAuthn;
import nets.sso.agent.web.v9.SSODup;
import nets.sso.agent.web.v9.SSOMfa;
import nets.sso.agent.web.v9.SSOReqeuestArtifact;

/**
 * Pages outside the filter, each calling one part of {@link SSOAuthn}:
 * <ul>
 * <li>{@code /dup} (the site's dupUrl, where the provider sends a second sign-in of a user): {@code getDup}, and the
 * form that goes on with this sign-in at the provider;</li>
 * <li>{@code /mfa} (the site's tfaUrl, where the provider asks for the second factor): {@code getMfa}, and the form
 * that sends the code to the provider;</li>
 * <li>{@code /artifact}: with {@code targetID} (and {@code artifactParam}) {@code requestArtifact} for the signed-in
 * user; with {@code artifactID}, at the target, {@code responseArtifact};</li>
 * <li>{@code /keys}: {@code encrypt} of {@code value} and {@code decrypt} of {@code cipher} with the key the agent
 * shares with the provider, {@code getPublicKey}, and with {@code appid} (and {@code param}) {@code getESSOScript};
 * for callers on this machine only, as that key lets one read and make the provider's messages.</li>
 * </ul>
 */
public class ProviderPage extends HttpServlet {
    /**
     * Each path appends to body, and an SSOException from any agent call is shown as its code and
     * message instead of failing the request.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SSOAuthn authn = SSOAuthn.get(request, response);
        StringBuilder body = new StringBuilder();
        try {
            // Only /dup, /mfa and /artifact are named; every other path mapped to this servlet
            // falls through to the key tools below.
            switch (request.getServletPath()) {
                case "/dup": {
                    SSODup dup = authn.getDup();
                    body.append(value("dupUserID", dup.getDupUserID())).append(value("dupIP", dup.getDupIP()))
                            .append(value("dupTime", dup.getDupTime()))
                            .append(value("dupTimeoutMin", dup.getDupTimeoutMin()))
                            .append("<form id=\"dup\" method=\"post\" action=\"").append(Page.html(dup.getLoginUrl()))
                            .append("\">").append(hidden("credential", dup.getDupCredential()))
                            .append(hidden("credType", "DUPCHOICE")).append(hidden("returnURL", dup.getDupReturnURL()))
                            .append(hidden("ssosite", dup.getAppID()))
                            .append("<input type=\"submit\" value=\"Sign in here, out there\"/></form>");
                    break;
                }
                case "/mfa": {
                    SSOMfa mfa = authn.getMfa();
                    // With no second-factor request pending, the page is sent with an empty body.
                    if (mfa == null) {
                        break;
                    }
                    body.append(value("mfaUserID", mfa.getMfaUserID())).append(value("mfaMethod", mfa.getMfaMethod()))
                            .append(value("mfaDevice", mfa.getMfaDevice()))
                            .append(value("mfaTimeoutMin", mfa.getMfaTimeoutMin()))
                            .append("<form id=\"mfa\" method=\"post\" action=\"")
                            .append(Page.html(mfa.getLoginFullUrl())).append("\">")
                            .append(hidden("tfaID", mfa.getMfaID())).append(hidden("returnURL", mfa.getReturnURL()))
                            .append(hidden("ssosite", authn.getAppCode()))
                            .append("Code <input type=\"text\" name=\"code\" value=\"\"/> ")
                            .append("<input type=\"submit\" value=\"Confirm\"/></form>");
                    break;
                }
                case "/artifact":
                    // An artifactID means this site is the target receiving an artifact; without
                    // one, the signed-in user asks the provider for one.
                    if (request.getParameter("artifactID") != null) {
                        values(body, authn.responseArtifact().getValues());
                    } else {
                        SSOReqeuestArtifact artifact = authn.requestArtifact();
                        body.append(value("userID", artifact.getUserID()));
                        values(body, artifact.getValues());
                    }
                    break;
                default:
                    // The remote address is an IP literal, so no name lookup happens here; callers
                    // not on loopback get 403 and no page.
                    if (!InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                    if (request.getParameter("value") != null) {
                        body.append(value("encrypted", authn.encrypt(request.getParameter("value"))));
                    }
                    if (request.getParameter("cipher") != null) {
                        body.append(value("decrypted", authn.decrypt(request.getParameter("cipher"))));
                    }
                    // The public key is shown on every call, even one with no parameters.
                    body.append(value("publicKey", authn.getPublicKey()));
                    if (request.getParameter("appid") != null) {
                        body.append(value("esso", authn.getESSOScript()));
                    }
            }
        } catch (SSOException e) {
            body.append(value("code", String.valueOf(e.getExceptionCode().getValue())))
                    .append(value("message", e.getMessage()));
        }
        // If the response was already committed during the calls above, nothing more is written.
        if (response.isCommitted()) {
            return;
        }
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>NETS SSO v9 example</title></head><body>" + body + "</body></html>");
    }

    /**
     * Each value is HTML-escaped into a span whose id is the name; the id itself is not escaped,
     * so names must hold no quotes or markup.
     */
    private static String value(String id, String value) {
        return "<p>" + id + ": <span id=\"" + id + "\">" + Page.html(value) + "</span></p>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Page.html(value) + "\"/>";
    }

    private static void values(StringBuilder body, Map<String, String> values) {
        // Copied into a TreeMap so entries always show sorted by key, whatever the map's own
        // order; a null key would throw here.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(values).entrySet()) {
            body.append(value(entry.getKey(), entry.getValue()));
        }
    }
}
