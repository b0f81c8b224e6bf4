// The example's start: the SSO provider stand-in (stubs/) and Jetty 9.4 with one family's example web application.
package example;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import nets.sso.stub.SSOProviderStub;

/**
 * Starts the SSO provider stand-in and Jetty 9.4 with the web application at {@code example/<family>/}, the agent
 * pointed at that application's agentconfig by the system property it reads.
 * <pre>
 * mvn -q -B test-compile exec:java -Dexec.args=v9        (v9 | web.v2020 | v2020)
 * </pre>
 * Ports: {@code -Dapp.port} (default 8080) and {@code -Dsso.port} (default 9480); 0 picks a free one. The example
 * files name the default ports; for others a copy of the agentconfig with the stand-in's port is used. With
 * {@code -Dsso.stub.keystore=<PKCS12 file>} the stand-in serves https, and the copy names https for 127.0.0.1.
 */
public final class Start {
    private final SSOProviderStub stub;
    private final Server jetty;
    private final int appPort;

    private Start(SSOProviderStub stub, Server jetty, int appPort) {
        this.stub = stub;
        this.jetty = jetty;
        this.appPort = appPort;
    }

    /** Starts the stand-in on {@code ssoPort} and the family's web application on {@code appPort} (0 = any free port). */
    public static Start start(String family, int appPort, int ssoPort) throws Exception {
        String property;
        String config;
        switch (family) {
            case "v9":
                property = "sso.config.file";
                config = "example/v9/agentconfig.xml";
                break;
            case "web.v2020":
                property = "sso.2020.file";
                config = "example/web.v2020/agentconfig_v2020.xml";
                break;
            case "v2020":
                property = "sso.config.file";
                config = "example/v2020/agentconfig.xml";
                break;
            default:
                throw new IllegalArgumentException("Unknown family '" + family + "': v9, web.v2020 or v2020.");
        }
        if (appPort == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                appPort = socket.getLocalPort();
            }
        }
        System.setProperty("sso.app.port", String.valueOf(appPort));
        SSOProviderStub stub = SSOProviderStub.start(ssoPort);
        if (stub.getPort() != SSOProviderStub.DEFAULT_PORT || appPort != 8080 || stub.isHttps()) {
            String text = new String(Files.readAllBytes(Paths.get(config)), StandardCharsets.UTF_8)
                    .replace(":" + SSOProviderStub.DEFAULT_PORT + "/", ":" + stub.getPort() + "/")
                    .replace(":8080/", ":" + appPort + "/")
                    .replace("\"http://127.0.0.1:", stub.isHttps() ? "\"https://127.0.0.1:" : "\"http://127.0.0.1:");
            Path copy = Files.createTempFile("agentconfig", ".xml");
            copy.toFile().deleteOnExit();
            Files.write(copy, text.getBytes(StandardCharsets.UTF_8));
            config = copy.toString();
        }
        System.setProperty(property, config);

        Server jetty = new Server(appPort);
        WebAppContext app = new WebAppContext("example/" + family, "/");
        app.setParentLoaderPriority(true);
        jetty.setHandler(app);
        try {
            jetty.start();
        } catch (Exception e) {
            stub.stop();
            throw e;
        }
        return new Start(stub, jetty, appPort);
    }

    public int getAppPort() {
        return appPort;
    }

    public SSOProviderStub getStub() {
        return stub;
    }

    public void stop() throws Exception {
        jetty.stop();
        stub.stop();
    }

    public static void main(String[] args) throws Exception {
        String family = args.length > 0 ? args[0] : "v9";
        Start start = start(family, Integer.getInteger("app.port", 8080),
                Integer.getInteger("sso.port", SSOProviderStub.DEFAULT_PORT));
        System.out.println("Example " + family + ": http://localhost:" + start.appPort + "/ (SSO provider stand-in on "
                + "http://127.0.0.1:" + start.stub.getPort() + "/sso/); Ctrl-C stops it.");
        start.jetty.join();
    }
}
