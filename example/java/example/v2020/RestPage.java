// Example web application for v2020: a page encrypting or decrypting a value for the SSO provider's REST API.
package example.v2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.authcheck.AuthCheck;
import nets.sso.agent.v2020.common.exception.AgentException;

/** {@code ?encrypt=value} shows {@code encryptREST(value)}; {@code ?decrypt=value} shows {@code decryptREST(value)}. */
public class RestPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        AuthCheck auth = new AuthCheck(request, response);
        String value;
        try {
            value = request.getParameter("encrypt") != null ? auth.encryptREST(request.getParameter("encrypt"))
                    : auth.decryptREST(request.getParameter("decrypt"));
        } catch (AgentException e) {
            throw new ServletException(e);
        }

        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>REST value</title></head><body><p><span id=\"value\">" + Page.html(value)
                + "</span></p></body></html>");
    }
}
