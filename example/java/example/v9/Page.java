// Example web application for web.v9: the page that shows what the application gets from the agent.
package example.v9;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;

import nets.sso.agent.web.v9.SSOAuthn;
import nets.sso.agent.web.v9.SSOStatus;
import nets.sso.agent.web.v9.SSOUrl;
import nets.sso.agent.web.v9.SSOUser;
import nets.sso.agent.web.v9.SpringAuthn;

/**
 * Shows the signed-in user (ID and attributes), the SSO links (all of {@code SSOUrl}) and the last status. At
 * {@code /} the filter has authenticated the request; at {@code /model} (outside the filter) the page does it as a
 * Spring MVC application does: {@code SSOAuthn.authnAndSet}, then {@code SpringAuthn.setModel} into the view's model.
 */
public class Page extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SSOUser user;
        SSOUrl url;
        if ("/model".equals(request.getServletPath())) {
            if (!SSOAuthn.authnAndSet(request, response)) {
                return;
            }
            Model model = new ExtendedModelMap();
            SpringAuthn.setModel(request, model);
            user = (SSOUser) model.asMap().get("ssoUser");
            url = (SSOUrl) model.asMap().get("ssoUrl");
        } else {
            user = SSOAuthn.get(request, response).getUser();
            url = SSOAuthn.getUrl(request, response);
        }
        SSOStatus status = SSOAuthn.get(request, response).getLastStatus();

        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>NETS SSO v9 example</title></head><body>");
        if (user != null) {
            out.println("<p>User: <span id=\"userID\">" + html(user.getUserID()) + "</span></p><ul id=\"attrs\">");
            if (user.getAttrs() != null) {
                for (Map.Entry<String, String> attr : user.getAttrs().entrySet()) {
                    out.println("<li>" + html(attr.getKey()) + "=" + html(attr.getValue()) + "</li>");
                }
            }
            out.println("</ul>");
        } else {
            out.println("<p>Not signed in.</p>");
        }
        if (url != null) {
            out.println("<p><a id=\"login\" href=\"" + html(url.getLoginFullUrl()) + "\">Sign in</a> "
                    + "<a id=\"logout\" href=\"" + html(url.getLogoutFullUrl()) + "\">Sign out</a> "
                    + "<a id=\"app\" href=\"" + html(url.getAppUrl()) + "\">Home</a></p><dl>");
            for (Map.Entry<String, Object> value : new TreeMap<String, Object>(url.toMap()).entrySet()) {
                out.println("<dt>" + value.getKey() + "</dt><dd id=\"url-" + value.getKey() + "\">"
                        + html((String) value.getValue()) + "</dd>");
            }
            out.println("</dl>");
        }
        out.println("<p>Status: <span id=\"status\">" + (status.getStatus() == null ? "" : status.getStatus())
                + "</span>, code <span id=\"code\">" + status.getCode() + "</span> <span id=\"message\">"
                + html(status.getMessage()) + "</span></p>");
        out.println("</body></html>");
    }

    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
