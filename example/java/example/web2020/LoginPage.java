// Example web application for web.v2020: the login form page the policy site's loginUrl names.
package example.web2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.filter.AuthCheck;

/**
 * The login form, posting the user's credentials to the SSO provider's login service, with the field names the
 * filter gives ({@code SSO-TAG-*}). The page is excluded from the filter (a filtered page at {@code site@loginUrl}
 * is sent to {@code site@loginUrl} again while the not-authenticated cookie holds), so the filter sets no
 * {@code SSO-URL-LOGON} here: the page asks {@code authcheck.AuthCheck} for the same URL. The loginEp sends the
 * provider's error as {@code nsso_error_code} / {@code nsso_error_message}.
 */
public class LoginPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        AuthCheck headers = new AuthCheck(request);
        String logonUrl;
        try {
            nets.sso.agent.web.v2020.authcheck.AuthCheck auth =
                    new nets.sso.agent.web.v2020.authcheck.AuthCheck(request, response);
            logonUrl = auth.getSsoSite().getProviderLoginUrl(request) + "?ssosite=" + auth.getSsoSite().getCode();
        } catch (AgentException e) {
            throw new ServletException(e);
        }
        String returnUrl = request.getParameter("returnURL");
        String errorCode = request.getParameter("nsso_error_code");

        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Sign in</title></head><body>");
        if (errorCode != null && !errorCode.equals("0")) {
            out.println("<p>Error <span id=\"errorCode\">" + Page.html(errorCode) + "</span>: <span id=\"errorMessage\">"
                    + Page.html(request.getParameter("nsso_error_message")) + "</span></p>");
        }
        out.println("<form id=\"login\" method=\"post\" action=\"" + Page.html(logonUrl) + "\">"
                + "<input type=\"hidden\" name=\"" + Page.html(headers.getSSOTagnameSSOSite()) + "\" value=\""
                + Page.html(headers.getSiteID()) + "\"/>"
                + "<input type=\"hidden\" name=\"" + Page.html(headers.getSSOTagnameReturnUrl()) + "\" value=\""
                + Page.html(returnUrl == null ? headers.getSSOUrlDefault() : returnUrl) + "\"/>"
                + "User ID <input type=\"text\" name=\"" + Page.html(headers.getSSOTagnameUserID()) + "\" value=\"\"/> "
                + "Password <input type=\"password\" name=\"" + Page.html(headers.getSSOTagnameUserPW())
                + "\" value=\"\"/> <input type=\"submit\" value=\"Sign in\"/></form>");
        out.println("</body></html>");
    }
}
