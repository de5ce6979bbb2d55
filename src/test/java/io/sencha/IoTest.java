/*
 * Tests connecting. init allocates a device and reuses its id and sid on a later init or when
 * given them in the Config. A refused allocation and a vanished server make calls fail. The
 * service directory knows AppService and rejects unknown names. The README's Java example runs as
 * a separate process. The class also holds helpers that other test classes call: config builds a
 * Config with the test credentials, and bootNewApp prepares a fresh app and re-initialises Io as a
 * device of that app. Io is global static state, so calls to setup, init and shutdown must come in
 * that order.
 */
package io.sencha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.sencha.messaging.ServiceException;
import ioserver.IoServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/** Connecting: device allocation, the transports, services. */
public class IoTest {

    @ClassRule
    public static ServerRule _server = new ServerRule();

    static Config config(Config.TransportType transport, String url) {
        return new Config(transport, "sio-test", "sio-test", url, url, null, null, null);
    }

    /** Boots this process's device for a new app of dev's team, with a group and the
     * version "1.0" deployed; returns the app. */
    static App bootNewApp(String url, String name) throws Exception {
        Io.setup(config(Config.TransportType.Websocket, url));
        Io.init();
        // This first session runs as the sio-test app only to act as developer dev. It creates the
        // app and its group, deploys a version, and then shuts down.
        Team team = Developer.authenticate("dev", "secret").getTeams(true).get(0);
        App app = team.createApp(DeveloperTest.named(name));
        HashMap<String, Object> appGroup = new HashMap<String, Object>();
        appGroup.put("group", team.createGroup(DeveloperTest.named(name + "Group")).getId());
        app.update(appGroup);
        // createTempFile gives an empty file, and version "1.0" is deployed from its path.
        File pkg = File.createTempFile("app", ".zip");
        app.createVersion(pkg.getPath(), "1.0", "first").deploy();
        Io.shutdown();
        // Re-initialises with the new app's own id and secret, so the current device belongs to
        // that app when callers continue.
        Io.setup(new Config(Config.TransportType.Websocket, app.getId(), app.getSecret(), url, url, null, null, null));
        Io.init();
        return app;
    }

    @Test
    public void initRegistersThenReauthenticatesTheDevice() throws Exception {
        Io.setup(config(Config.TransportType.Websocket, _server.url));
        Io.init();
        // Records the id and sid from the first init so the second init can be compared against
        // them.
        String deviceId = Io.idStore.getId("device");
        String deviceSid = Io.idStore.getSID("device");
        assertNotNull(deviceId);
        // getService returns a Proxy whose method list comes from the server.
        assertTrue(((Proxy) Io.getService("AppService")).getMethods().contains("getChannel"));
        try {
            Io.getService("NoSuchService");
            fail("an unknown service");
        } catch (ServiceException se) {
            assertTrue(se.getMessage(), se.getMessage().contains("NoSuchService"));
        }
        try {
            Channel.get("room");
            fail("a channel of an app that the server does not know");
        } catch (ServiceException se) {
            assertTrue(se.getMessage(), se.getMessage().contains("getChannel"));
        }
        Io.shutdown();

        Io.setup(config(Config.TransportType.Websocket, _server.url));
        Io.init();
        // A second init in the same process reuses the stored device instead of registering a new
        // one.
        assertEquals(deviceId, Io.idStore.getId("device"));
        assertEquals(deviceSid, Io.idStore.getSID("device"));
        assertEquals(deviceId, Device.getCurrent().getId());
        Io.shutdown();

        // the device given in the Config
        Io.setup(new Config(Config.TransportType.Websocket, "sio-test", "sio-test", _server.url, _server.url, null, deviceId, deviceSid));
        Io.init();
        assertEquals(deviceId, Io.idStore.getId("device"));
        Io.shutdown();
    }

