/*
 * Checks developer login and logout, team creation with apps and groups, team membership and
 * invitations through the SDK. The class rule's server knows three users, each with a team of its
 * own, and authenticateThenLogout expects the last successful login to become the current
 * developer.
 */
package io.sencha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.sencha.messaging.AuthenticationException;
import io.sencha.messaging.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Developers and their teams. */
public class DeveloperTest {

    @ClassRule
    public static ServerRule _server = new ServerRule("dev:secret:Team1", "ann:pw:AnnTeam", "bob:pw:BobTeam");

    @BeforeClass
    public static void setUp() throws Exception {
        Io.setup(IoTest.config(Config.TransportType.Websocket, _server.url));
        Io.init();
    }

    /**
     * Builds the data map of a create or update call holding only the name; other test classes use
     * it too.
     */
    static HashMap<String, Object> named(String name) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("name", name);
        return data;
    }

    static List<String> names(List<? extends Object> objects) {
        List<String> names = new ArrayList<String>();
        for (Object o : objects) {
            // Teams give their name and anything else is cast to Developer, so a list of any other
            // type throws ClassCastException.
            names.add(o instanceof Team ? ((Team) o).getName() : ((Developer) o).getUserName());
        }
        return names;
    }

    @Test
    public void authenticateThenLogout() throws Exception {
        Io.authenticateDeveloper("dev", "secret");
        Developer current = Io.getCurrentDeveloper();
        assertEquals("dev", current.getUserName());
        assertEquals("dev", Developer.get(current.getId()).getUserName());
        // After logout, getCurrent must throw a ServiceException and a wrong password an
        // AuthenticationException; a new login then makes ann current.
        current.logout();
        try {
            Developer.getCurrent();
            fail("still logged in");
        } catch (ServiceException se) {
            assertEquals("Developer is not logged in", se.getMessage());
        }
        try {
            Developer.authenticate("dev", "wrong");
            fail("a wrong password");
        } catch (AuthenticationException ae) {
            assertTrue(ae.getMessage(), ae.getMessage().contains("Invalid username or password"));
        }
        Developer.authenticate("ann", "pw");
        assertEquals("ann", Developer.getCurrent().getUserName());
    }

    @Test
    public void createTeamWithAppsAndGroups() throws Exception {
        Developer dev = Developer.authenticate("dev", "secret");
        dev.createTeam(named("Team2"));
        // The list holds Team1 first and the new Team2 second, which the get(1) below depends on.
        assertEquals("[Team1, Team2]", names(dev.getTeams(true)).toString());
        Team team2 = dev.getTeams(true).get(1);
        App app = team2.createApp(named("A2"));
        Group group = team2.createGroup(named("G2"));
        assertEquals("A2", Team.get(team2.getId()).getApps().get(0).getName());
        assertEquals(group.getId(), team2.getGroups().get(0).getId());
        assertEquals("Team2", app.getTeam().getName());
    }

    @Test
    public void teamMembersComeAndGo() throws Exception {
        Developer bob = Developer.authenticate("bob", "pw");
        Team annTeam = Developer.authenticate("ann", "pw").getTeams(true).get(0);
        // With true only ann is listed; after bob is added, false lists bob alone, and bob's teams
        // split the same way: AnnTeam with false and BobTeam with true.
        assertEquals("[ann]", names(annTeam.getDevelopers(true)).toString());

        annTeam.addDeveloper(bob.getId());
        assertEquals("[bob]", names(annTeam.getDevelopers(false)).toString());
        assertEquals("[AnnTeam]", names(bob.getTeams(false)).toString());
        assertEquals("[BobTeam]", names(bob.getTeams(true)).toString());

        // Removing bob leaves the false list empty again.
        annTeam.removeDeveloper(bob.getId());
        assertTrue(annTeam.getDevelopers(false).isEmpty());
    }

    @Test
    public void inviteDeveloperPrintsTheInvitation() throws Exception {
        Team annTeam = Developer.authenticate("ann", "pw").getTeams(true).get(0);
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // inviteDeveloper prints to System.out, so the stream is captured here and the real one
        // restored in finally, even if the call throws.
        System.setOut(new PrintStream(console, true));
        try {
            annTeam.inviteDeveloper("carol");
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString(), console.toString().contains("carol is invited to join the team AnnTeam"));
    }
}
