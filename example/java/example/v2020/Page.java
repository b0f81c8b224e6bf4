// Example web application for v2020: the page that shows what the filter tells the application.
package example.v2020;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.filter.AuthCheck;

/**
 * Shows the SSO headers NETSWebSSOFilter puts on the request, read through {@code filter.AuthCheck}: signed in or
 * not (or excluded), the user ID, the user's attributes ({@code SSO-ATTR-*}, URL-encoded by the filter), the
 * sign-in and sign-out URLs and the error code; not signed in, the error's text from {@code authcheck.AuthCheck}, which
 * takes the filter's result of the request.
 */
public class Page extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        AuthCheck auth = new AuthCheck(request);

        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>NETS SSO v2020 example</title></head><body>");
        out.println("<p>Signed in: <span id=\"auth\">" + (auth.isAuth() ? "T" : "F") + "</span>, excluded: "
                + "<span id=\"exclude\">" + (auth.isExclude() ? "T" : "F") + "</span>, error code: "
                + "<span id=\"errorCode\">" + html(auth.getSSOErrorCode()) + "</span></p>");
        if (!auth.isAuth()) {
            nets.sso.agent.v2020.authcheck.AuthCheck check =
                    new nets.sso.agent.v2020.authcheck.AuthCheck(request, response);
            try {
                check.checkLogon();
            } catch (AgentException e) {
                // the error code is the check's all the same
            }
            out.println("<p>Error: <span id=\"errorMessage\">" + html(check.getErrMsg()) + "</span></p>");
        }
        if (auth.isAuth()) {
            out.println("<p>User: <span id=\"userID\">" + html(auth.getSSOUserID()) + "</span></p><ul>");
            for (String name : Collections.list(request.getHeaderNames())) {
                if (name.toUpperCase().startsWith("SSO-ATTR-")) {
                    out.println("<li>" + html(name.substring("SSO-ATTR-".length())) + "=<span id=\"" + html(name)
                            + "\">" + html(URLDecoder.decode(request.getHeader(name), "UTF-8")) + "</span></li>");
                }
            }
            out.println("</ul><p><a id=\"logoff\" href=\"" + html(auth.getSSOUrlLogoff()) + "\">"
                    + html(auth.getSSOUrlLogoff()) + "</a></p>");
        } else if (!auth.getSSOUrlLogon().isEmpty()) {
            out.println("<p>Sign in at <span id=\"logon\">" + html(auth.getSSOUrlLogon()) + "</span></p>");
        }
        out.println("</body></html>");
    }

    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
