/*
 * Exercises the file service client in the single namespace "apps/a1": creating a folder and
 * files, listing, reading, overwriting, renaming, sharing and removing. setUp connects a Websocket
 * device with the test credentials. names turns a listing into "name size" strings, with a slash
 * after folder names, so a whole listing compares as one string. assertMissing expects a lookup to
 * fail with the FILE_NOT_EXISTS code.
 */
package io.sencha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.sencha.messaging.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class FileServiceClientTest {

    @ClassRule
    public static ServerRule _server = new ServerRule();

    @BeforeClass
    public static void setUp() throws Exception {
        Io.setup(IoTest.config(Config.TransportType.Websocket, _server.url));
        Io.init();
    }

    static List<String> names(String path) throws Exception {
        List<String> names = new ArrayList<String>();
        for (FileServiceClient.FileObject fo : Io.fs.list("apps/a1", path)) {
            // For example, the folder docs of size 0 becomes "docs/ 0", and the five-byte a.txt
            // becomes "a.txt 5".
            names.add(fo.name + (fo.folder ? "/" : "") + " " + fo.size);
        }
        return names;
    }

    static void assertMissing(String path, String name) {
        try {
            Io.fs.getFileInfo("apps/a1", path, name);
            // fail throws an AssertionError, which the ServiceException catch does not take, so a
            // file that is still present fails the test.
            fail(path + name + " is still there");
        } catch (ServiceException se) {
            assertEquals("FILE_NOT_EXISTS", se.getErrorObject().get("code"));
        }
    }

    @Test
    public void filesAndFoldersOfANamespace() throws Exception {
        Io.fs.create("apps/a1", "/", "docs", true, null, null);
        Io.fs.create("apps/a1", "/docs", "a.txt", false, "text/plain", "hello");
        // Seven raw bytes, including one above 0x7F and a zero byte; they are checked below to
        // come back byte for byte, and the listing shows a size of 7.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
        Io.fs.create("apps/a1", "/docs", "p.png", false, "image/png", png);
        assertEquals("[docs/ 0]", names("/").toString());
        assertEquals("[a.txt 5, p.png 7]", names("/docs").toString());

        assertEquals("hello", Io.fs.read("apps/a1", "/docs", "a.txt"));
        // read returns Object: the text file compares as a String, while the PNG is cast to
        // byte[].
        assertArrayEquals(png, (byte[]) Io.fs.read("apps/a1", "/docs", "p.png"));
        Io.fs.write("apps/a1", "/docs", "a.txt", "text/plain", "bye");
        assertEquals("bye", Io.fs.read("apps/a1", "/docs", "a.txt"));
        // The size follows the overwrite: "bye" is 3 bytes where "hello" was 5.
        assertEquals(3, Io.fs.getFileInfo("apps/a1", "/docs", "a.txt").size);

        Io.fs.rename("apps/a1", "/docs", "a.txt", "b.txt");
        assertMissing("/docs", "a.txt");
        assertEquals("bye", Io.fs.read("apps/a1", "/docs", "b.txt"));
        Io.fs.share("apps/a1", "/docs", "b.txt", "Ext.io.User", "u1", "r");

        // Renaming the folder carries its contents, so b.txt reads under /papers.
        Io.fs.rename("apps/a1", "/", "docs", "papers");
        assertEquals("bye", Io.fs.read("apps/a1", "/papers", "b.txt"));
        Io.fs.remove("apps/a1", "/", "papers");
        assertMissing("/papers", "b.txt");
        // Removing the folder empties the root listing.
        assertTrue(names("/").isEmpty());
    }
}
