// Example web application for v2020: a page asking the SSO provider for an artifact, and resolving one.
package example.v2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.authcheck.AuthCheck;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.webservice.ReceiveResponse;

/**
 * With {@code targetID} (and {@code artifactParam}): {@code requestArtifact} for the signed-in user, showing the
 * artifact ID. With {@code artifactID}: {@code resoliveArtifact}, showing what the artifact carries.
 */
public class ArtifactPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        AuthCheck auth = new AuthCheck(request, response);
        ReceiveResponse answer;
        try {
            if (request.getParameter("artifactID") != null) {
                answer = auth.resoliveArtifact(request.getParameter("artifactID"));
            } else {
                auth.checkLogon();
                answer = auth.requestArtifact(request.getParameter("targetID"), request.getParameter("artifactParam"));
            }
        } catch (AgentException e) {
            throw new ServletException(e);
        }

        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Artifact</title></head><body><ul>");
        for (String name : new String[] {"status", "errorCode", "artifactID", "userID", "artifactParam", "sourceID"}) {
            out.println("<li>" + name + "=<span id=\"" + name + "\">" + Page.html(answer.getData(name)) + "</span></li>");
        }
        out.println("</ul></body></html>");
    }
}
