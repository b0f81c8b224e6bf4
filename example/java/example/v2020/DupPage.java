// Example web application for v2020: the duplicate-login page the provider sends the browser to (site@dupUrl).
package example.v2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.authcheck.AuthCheck;
import nets.sso.agent.v2020.authcheck.DupCheck;
import nets.sso.agent.v2020.common.exception.AgentException;

/**
 * Shows the other login of the user ({@code DupCheck} reads the provider's {@code ssoRequest}) and lets the user
 * sign in anyway ({@code choice=logon}: {@code processLogon}) or give up ({@code choice=cancel}: {@code processCancel}).
 * The page is excluded from the filter (the user is not signed in yet).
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
        out.println("<p><span id=\"dupUserID\">" + Page.html(dup.getDupUserID()) + "</span> is signed in at <span id=\"dupIP\">"
                + Page.html(dup.getDupIP()) + "</span> since <span id=\"dupTime\">" + Page.html(dup.getDupTime())
                + "</span>.</p>");
        out.println("<form id=\"choice\" method=\"post\" action=\"" + Page.html(request.getRequestURI()) + "\"><input type=\"hidden\" name=\"ssoRequest\" value=\""
                + Page.html(request.getParameter("ssoRequest")) + "\"/>"
                + "<input type=\"submit\" name=\"choice\" value=\"logon\"/> <input type=\"submit\" name=\"choice\" value=\"cancel\"/>"
                + "</form></body></html>");
    }
}
