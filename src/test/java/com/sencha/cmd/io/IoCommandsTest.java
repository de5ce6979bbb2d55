package com.sencha.cmd.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ioserver.IoServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IoCommandsTest {

    private static IoServer _server;
    private static String _url;

    @BeforeClass
    public static void startServer() throws Exception {
        _server = new IoServer(0, "dev:secret:Team1", "multi:pw:TeamA", "multi:pw:TeamB");
        _url = "http://127.0.0.1:" + _server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        _server.close();
    }

    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    @Test
    public void missingArgumentsPrintTheUsage() throws Exception {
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
        Sencha created = Sencha.run(_url, "io", "create-app", "App1", "dev", "secret");
        assertEquals(created.out, 0, created.code);
        String appId = find("AppId: (\\S+)", created.out);
        String secret = find("AppSecret: (\\S+)", created.out);

        Sencha listed = Sencha.run(_url, "io", "list-apps", "dev", "secret");
        assertEquals(listed.out, 0, listed.code);
        assertTrue(listed.out, listed.out.matches("(?s).*\\[ App1 \\] - appId: " + appId + " appSecret: " + secret
                + " url: http://\\w+\\.senchafy\\.com.*"));

        Sencha again = Sencha.run(_url, "io", "create-app", "App1", "dev", "secret");
        assertEquals(again.out, 1, again.code);
        assertTrue(again.out, again.out.contains("appName App1 already exists for your team"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        Sencha r = Sencha.run(_url, "io", "list-apps", "dev", "nope");
        assertEquals(r.out, 1, r.code);
        assertTrue(r.out, r.out.contains("Error encountered authenticating developer ("));
    }

    @Test
    public void aDeveloperInTwoTeamsPicksOneByName() throws Exception {
        Sencha named = Sencha.run(_url, "io", "create-app", "InB", "multi", "pw", "TeamB");
        assertTrue(named.out, named.out.contains("using team: TeamB"));
        Sencha unnamed = Sencha.run(_url, "io", "list-apps", "multi", "pw");
        assertEquals(unnamed.out, 0, unnamed.code);
        assertTrue(unnamed.out, unnamed.out.contains("Ambiguous Team found for multi"));
        assertTrue(unnamed.out, unnamed.out.contains("using team: TeamA"));
        assertTrue(unnamed.out, !unnamed.out.contains("InB"));
    }
}
