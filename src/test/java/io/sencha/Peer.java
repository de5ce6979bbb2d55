/*
 * Runs a second device in a child JVM, driven through its stdin and stdout. start launches main
 * with the url, app id and transport; a daemon thread copies each output line into _lines, and
 * await picks lines out by prefix. call writes one command and waits for the "ok" that main prints
 * after every line, so commands run one at a time. main reads "verb target text" lines until
 * "quit" or end of input, then shuts Io down.
 */
package io.sencha;

import io.sencha.messaging.Envelope;
import io.sencha.util.Callback;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a second device in a process of its own (main), driven by the lines
 * that the test writes to it. It prints "device <id>", "ok" after each line, and
 * "message <map>" for each device message it receives.
 */
public class Peer {

    private Process _process;
    private PrintStream _input;
    /**
     * The reader thread fills this queue and await drains it; lines that do not match the awaited
     * prefix are dropped.
     */
    private BlockingQueue<String> _lines = new LinkedBlockingQueue<String>();
    public String deviceId;

    public static void main(String[] args) throws Exception {
        // The args are url, app id and transport name; the app id is passed as both the id and the
        // secret.
        Io.setup(new Config(Config.TransportType.valueOf(args[2]), args[1], args[1], args[0], args[0], null, null, null));
        Io.init();
        Io.messaging.getPubSub().addDeviceListener(new Callback() {
            public void block(Object error, Object message) {
                System.out.println("message " + message);
            }
        });
        System.out.println("device " + Io.getCurrentDevice().getId());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop stops on "quit" or at end of stdin, so the child also ends if the parent closes
        // the pipe.
        for (String line = in.readLine(); line != null && !line.equals("quit"); line = in.readLine()) {
            // A line such as "send-device d1 hi" splits into verb, target and text; since the
            // split is on single spaces, the text is one word.
            String[] words = line.split(" ");
            Map<String, Object> message = new HashMap<String, Object>();
            message.put("text", words[2]);
            if (words[0].equals("publish")) {
                Channel.get(words[1]).publish(message);
            } else if (words[0].equals("send-device")) {
                Device.get(words[1]).send(message);
            } else if (words[0].equals("send-user")) {
                // Only send-user wraps the message, putting it in an envelope addressed to
                // CourierService.
                Envelope envelope = new Envelope();
                envelope.put("service", "CourierService");
                envelope.put("msg", message);
                User.get(words[1]).send(envelope);
            } else if (words[0].equals("send-connected")) {
                User.get(words[1]).sendToConnectedDevices(message);
            } else if (words[0].equals("update-app")) {
                App.get(words[1]).update(message);
            }
            // "ok" is printed even for an unrecognised verb, so call does not wait forever on one.
            System.out.println("ok");
        }
        Io.shutdown();
    }

    /** Starts a peer device of the app, over the transport. */
    public static Peer start(String url, String appId, String transport) throws Exception {
        final Peer peer = new Peer();
        // Test classes come first, then the main classes, then every jar in target/lib through the
        // wildcard.
        String classpath = new File("target/test-classes").getAbsolutePath() + File.pathSeparator
                + new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*";
        peer._process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
                Peer.class.getName(), url, appId, transport).redirectErrorStream(true).start();
        // Autoflush sends each println to the child at once; without it, a command could sit in
        // the buffer and call would time out.
        peer._input = new PrintStream(peer._process.getOutputStream(), true);
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader out = new BufferedReader(new InputStreamReader(peer._process.getInputStream()));
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        peer._lines.add(line);
                    }
                } catch (Exception e) {
                    // the peer ended
                }
            }
        });
        // The thread is a daemon, so a reader blocked on a stuck child does not keep the test JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        // The child's "device <id>" line gives the id; for example, "device d7" yields "d7".
        peer.deviceId = peer.await("device ").substring("device ".length());
        return peer;
    }

    /** Waits for the next line that starts with the prefix, skipping others. */
    public String await(String prefix) throws Exception {
        // Each poll waits up to 20 seconds, so the loop ends only on a match or after 20 seconds
        // with no line; every skipped line restarts that wait.
        for (String line = _lines.poll(20, TimeUnit.SECONDS); line != null; line = _lines.poll(20, TimeUnit.SECONDS)) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("the peer printed no " + prefix);
    }

    public void call(String line) throws Exception {
        _input.println(line);
        await("ok");
    }

    /** Ends the peer: its transport stops and its process exits. */
    public void quit() throws Exception {
        _input.println("quit");
        // Gives main 30 seconds to shut Io down and exit; otherwise the process is killed and the
        // test fails.
        if (!_process.waitFor(30, TimeUnit.SECONDS)) {
            _process.destroyForcibly();
            throw new AssertionError("the peer did not exit");
        }
    }
}
