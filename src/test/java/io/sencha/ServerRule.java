package io.sencha;

import ioserver.IoServer;

import org.junit.rules.ExternalResource;

/** Test helper: the server stand-in on a free loopback port for a test class; Io is shut down after it. */
public class ServerRule extends ExternalResource {

    private final String[] _developers;
    private IoServer _server;
    public String url;

    /** The developers as "user:password:team"; dev:secret:Team1 when none are given. */
    public ServerRule(String... developers) {
        _developers = developers.length > 0 ? developers : new String[] { "dev:secret:Team1" };
    }

    @Override
    protected void before() throws Throwable {
        // Port 0: the url is built from the port the server reports.
        _server = new IoServer(0, _developers);
        url = "http://127.0.0.1:" + _server.getPort();
    }

    @Override
    protected void after() {
        try {
            // Only shut down while Io.messaging is set, since a test may have shut Io down
            // already.
            if (Io.messaging != null) {
                Io.shutdown();
            }
            // Closed after Io, so the client stops before its server does.
            _server.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
