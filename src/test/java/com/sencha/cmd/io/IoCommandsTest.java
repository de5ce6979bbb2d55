/*
 * Runs the sencha io command line in child processes against a local test server, checking each
 * command's printed output and exit code and, through the in-process SDK, the server state the
 * command leaves behind. The class rule starts one server for all tests, and setUp uses the
 * command line itself to create the app Shop with version v1 and the group Staff. The SDK is
 * booted in this JVM so that team, app and group can read the server back. Tests share that state,
 * so a test that needs Shop deployed deploys it itself.
 */
package com.sencha.cmd.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.sencha.App;
import io.sencha.Config;
import io.sencha.Developer;
import io.sencha.Group;
import io.sencha.Io;
import io.sencha.Team;
import io.sencha.Version;
import io.sencha.ServerRule;
import io.sencha.messaging.ServiceException;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class IoCommandsTest {

    /**
     * Each string gives a user, password and team that the tests log in with; multi belongs to
     * both TeamA and TeamB, and lone has a team of its own that one test takes away.
     */
    @ClassRule
    public static ServerRule _server = new ServerRule("dev:secret:Team1", "multi:pw:TeamA", "multi:pw:TeamB", "lone:pw:Solo");

    @BeforeClass
    public static void setUp() throws Exception {
        File pkg = File.createTempFile("shop", ".zip");
        Files.write(pkg.toPath(), "zip bytes".getBytes("UTF-8"));
        // the app Shop with the version v1, and the group Staff, for the jobs on them
        assertEquals(0, Sencha.run(_server.url, "io", "create-app", "Shop", "dev", "secret").code);
        assertEquals(0, Sencha.run(_server.url, "io", "create-version", "Shop", pkg.getPath(), "v1", "first", "dev", "secret").code);
        assertEquals(0, Sencha.run(_server.url, "io", "create-auth-group", "Staff", "dev", "secret").code);
        // The command line runs in separate processes, so this SDK setup serves only the lookup
        // helpers below.
        Io.setup(new Config(Config.TransportType.Websocket, "sio-test", "sio-test", _server.url, _server.url, null, null, null));
        Io.init();
    }

    /** dev's team, as the SDK sees it. */
    static Team team() throws Exception {
        // Authenticates again on every call and takes the first team, so each lookup sees what the
        // last command changed.
        return Developer.authenticate("dev", "secret").getTeams(true).get(0);
    }

    static App app(String name) throws Exception {
        for (App a : team().getApps()) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        throw new AssertionError("no app " + name);
    }

    static Group group(String name) throws Exception {
        for (Group g : team().getGroups()) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        throw new AssertionError("no group " + name);
    }

    /**
     * Returns the first capture group of the first match, with the whole output as the failure
     * message; "AppId: (\\S+)" on "AppId: a1 AppSecret: s1" returns "a1".
     */
    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    @Test
    public void missingArgumentsPrintTheUsage() throws Exception {
        // No server url is given, so the usage error must come from argument checking alone.
        Sencha r = Sencha.run(null, "io", "list-apps");
        assertEquals(r.out, 1, r.code);
        assertTrue(r.out, r.out.contains("Usage: sencha io list-apps <username> <password> <teamName>"));
        assertTrue(r.out, r.out.contains("Required Parameters Not Supplied"));
    }

    @Test
    public void setGroupAuthRefusesAnUnknownAuthMethod() throws Exception {
        Sencha r = Sencha.run(null, "io", "set-group-auth", "g1", "ldap", "true", "dev", "secret");
        assertEquals(r.out, 1, r.code);
        assertTrue(r.out, r.out.contains("Invalid value for authMethod"));
    }

    @Test
    public void createAppThenListApps() throws Exception {
        Sencha created = Sencha.run(_server.url, "io", "create-app", "App1", "dev", "secret");
        assertEquals(created.out, 0, created.code);
        String appId = find("AppId: (\\S+)", created.out);
        String secret = find("AppSecret: (\\S+)", created.out);

        Sencha listed = Sencha.run(_server.url, "io", "list-apps", "dev", "secret");
        assertEquals(listed.out, 0, listed.code);
        // (?s) lets .* span line breaks, so App1's line may sit anywhere in the output, followed
        // by a url whose host is a single word under senchafy.com.
        assertTrue(listed.out, listed.out.matches("(?s).*\\[ App1 \\] - appId: " + appId + " appSecret: " + secret
                + " url: http://\\w+\\.senchafy\\.com.*"));

        Sencha again = Sencha.run(_server.url, "io", "create-app", "App1", "dev", "secret");
        assertEquals(again.out, 1, again.code);
        assertTrue(again.out, again.out.contains("appName App1 already exists for your team"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        Sencha r = Sencha.run(_server.url, "io", "list-apps", "dev", "nope");
        assertEquals(r.out, 1, r.code);
        assertTrue(r.out, r.out.contains("Error encountered authenticating developer ("));
    }

    @Test
    public void anUnreachableServerEndsTheInitialization() throws Exception {
        // Binding port 0 gets a free loopback port, and closing it leaves nothing listening there,
        // so the connection is refused; "Unable to reach" is the text DeviceAllocator.post puts in
        // its ServiceException when the post throws an IOException.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        Sencha r = Sencha.run("http://127.0.0.1:" + closed.getLocalPort(), "io", "list-apps", "dev", "secret");
        assertEquals(r.out, 1, r.code);
        assertTrue(r.out, r.out.contains("Error encountered during initialization (Unable to reach"));
    }

    @Test
    public void aDeveloperInTwoTeamsPicksOneByName() throws Exception {
        Sencha named = Sencha.run(_server.url, "io", "create-app", "InB", "multi", "pw", "TeamB");
        assertTrue(named.out, named.out.contains("using team: TeamB"));
        // Without a team name, multi's two teams are reported as ambiguous and TeamA is used, so
        // the app InB made in TeamB above must not be listed; the exit code stays 0.
        Sencha unnamed = Sencha.run(_server.url, "io", "list-apps", "multi", "pw");
        assertEquals(unnamed.out, 0, unnamed.code);
        assertTrue(unnamed.out, unnamed.out.contains("Ambiguous Team found for multi"));
        assertTrue(unnamed.out, unnamed.out.contains("using team: TeamA"));
        assertTrue(unnamed.out, !unnamed.out.contains("InB"));
    }

    @Test
    public void aTeamNameThatMatchesNoTeamOrNoTeamAtAllIsRefused() throws Exception {
        Sencha unknown = Sencha.run(_server.url, "io", "list-apps", "dev", "secret", "TeamZ");
        assertEquals(unknown.out, 1, unknown.code);
        assertTrue(unknown.out, unknown.out.contains("Team TeamZ not found for developer dev"));
        // Taking lone out of its one team through the SDK leaves it with none, which the next
        // command must refuse; only this test uses lone.
        Developer lone = Developer.authenticate("lone", "pw");
        lone.getTeams(true).get(0).removeDeveloper(lone.getId());
        Sencha none = Sencha.run(_server.url, "io", "list-apps", "lone", "pw");
        assertEquals(none.out, 1, none.code);
        assertTrue(none.out, none.out.contains("No team found for developer lone"));
    }

    @Test
    public void listVersionsShowsTheTags() throws Exception {
        Sencha r = Sencha.run(_server.url, "io", "list-versions", "Shop", "dev", "secret");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("Versions of application [Shop]") && r.out.contains("[ v1 ]"));
    }

    @Test
    public void createVersionUploadsThePackage() throws Exception {
        // The .tar name is expected back as the version's ext attribute, next to its description
        // and a package attribute that is a string.
        File pkg = File.createTempFile("build", ".tar");
        Files.write(pkg.toPath(), "tar bytes".getBytes("UTF-8"));
        Sencha r = Sencha.run(_server.url, "io", "create-version", "Shop", pkg.getPath(), "v2", "second", "dev", "secret");
        assertEquals(r.out, 0, r.code);
        List<String> tags = new ArrayList<String>();
        for (Version v : app("Shop").getVersions()) {
            tags.add(v.getTag());
            if (v.getTag().equals("v2")) {
                assertEquals("tar", v.getAttribute("ext"));
                assertEquals("second", v.getAttribute("description"));
                assertTrue(v.getAttribute("package") instanceof String);
            }
        }
        assertTrue(tags.toString(), tags.contains("v2"));

        Sencha missing = Sencha.run(_server.url, "io", "create-version", "Shop", "no/such.zip", "v3", "x", "dev", "secret");
        assertEquals(missing.out, 1, missing.code);
        assertTrue(missing.out, missing.out.contains("Package file not found : no/such.zip"));
    }

    @Test
    public void deployMakesTheVersionTheDeployedOne() throws Exception {
        Sencha r = Sencha.run(_server.url, "io", "deploy", "Shop", "v1", "dev", "secret");
        assertEquals(r.out, 0, r.code);
        assertEquals("v1", app("Shop").getDeployedVersion().getTag());

        // For an unknown tag only the message is checked, then that v1 is still the deployed
        // version.
        Sencha unknown = Sencha.run(_server.url, "io", "deploy", "Shop", "v9", "dev", "secret");
        assertTrue(unknown.out, unknown.out.contains("No version name v9"));
        assertEquals("v1", app("Shop").getDeployedVersion().getTag());
    }

    @Test
    public void undeployLeavesNoDeployedVersion() throws Exception {
        // Deploys first so this test does not rely on another test having done so.
        assertEquals(0, Sencha.run(_server.url, "io", "deploy", "Shop", "v1", "dev", "secret").code);
        Sencha r = Sencha.run(_server.url, "io", "undeploy", "Shop", "v1", "dev", "secret");
        assertEquals(r.out, 0, r.code);
        try {
            app("Shop").getDeployedVersion();
            fail("still deployed");
        } catch (ServiceException se) {
            assertTrue(se.getMessage(), se.getMessage().contains("no deployed version"));
        }
    }

    @Test
    public void createAuthGroupEnablesSenchaioAuth() throws Exception {
        Sencha r = Sencha.run(_server.url, "io", "create-auth-group", "Buyers", "dev", "secret");
        assertEquals(r.out, 0, r.code);
        // A group made by create-auth-group has exactly one enabled method, sio.
        assertEquals("[sio]", group("Buyers").getEnabledAuthMethods().toString());
    }

    @Test
    public void listGroupsShowsTheTeamsGroups() throws Exception {
        Sencha r = Sencha.run(_server.url, "io", "list-groups", "dev", "secret");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("Group: [ Staff ]"));
    }

    @Test
    public void setGroupAuthConfiguresTheMethod() throws Exception {
        // The trailing ck and cs configure twitter; ck must come back as the consumerKey of the
        // twitter entry.
        Sencha r = Sencha.run(_server.url, "io", "set-group-auth", "Staff", "twitter", "true", "dev", "secret", "ck", "cs");
        assertEquals(r.out, 0, r.code);
        Group staff = group("Staff");
        assertTrue(staff.getEnabledAuthMethods().contains("twitter"));
        assertEquals("ck", ((Map<String, Object>) staff.getAuthConfiguration().get("twitter")).get("consumerKey"));
        // Disabling needs no keys and takes twitter out of the enabled methods again.
        assertEquals(0, Sencha.run(_server.url, "io", "set-group-auth", "Staff", "twitter", "false", "dev", "secret").code);
        assertTrue(!group("Staff").getEnabledAuthMethods().contains("twitter"));
    }

    @Test
    public void appSetGroupGivesTheAppsDevicesTheGroup() throws Exception {
        Sencha r = Sencha.run(_server.url, "io", "app-set-group", "Shop", "Staff", "dev", "secret");
        assertEquals(r.out, 0, r.code);
        App shop = app("Shop");
        assertEquals("Staff", shop.getGroup().getName());

        // Restarts the SDK with Shop's id and secret, so the device boot reports Shop and its new
        // group Staff; from here on this JVM's SDK runs as Shop.
        Io.shutdown();
        Io.setup(new Config(Config.TransportType.Websocket, shop.getId(), shop.getSecret(), _server.url, _server.url, null, null, null));
        Io.init();
        assertEquals("Staff", Io.getCurrentGroup().getName());
        assertEquals("Shop", Io.getCurrentApp().getName());
    }
}
