// Example web application for web.v2020: the site's tfaUrl, where the provider's second-factor step returns.
package example.web2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.authcheck.TFAReceiver;
import nets.sso.agent.web.v2020.common.exception.AgentException;

/**
 * The second-factor landing page (policy {@code site@tfaUrl}, excluded from the filter): {@code TFAReceiver} reads
 * the provider's {@code ntfa} and checks its {@code signature}; the page shows the values, or the error code.
 */
public class TfaPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Second factor</title></head><body>");
        try {
            TFAReceiver tfa = new TFAReceiver(new AuthCheck(request, response));
            out.println("<p>User <span id=\"userID\">" + Page.html(tfa.getUserID()) + "</span>, tfaID <span id=\"tfaID\">"
                    + Page.html(tfa.getTfaID()) + "</span>, target <span id=\"targetYN\">" + tfa.getTargetYN()
                    + "</span>, method <span id=\"method\">" + Page.html(tfa.getMethod()) + "</span>, device "
                    + "<span id=\"device\">" + Page.html(tfa.getDevice()) + "</span>, site <span id=\"code\">"
                    + Page.html(tfa.getCode()) + "</span>, from <span id=\"ip\">"
                    + Page.html(tfa.getMiscellaneous("ip")) + "</span></p>");
            out.println("<p><a id=\"returnURL\" href=\"" + Page.html(tfa.getReturnUrl()) + "\">"
                    + Page.html(tfa.getReturnUrl()) + "</a></p>");
        } catch (AgentException e) {
            out.println("<p>Error <span id=\"errorCode\">" + e.getExceptionCode() + "</span></p>");
        }
        out.println("</body></html>");
    }
}
