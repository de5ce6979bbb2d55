/*
 * Runs the stubs/sencha script in a child process with the given arguments and working folder, and
 * returns its exit code and its combined standard output and error as text.
 */
package com.sencha.cmd.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: runs stubs/sencha in a child process, as a user would. */
public class Sencha {

    public int code;
    public String out;

    /** Runs `sencha args...` in dir against the server at url (none when null). */
    public static Sencha run(String url, File dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File("stubs/sencha").getAbsolutePath());
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        if (url != null) {
            // The server url reaches the child only as the io.config.url system property in
            // JAVA_OPTS; with a null url nothing is set.
            pb.environment().put("JAVA_OPTS", "-Dio.config.url=" + url);
        }
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buffer = new byte[4096];
        // All output is read until the child closes it, before waiting, so a child that prints a
        // lot cannot stall on a full pipe.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("sencha did not exit: " + out);
        }
        Sencha result = new Sencha();
        result.code = p.exitValue();
        result.out = out.toString("UTF-8");
        return result;
    }

    public static Sencha run(String url, String... args) throws Exception {
        return run(url, new File("."), args);
    }
}
