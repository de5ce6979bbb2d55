package io.sencha;

import static org.junit.Assert.assertEquals;

import ioserver.IoServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stores of users and groups, their replicas; services of a team. */
public class StoreTest {

    private static IoServer _server;

    @BeforeClass
    public static void start() throws Exception {
        _server = new IoServer(0, "dev:secret:Team1");
        IoTest.bootNewApp("http://127.0.0.1:" + _server.getPort(), "Notes");
    }

    @AfterClass
    public static void stop() throws Exception {
        Io.shutdown();
        _server.close();
    }

    @Test
    public void storesOfAUserAndItsGroup() throws Exception {
        User sam = User.register("sam", "pw", "sam@example.com");
        Store notes = sam.getStore("notes");
        assertEquals(notes.getId(), sam.getStore("notes").getId());
        sam.getStore("todo");
        assertEquals(2, sam.getStores().size());
        assertEquals(notes.getId(), sam.findStores("name: notes").get(0).getId());
        assertEquals(2, Io.getCurrentGroup().getStores().size());
        assertEquals("todo", Io.getCurrentGroup().findStores("name: todo").get(0).getAttribute("name"));

        List<Replica> replicas = notes.findReplicas(null);
        assertEquals(1, replicas.size());
        assertEquals(Io.getCurrentDevice().getId(), Replica.get(replicas.get(0).getId()).getAttribute("device"));
        assertEquals("notes", notes.get(notes.getId()).getAttribute("name"));
    }

    @Test
    public void aServiceOfATeam() throws Exception {
        Team team = Developer.authenticate("dev", "secret").getTeams(true).get(0);
        Service weather = (Service) team.createRelatedObject("createService", Service.SERVICE_CLASS, DeveloperTest.named("Weather"));
        assertEquals("Team1", Service.get(weather.getId()).getTeam().getName());
    }
}
