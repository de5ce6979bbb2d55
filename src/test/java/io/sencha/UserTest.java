/*
 * Tests the users of the auth group of the "Club" app booted in setUp. Registering logs the user
 * in on this device, and logout clears the current user. Authentication accepts either username or
 * email and rejects a wrong password, and a username can be registered only once. Changing a
 * password needs the old one, and recovery issues a code that resetPassword accepts. All tests
 * share one device and group, so each registers its own user.
 */
package io.sencha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.sencha.messaging.AuthenticationException;
import io.sencha.messaging.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Users of an auth group, on a device of an app with that group. */
public class UserTest {

    @ClassRule
    public static ServerRule _server = new ServerRule();

    @BeforeClass
    public static void setUp() throws Exception {
        IoTest.bootNewApp(_server.url, "Club");
    }

    @Test
    public void registerAuthenticateAndLogout() throws Exception {
        User ann = User.register("ann", "pw1", "ann@example.com");
        assertEquals(ann.getId(), User.getCurrent().getId());
        // The user belongs to the group that bootNewApp linked to the app.
        assertEquals("ClubGroup", ann.getGroup().getName());
        assertEquals(Io.getCurrentDevice().getId(), ann.getDevices().get(0).getId());
        // A freshly registered user is connected on this device and has a channel id.
        assertTrue(ann.isConnected());
        assertNotNull(ann.getChannelId());
        ann.logout();
        try {
            User.getCurrent();
            fail("still logged in");
        } catch (RuntimeException e) {
            // With no user logged in, getCurrent throws a RuntimeException with exactly this
            // message.
            assertEquals("No current user", e.getMessage());
        }

        try {
            User.authenticate("ann@example.com", "wrong");
            fail("a wrong password");
        } catch (AuthenticationException ae) {
            assertTrue(ae.getMessage(), ae.getMessage().contains("Invalid username or password"));
        }
        assertEquals(ann.getId(), User.authenticate("ann@example.com", "pw1").getId());
        // Either the email or the username works as the login name.
        assertEquals(ann.getId(), User.authenticate("ann", "pw1").getId());
    }

    @Test
    public void usersOfTheGroup() throws Exception {
        User bob = User.register("bob", "pw", "bob@example.com");
        User.register("cat", "pw", "cat@example.com");
        assertEquals("bob", User.get(bob.getId()).getName());
        assertEquals(bob.getId(), User.find("username: bob").get(0).getId());
        assertEquals("cat", Group.getCurrent().findUsers("username: cat AND email: cat@example.com").get(0).getName());
        assertTrue(Group.getCurrent().findUsers("username: cat AND email: bob@example.com").isEmpty());
        // The check is "at least two" because users registered by the other tests in this class
        // share the group, and test order is not fixed.
        assertTrue(Group.getCurrent().getUsers().size() >= 2);
        try {
            User.register("bob", "other", "b2@example.com");
            fail("a taken username");
        } catch (ServiceException se) {
            // Registering a username that is already taken throws a ServiceException whose message
            // contains "taken".
            assertTrue(se.getMessage(), se.getMessage().contains("taken"));
        }
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        User dan = User.register("dan", "old", "dan@example.com");
        try {
            dan.changePassword("wrong", "new");
            fail("a wrong old password");
        } catch (ServiceException se) {
            assertEquals("AUTH_FAILED", se.getErrorObject().get("code"));
        }
        dan.changePassword("old", "new");
        assertEquals(dan.getId(), User.authenticate("dan", "new").getId());
    }

    @Test
    public void recoverThenResetThePassword() throws Exception {
        User eve = User.register("eve", "forgotten", "eve@example.com");
        // The recovery code is printed to this process's System.out, so stdout is swapped for a
        // buffer to capture it and restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            Group.getCurrent().recoverPassword("eve", "eve@example.com");
        } finally {
            System.setOut(out);
        }
        // The code is taken as the run of non-space characters after "code ".
        Matcher m = Pattern.compile("user eve of group ClubGroup, code (\\S+)").matcher(console.toString());
        assertTrue(console.toString(), m.find());
        try {
            Group.getCurrent().resetPassword("eve", "not-the-code", "fresh");
            fail("a wrong code");
        } catch (ServiceException se) {
            // A wrong code is rejected with INVALID_CODE; the real code is then accepted on the
            // next line.
            assertEquals("INVALID_CODE", se.getErrorObject().get("code"));
        }
        Group.getCurrent().resetPassword("eve", m.group(1), "fresh");
        assertEquals(eve.getId(), User.authenticate("eve", "fresh").getId());
    }
}
