// Example web application for web.v2020: hands the signed-in user to another site by artifact, and takes one.
package example.web2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;

/**
 * With {@code artifactID}: the receiving side, {@code AuthCheck.resolveArtifact} shows who sent what. Otherwise,
 * for a signed-in user, {@code AuthCheck.requestArtifact(targetID, param)} deposits the user for the site
 * {@code targetID} and shows the artifact ID to hand over.
 */
public class ArtifactPage extends HttpServlet {
    /**
     * Serves both sides of the hand-over in one method: an artifactID parameter selects the
     * receiving side whether or not the user is signed in, and only without it does the sign-in
     * check choose between requesting an artifact and showing the error code.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The one AuthCheck built from this request and response serves all three branches below.
        AuthCheck auth = new AuthCheck(request, response);
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        // The page head is written before any agent call, so it is already in the writer when an
        // AgentException ends the request.
        out.println("<html><head><title>Artifact</title></head><body>");
        try {
            String artifactId = request.getParameter("artifactID");
            if (artifactId != null) {
                ReceiveResponse artifact = auth.resolveArtifact(artifactId);
                out.println("<p>Status <span id=\"status\">" + Page.html(artifact.getData("status"))
                        + "</span>, error code <span id=\"errorCode\">" + Page.html(artifact.getData("errorCode"))
                        + "</span>: user <span id=\"userID\">" + Page.html(artifact.getData("userID"))
                        + "</span>, from <span id=\"sourceID\">" + Page.html(artifact.getData("sourceID"))
                        + "</span>, body <span id=\"artifactBody\">" + Page.html(artifact.getData("artifactBody"))
                        + "</span>, parameter <span id=\"artifactParam\">"
                        + Page.html(artifact.getData("artifactParam")) + "</span></p>");
            } else if (auth.checkLogon() == AuthStatus.SSOSuccess) {
                // targetID and param are passed straight from the request, and either is null when
                // the parameter is missing.
                ReceiveResponse artifact = auth.requestArtifact(request.getParameter("targetID"),
                        request.getParameter("param"));
                out.println("<p>Status <span id=\"status\">" + Page.html(artifact.getData("status"))
                        + "</span>, artifact for <span id=\"targetID\">" + Page.html(request.getParameter("targetID"))
                        + "</span>: <span id=\"artifactID\">" + Page.html(artifact.getData("artifactID"))
                        + "</span></p>");
            } else {
                // Reached when checkLogon returned a status other than SSOSuccess, so the error
                // code is the one that check left.
                out.println("<p>Not signed in: <span id=\"errorCode\">" + auth.getErrCode() + "</span></p>");
            }
        } catch (AgentException e) {
            // Wrapping the AgentException lets the servlet container handle the agent's failure as
            // a request error.
            throw new ServletException(e);
        }
        // The closing tags are written only when no AgentException was thrown.
        out.println("</body></html>");
    }
}
