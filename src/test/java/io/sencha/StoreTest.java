/*
 * Tests stores after setUp boots a "Notes" app. A user's store is created by the first getStore
 * and reused by name, and the user's stores can be listed and found by query. The same stores show
 * under the current group, with one replica on this device. A team can also create a related
 * Service that links back to the team.
 */
package io.sencha;

import static org.junit.Assert.assertEquals;


import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Stores of users and groups, their replicas; services of a team. */
public class StoreTest {

    @ClassRule
    public static ServerRule _server = new ServerRule();

    @BeforeClass
    public static void setUp() throws Exception {
        IoTest.bootNewApp(_server.url, "Notes");
    }

    @Test
    public void storesOfAUserAndItsGroup() throws Exception {
        User sam = User.register("sam", "pw", "sam@example.com");
        Store notes = sam.getStore("notes");
        // getStore with an existing name returns the same store, not a second one.
        assertEquals(notes.getId(), sam.getStore("notes").getId());
        sam.getStore("todo");
        assertEquals(2, sam.getStores().size());
        assertEquals(notes.getId(), sam.findStores("name: notes").get(0).getId());
        // The current group sees the same two stores that sam created.
        assertEquals(2, Io.getCurrentGroup().getStores().size());
        assertEquals("todo", Io.getCurrentGroup().findStores("name: todo").get(0).getAttribute("name"));

        List<Replica> replicas = notes.findReplicas(null);
        assertEquals(1, replicas.size());
        // The single replica records the current device.
        assertEquals(Io.getCurrentDevice().getId(), Replica.get(replicas.get(0).getId()).getAttribute("device"));
        assertEquals("notes", notes.get(notes.getId()).getAttribute("name"));
    }

    @Test
    public void aServiceOfATeam() throws Exception {
        Team team = Developer.authenticate("dev", "secret").getTeams(true).get(0);
        // createRelatedObject is given the creating method's name and the class, and its result is
        // cast to Service.
        Service weather = (Service) team.createRelatedObject("createService", Service.SERVICE_CLASS, DeveloperTest.named("Weather"));
        assertEquals("Team1", Service.get(weather.getId()).getTeam().getName());
    }
}
