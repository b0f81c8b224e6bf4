// Example web application for web.v2020: values for a REST client or ESSO, under the key the agent negotiated.
package example.web2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.authcheck.ESSO;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;

/**
 * {@code value}: {@code AuthCheck.encryptREST}; {@code encrypted}: {@code decryptREST}; {@code appId} (and
 * {@code param}): {@code ESSO.runApp}, the encrypted request to start a program; {@code key}: a key from the provider
 * for the site ({@code AgentServiceProxy.generateKey}).
 */
public class RestPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        AuthCheck auth = new AuthCheck(request, response);
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>REST and ESSO</title></head><body>");
        try {
            if (request.getParameter("value") != null) {
                out.println("<p>Encrypted: <span id=\"encrypted\">"
                        + Page.html(auth.encryptREST(request.getParameter("value"))) + "</span></p>");
            }
            if (request.getParameter("encrypted") != null) {
                out.println("<p>Decrypted: <span id=\"decrypted\">"
                        + Page.html(auth.decryptREST(request.getParameter("encrypted"))) + "</span></p>");
            }
            if (request.getParameter("appId") != null) {
                out.println("<p>ESSO: <span id=\"esso\">" + Page.html(ESSO.runApp(auth, request.getParameter("appId"),
                        request.getParameter("param"))) + "</span></p>");
            }
            if (request.getParameter("key") != null) {
                out.println("<p>Key: <span id=\"key\">" + Page.html(new AgentServiceProxy(auth.getSsoProvider())
                        .generateKey(auth.getSsoSite().getCode()).getData("key")) + "</span></p>");
            }
        } catch (AgentException e) {
            throw new ServletException(e);
        }
        out.println("</body></html>");
    }
}
