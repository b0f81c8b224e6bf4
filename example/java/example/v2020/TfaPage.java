// Example web application for v2020: the page the provider's second-factor step sends the browser back to.
package example.v2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.authcheck.AuthCheck;
import nets.sso.agent.v2020.authcheck.TFAReceiver;
import nets.sso.agent.v2020.common.exception.AgentException;

/**
 * Reads the provider's {@code ntfa} and {@code signature} with {@code TFAReceiver} and shows the user, the method
 * and the return URL, or the error code when they do not check out. Excluded from the filter.
 */
public class TfaPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Second factor</title></head><body>");
        try {
            TFAReceiver tfa = new TFAReceiver(new AuthCheck(request, response));
            out.println("<p>User <span id=\"userID\">" + Page.html(tfa.getUserID()) + "</span> passed <span id=\"method\">"
                    + Page.html(tfa.getMethod()) + "</span> from <span id=\"ip\">" + Page.html(tfa.getMiscellaneous("ip"))
                    + "</span>; <a id=\"returnURL\" href=\"" + Page.html(tfa.getReturnUrl()) + "\">continue</a></p>");
        } catch (AgentException e) {
            out.println("<p>Error code: <span id=\"errorCode\">" + e.getExceptionCode() + "</span></p>");
        }
        out.println("</body></html>");
    }
}
