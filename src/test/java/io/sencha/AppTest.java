/*
 * Checks apps through the SDK against a local test server: their team, secret regeneration,
 * version deployment, and the devices and group an app gets. setUp initialises the SDK and creates
 * the app Store in dev's first team, which every test uses.
 */
package io.sencha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.sencha.messaging.ServiceException;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Apps and their versions. */
public class AppTest {

    @ClassRule
    public static ServerRule _server = new ServerRule();
    private static App _app;

    @BeforeClass
    public static void setUp() throws Exception {
        Io.setup(IoTest.config(Config.TransportType.Websocket, _server.url));
        Io.init();
        Team team = Developer.authenticate("dev", "secret").getTeams(true).get(0);
        _app = team.createApp(DeveloperTest.named("Store"));
    }

    static Version createVersion(String tag) throws Exception {
        File pkg = File.createTempFile("store", ".zip");
        // The tag itself is the package content, so each version uploads a different small file.
        Files.write(pkg.toPath(), tag.getBytes("UTF-8"));
        return _app.createVersion(pkg.getPath(), tag, "version " + tag);
    }

    @Test
    public void anAppAndItsTeam() throws Exception {
        App app = App.get(_app.getId());
        assertEquals("Store", app.getName());
        assertEquals("Team1", app.getTeam().getName());
    }

    @Test
    public void regenerateSecretKeepsTheNewSecret() throws Exception {
        String secret = _app.regenerateSecret();
        // The returned secret must differ from what _app still reports, while a fresh App.get must
        // return it.
        assertTrue(!secret.equals(_app.getSecret()));
        assertEquals(secret, App.get(_app.getId()).getSecret());
    }

    @Test
    public void versionsAreCreatedDeployedAndUndeployed() throws Exception {
        Version v1 = createVersion("1.0");
        Version v2 = createVersion("2.0");
        assertEquals("2.0", Version.get(v2.getId()).getTag());
        assertEquals("Store", v1.getApp().getName());
        // Only this test creates versions of Store, so the app has exactly these two.
        assertEquals(2, _app.getVersions().size());

        v1.deploy();
        assertEquals(v1.getId(), _app.getDeployedVersion().getId());
        v2.deploy();
        assertEquals("2.0", _app.getDeployedVersion().getTag());
        // Undeploying v1 while v2 is deployed leaves v2 in place; undeploying v2 then leaves none,
        // signalled by the NO_DEPLOYED_VERSION code in the error object.
        v1.undeploy();
        assertEquals("2.0", _app.getDeployedVersion().getTag());
        v2.undeploy();
        try {
            _app.getDeployedVersion();
            fail("no version is deployed");
        } catch (ServiceException se) {
            assertEquals("NO_DEPLOYED_VERSION", se.getErrorObject().get("code"));
        }
    }

    @Test
    public void theAppsDevicesAndGroup() throws Exception {
        Group group = Developer.authenticate("dev", "secret").getTeams(true).get(0).createGroup(DeveloperTest.named("Clerks"));
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("group", group.getId());
        _app.update(data);
        assertEquals("Clerks", _app.getGroup().getName());
        // No device has booted as Store yet, so a null query finds none.
        assertTrue(_app.findDevices(null).isEmpty());

        // Restarting the SDK with Store's id and secret boots this JVM as a device of Store, which
        // must be its only connected device and must get the group Clerks.
        Io.shutdown();
        Io.setup(new Config(Config.TransportType.Websocket, _app.getId(), _app.getSecret(), _server.url, _server.url, null, null, null));
        Io.init();
        assertEquals(Io.getCurrentDevice().getId(), _app.findDevices("connected: true").get(0).getId());
        assertTrue(_app.findDevices("connected: false").isEmpty());
        assertEquals("Store", Device.getCurrent().getApp().getName());
        assertEquals("Clerks", Io.getCurrentGroup().getName());
    }
}
