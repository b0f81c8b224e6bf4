// Example web application for web.v2020: the site's dupUrl, where the provider sends a duplicate sign-in.
package example.web2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.authcheck.DupCheck;
import nets.sso.agent.web.v2020.common.exception.AgentException;

/**
 * The duplicate sign-in page (policy {@code site@dupUrl}, excluded from the filter): {@code DupCheck} reads the
 * provider's {@code ssoRequest} and the page shows when and from where the user is signed in already. The user's
 * choice comes back here with the same {@code ssoRequest}: {@code processLogon()} signs in anyway (the other session
 * is then the duplicate), {@code processCancel()} goes back to the return URL.
 */
public class DupPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        DupCheck dup;
        try {
            dup = new DupCheck(new AuthCheck(request, response), request, response);
            if ("logon".equals(request.getParameter("choice"))) {
                dup.processLogon();
                return;
            }
            if ("cancel".equals(request.getParameter("choice"))) {
                dup.processCancel();
                return;
            }
        } catch (AgentException e) {
            throw new ServletException(e);
        }

        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Signed in elsewhere</title></head><body>");
        out.println("<p>User <span id=\"dupUserID\">" + Page.html(dup.getDupUserID()) + "</span> is signed in from "
                + "<span id=\"dupIP\">" + Page.html(dup.getDupIP()) + "</span> since <span id=\"dupTime\">"
                + Page.html(dup.getDupTime()) + "</span> (UTC); choose within <span id=\"timeoutMinutes\">"
                + Page.html(dup.getTimeoutMinutes()) + "</span> minutes.</p>");
        out.println("<form id=\"choice\" method=\"post\" action=\"" + Page.html(request.getRequestURI()) + "\">"
                + "<input type=\"hidden\" name=\"ssoRequest\" value=\"" + Page.html(request.getParameter("ssoRequest"))
                + "\"/>"
                + "<input type=\"submit\" name=\"choice\" value=\"logon\"/>"
                + "<input type=\"submit\" name=\"choice\" value=\"cancel\"/></form>");
        out.println("</body></html>");
    }
}