    @Test
    public void aRefusedDeviceAllocationFailsInit() throws Exception {
        // Port 0 picks a free loopback port, and a backlog of 0 means the system default.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/device", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The answer is an HTTP 200 whose JSON body carries status error and code REFUSED,
                // so the failure has to come from reading the body, not the status line.
                byte[] body = "{\"status\":\"error\",\"error\":{\"code\":\"REFUSED\"}}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        refusing.start();
        try {
            Io.setup(config(Config.TransportType.Websocket, "http://127.0.0.1:" + refusing.getAddress().getPort()));
            Io.init();
            fail("init passed");
        } catch (ServiceException se) {
            assertTrue(se.getMessage(), se.getMessage().contains("REFUSED"));
        } finally {
            refusing.stop(0);
        }
    }

    /** Over polling: text beyond Latin-1 goes through, and a call to a server that has gone fails. */
    @Test(timeout = 30000)
    public void aPollingDeviceSendsAnyTextAndFailsWhenTheServerIsGone() throws Exception {
        // A separate server started in the test with one developer, so closing it leaves the
        // class's shared server running.
        IoServer gone = new IoServer(0, "dev:secret:Team1");
        Io.setup(config(Config.TransportType.Polling, "http://127.0.0.1:" + gone.getPort()));
        Io.init();
        Team team = Developer.authenticate("dev", "secret").getTeams(true).get(0);
        // The name consists of two characters outside Latin-1, which must come back unchanged over
        // polling.
        team.createApp(DeveloperTest.named("\u6771\u4eac"));
        assertEquals("\u6771\u4eac", team.getApps().get(0).getName());
        gone.close();
        try {
            team.getApps();
            fail("a call to a server that is gone");
        } catch (RuntimeException e) {
            // Closing the server's port makes the connection refused, and the error message
            // carries that word.
            assertTrue(e.getMessage(), e.getMessage().contains("refused"));
        }
    }

    /** The README's example, run as it shows, lists the apps and its process exits. */
    static String runReadmeExample(String... args) throws Exception {
        String readme = new String(Files.readAllBytes(new File("README.md").toPath()), "UTF-8");
        // DOTALL lets . match newlines, and the lazy .*? stops at the first closing fence, so only
        // the first java block is taken.
        Matcher m = Pattern.compile("```java\n(.*?)```", Pattern.DOTALL).matcher(readme);
        assertTrue(m.find());
        File dir = Files.createTempDirectory("example").toFile();
        Files.write(new File(dir, "Example.java").toPath(), m.group(1).getBytes("UTF-8"));
        // Four fixed entries (java binary, -cp, classpath, source file) come before the args; for
        // example, two args give six entries.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*";
        // Passing a .java file to the launcher runs it as a single source file, without a separate
        // compile step.
        command[3] = "Example.java";
        System.arraycopy(args, 0, command, 4, args.length);
        // Stderr is merged into stdout so one read loop drains both; an undrained pipe could fill
        // up and block the child.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = p.getInputStream().read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The read loop ends when the child closes its output. waitFor then caps the wait at 60
        // seconds, and the captured output goes into the failure message.
        assertTrue("the example did not exit: " + out, p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(out.toString("UTF-8"), 0, p.exitValue());
        return out.toString("UTF-8");
    }

    /** Over the websocket, then over the polling transport. */
    @Test
    public void theReadmeExampleListsTheAppsAndExits() throws Exception {
        Io.setup(config(Config.TransportType.Websocket, _server.url));
        Io.init();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("name", "Listed");
        // Creates an app named "Listed" through a developer session, then shuts Io down before
        // running the example.
        String appId = Developer.authenticate("dev", "secret").getTeams(true).get(0).createApp(data).getId();
        Io.shutdown();

        // The example is given the url and, optionally, a transport name, and it prints "team:
        // name id" lines.
        assertTrue(runReadmeExample(_server.url).contains("Team1: Listed " + appId));
        assertTrue(runReadmeExample(_server.url, "Polling").contains("Team1: Listed " + appId));
    }
}
