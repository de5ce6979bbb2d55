/*
 * Exercises the sencha io iofs file commands on one app, Files, running every command in a
 * temporary folder so that put reads local files from it and get writes files into it. setUp
 * uploads /docs/a.txt and a 3000-byte binary /bin.dat, which the tests then list, fetch and
 * remove.
 */
package com.sencha.cmd.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.sencha.ServerRule;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class IoFsCommandsTest {

    @ClassRule
    public static ServerRule _server = new ServerRule();
    private static File _dir;
    /**
     * Filled from a Random seeded with 7, so the same bytes are generated on every run and can be
     * compared after a round trip.
     */
    private static byte[] _binary = new byte[3000];

    @BeforeClass
    public static void setUp() throws Exception {
        _dir = Files.createTempDirectory("iofs").toFile();
        new Random(7).nextBytes(_binary);
        // the app Files with /docs/a.txt and /bin.dat
        assertEquals(0, Sencha.run(_server.url, "io", "create-app", "Files", "dev", "secret").code);
        put("/docs/a.txt", "hello text", "text/plain");
        Files.write(new File(_dir, "bin.dat").toPath(), _binary);
        assertEquals(0, iofs("put", "Files", "/bin.dat", "bin.dat", "application/octet-stream", "dev", "secret").code);
    }

    static Sencha iofs(String... args) throws Exception {
        // Prepends "iofs", so iofs("ls", "Files", "/") runs sencha iofs ls Files / in _dir.
        String[] command = new String[args.length + 1];
        command[0] = "iofs";
        System.arraycopy(args, 0, command, 1, args.length);
        return Sencha.run(_server.url, _dir, command);
    }

    static Sencha put(String path, String text, String contentType) throws Exception {
        // Every put reuses local.txt, overwriting it with the new text before the upload.
        Files.write(new File(_dir, "local.txt").toPath(), text.getBytes("UTF-8"));
        Sencha r = iofs("put", "Files", path, "local.txt", contentType, "dev", "secret");
        assertEquals(r.out, 0, r.code);
        return r;
    }

    @Test
    public void lsListsTheEntriesWithTheirSizes() throws Exception {
        Sencha root = iofs("ls", "Files", "/", "dev", "secret");
        assertEquals(root.out, 0, root.code);
        // A folder is listed with 0 bytes; a.txt has 10 bytes, the length of "hello text".
        assertTrue(root.out, root.out.contains("/docs 0 bytes") && root.out.contains("/bin.dat 3000 bytes"));
        Sencha docs = iofs("ls", "Files", "/docs", "dev", "secret");
        assertTrue(docs.out, docs.out.contains("/docs/a.txt 10 bytes"));
    }

    @Test
    public void putOverwritesAnExistingFile() throws Exception {
        put("/notes/b.txt", "one", "text/plain");
        // The second upload to the same path prints the overwrite notice, and the listing then
        // shows 6 bytes, the length of "second".
        assertTrue(put("/notes/b.txt", "second", "text/plain").out.contains("Overwriting file '/notes/b.txt'"));
        Sencha ls = iofs("ls", "Files", "/notes", "dev", "secret");
        assertTrue(ls.out, ls.out.contains("/notes/b.txt 6 bytes"));
    }

    @Test
    public void getWritesTheFileIntoTheCurrentFolder() throws Exception {
        assertEquals(0, iofs("get", "Files", "/docs/a.txt", "dev", "secret").code);
        assertEquals("hello text", new String(Files.readAllBytes(new File(_dir, "a.txt").toPath()), "UTF-8"));
        // The copy written in setUp is deleted first, so the comparison proves that get wrote the
        // file.
        new File(_dir, "bin.dat").delete();
        assertEquals(0, iofs("get", "Files", "/bin.dat", "dev", "secret").code);
        assertArrayEquals(_binary, Files.readAllBytes(new File(_dir, "bin.dat").toPath()));
        // a bare name is a file at the root
        put("bare.txt", "at the root", "text/plain");
        assertEquals(0, iofs("get", "Files", "bare.txt", "dev", "secret").code);
        assertEquals("at the root", new String(Files.readAllBytes(new File(_dir, "bare.txt").toPath()), "UTF-8"));
    }

    @Test
    public void rmRemovesAFileOrAFolderWithItsContents() throws Exception {
        put("/old/x.txt", "x", "text/plain");
        put("/old/y.txt", "y", "text/plain");
        // Removing one file leaves its sibling; removing the folder then takes y.txt with it,
        // while /docs stays.
        assertEquals(0, iofs("rm", "Files", "/old/x.txt", "dev", "secret").code);
        Sencha old = iofs("ls", "Files", "/old", "dev", "secret");
        assertTrue(old.out, !old.out.contains("x.txt") && old.out.contains("/old/y.txt"));
        assertEquals(0, iofs("rm", "Files", "/old", "dev", "secret").code);
        Sencha root = iofs("ls", "Files", "/", "dev", "secret");
        assertTrue(root.out, !root.out.contains("/old") && root.out.contains("/docs"));
    }
}
