/*
 * Implements a transport that talks to the server over plain HTTP POSTs, polling for incoming
 * messages instead of holding a connection open. A background receiver thread posts to the receive
 * endpoint every five seconds. Each request (poll, send, subscribe or unsubscribe) runs on its own
 * short-lived thread through SendRequestTask. Query strings carry the device id and session id,
 * read from Io.idStore when each request is built. Replies holding an "envelopes" list are handed
 * to the base class's invokeEnvelopeHandlers, while callbacks given to send or subscribe are
 * linked to their envelope before the request thread starts.
 */
package io.sencha.messaging;

import com.google.gson.reflect.TypeToken;

import io.sencha.Config;
import io.sencha.Io;
import io.sencha.ServiceDefinitions;
import io.sencha.util.Callback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class PollingTransport extends AbstractTransport {

    /**
     * Created with the transport, so start, stop and pollNow all act on the same receiver; start
     * must run first, because stop and pollNow use the thread it creates.
     */
    private Receiver _receiver = new Receiver();

    @Override
    public void start () {
        Io.debug("Starting PollingTransport...");
        this._receiver.start();
    }

    @Override
    public void stop () {
        Io.debug("Stopping PollingTransport...");
        this._receiver.stop();
    }

    /**
     * Cuts the receiver's current sleep short, so the next poll goes out at once instead of after
     * the rest of the five-second wait.
     */
    public void pollNow () {
        Io.debug("Polling manually...");
        this._receiver.pollNow();
    }

    public PollingTransport(Config config) {
        super(config);
    }

    public class Receiver {
        private Thread _receiverThread;
        /**
         * Loops forever: poll, then sleep. An interrupt ends the loop only when _shuttingDown is
         * set; otherwise it just skips the rest of the sleep, and the loop polls again.
         */
        private class Runner implements Runnable {
            public void run () {
                while (true) {
                    try {
                        pollReceive();
                        Thread.sleep(_msSleep);

                    } catch (InterruptedException ie) {
                        // Clears any interrupt status still set, so the next sleep waits its full
                        // period.
                        Thread.interrupted();
                        if (_shuttingDown) {
                            Io.debug("Polling Thread Exiting");
                            return;
                        }
                    }
                }
            }
        }
        private boolean _shuttingDown = false;
        /**
         * Pause between polls in milliseconds: 5000 gives roughly one poll every five seconds,
         * plus the brief time pollReceive takes to start its thread.
         */
        private long _msSleep = 5000;

        public void start () {
            this._receiverThread = new Thread(new Runner());
            this._receiverThread.setName("PollingTransport-ReceiverThread");
            this._receiverThread.start();
        }

        public void stop () {
            // The flag is set before the interrupt, so the runner's catch block already sees it
            // and returns instead of polling again.
            this._shuttingDown = true;
            this._receiverThread.interrupt();
        }

        public void pollNow () {
            this._receiverThread.interrupt();
        }

        public void pollReceive () {
            final String path = "/receive";
            String finalpath = _config.getUrl() + getParamsString(path);
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Gson turns the empty map into the body "{}", so only the query string identifies the
            // device.
            String jsonStr = _gson.toJson(params, HashMap.class);

            // Each poll runs on a new thread with no callback, so the receiver never waits for the
            // reply; a reply slower than the five-second pause can overlap with the next poll.
            Thread t = new Thread(new SendRequestTask(finalpath, jsonStr, "POST", null));
            t.setName("PollingTransport-PostThread");
            t.start();
        }
    }

    /**
     * Performs one HTTP request and then processes its reply in two phases: first transport and
     * status handling, then parsing of a 200 body. The method is matched against OPTIONS, GET or
     * POST, and only a POST sends data as its body.
     */
    private class SendRequestTask implements Runnable {
        private String url;
        private String data;
        private String method;
        private Callback callback;

        public SendRequestTask (String url, String data, String method, Callback callback) {
            this.url = url;
            this.data = data;
            this.method = method;
            this.callback = callback;
        }

        public void run ( ) {
            // A new client is made for each request, with a fresh cookie store, so no cookies
            // carry over from one request to the next.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpRequestBase hrb = null;
            if (this.method.equals("OPTIONS")) {
                hrb = new HttpOptions(this.url);
            }
            else if (this.method.equals("GET")) {
                hrb = new HttpGet(this.url);
            }
            else if (this.method.equals("POST")) {
                hrb = new HttpPost(this.url);
            }

            StringBuilder builder = new StringBuilder();
            CookieStore cookieStore = new BasicCookieStore();
            httpclient.setCookieStore(cookieStore);

            // Registered under the name "easy" and then selected as the cookie policy, so the
            // overridden validate replaces BrowserCompatSpec's checks with a warning log.
            CookieSpecFactory csf = new CookieSpecFactory() {
                public CookieSpec newInstance(HttpParams params) {
                    return new BrowserCompatSpec() {
                        @Override
                        public void validate(Cookie cookie, CookieOrigin origin)
                                throws MalformedCookieException {
                            // Accepts every cookie without validating it
                            Io.warn("allowing cookie : " + cookie.getName());
                        }
                    };
                }
            };
            httpclient.getCookieSpecs().register("easy", csf);
            httpclient.getParams().setParameter(
                    ClientPNames.COOKIE_POLICY, "easy");

            // Stays 0 if execute throws, which makes the second phase below return without
            // parsing.
            int statusCode = 0;
            try {

                if (hrb instanceof HttpPost) {
                    Io.debug("Sending: " + this.data);
                    ((HttpPost)hrb).setEntity(new StringEntity(this.data, "UTF-8"));
                }

                hrb.setHeader("Content-Type", "application/json");
                hrb.setHeader("Accept", "application/json");
                httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "AndroidUserAgent");
                HttpResponse response = httpclient.execute(hrb);

                StatusLine statusLine = response.getStatusLine();
                statusCode = statusLine.getStatusCode();
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one string; JSON
                // still parses, since newlines between tokens are only whitespace.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                if (statusCode != HttpStatus.SC_OK) {
                    Io.error("Service returned error code (" + statusCode + ") and message " + builder.toString());
                } else {
                    Io.debug("Message: " + builder.toString());
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // The callback is used only here, on a transport error, receiving the exception
                // text as the error and null as the result.
                e.printStackTrace();
                // the request failed: its callback gets the error
                if (this.callback != null) {
                    this.callback.block(e.toString(), null);
                }
            } finally {
                // Runs on both success and failure, closing the connections of a client that is
                // not reused.
                httpclient.getConnectionManager().shutdown();
            }

            try {
                String responseString = builder.toString();
                // Bodies from non-200 replies were already logged above and are not parsed.
                if (!(statusCode == HttpStatus.SC_OK)) {
                    return;
                }
                // A body of exactly "OK" carries no envelopes and is skipped.
                if (responseString.equals("OK")) {
                    return;
                }

                Type t = new TypeToken< Map<String,Object> >(){}.getType();
                // Parsed as a generic map, so Gson returns JSON arrays as Lists, which the cast
                // below relies on.
                Map<String,Object> envelopesMap = _gson.fromJson(responseString, t);

                // An empty body makes fromJson return null.
                if (envelopesMap == null) { return; }
                if (!envelopesMap.containsKey("envelopes")) { return; }
                List<Object> envelopes = (List<Object>)envelopesMap.get("envelopes");
                invokeEnvelopeHandlers(envelopes);

            } catch (Exception e) {
                // Any failure while parsing or in the envelope handlers is logged here and ends
                // the thread.
                Io.error("Except: " + e.toString());
            }
        }
    }

    /**
     * Builds the query for receive and send: for example, device id abc and session id s1 give
     * "/receive?deviceId=abc&deviceSid=s1&max=10". A missing id is left out, and max=10 always
     * comes last.
     */
    private String getParamsString (String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append("?");
        if (Io.idStore.getId("device") != null) {
            sb.append(String.format("deviceId=%s&", Io.idStore.getId("device")));
        }
        if (Io.idStore.getSID("device") != null) {
            sb.append(String.format("deviceSid=%s&", Io.idStore.getSID("device")));
        }

        sb.append("max=10");

        return sb.toString();
    }

    @Override
    public void send (Envelope envelope, Callback callback, boolean noCorrId) {
        final String SENDPATH = "/send";
        // Posts the envelope to /send with the same query string that polling uses.
        startRequest(_config.getUrl() + getParamsString(SENDPATH), envelope, callback);
    }

    /**
     * Like getParamsString, but ends with the service name and version instead of max, for example
     * "/subscribe?deviceId=abc&service=Foo&sv=2". A service absent from serviceVersions gives
     * "sv=null", because format prints null as text.
     */
    private String getSubscribeParamsString (String path, String serviceName) {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append("?");
        if (Io.idStore.getId("device") != null) {
            sb.append(String.format("deviceId=%s&", Io.idStore.getId("device")));
        }
        if (Io.idStore.getSID("device") != null) {
            sb.append(String.format("deviceSid=%s&", Io.idStore.getSID("device")));
        }

        sb.append(String.format("service=%s&", serviceName));
        sb.append(String.format("sv=%s", ServiceDefinitions.serviceVersions.get(serviceName)));

        return sb.toString();
    }

    @Override
    public void subscribe (String serviceName, Callback callback) {
        final String SUBSCRIBEPATH = "/subscribe";
        // The body is an empty Envelope; the service is named only in the query string.
        startRequest(_config.getUrl() + getSubscribeParamsString(SUBSCRIBEPATH, serviceName), new Envelope(), callback);
    }

    @Override
    public void unsubscribe (String serviceName, Callback callback) {
        final String UNSUBSCRIBEPATH = "/unsubscribe";
        startRequest(_config.getUrl() + getSubscribeParamsString(UNSUBSCRIBEPATH, serviceName), new Envelope(), callback);

    }

    private void startRequest (String url, Envelope envelope, Callback callback) {
        // Links the callback to the envelope before the request thread is started.
        linkEnvelopeHandler(envelope, callback);

        String jsonString = "";
        // A null envelope is sent as an empty body.
        if (envelope != null) {
            jsonString = envelope.toString();
        }

        SendRequestTask srt = new SendRequestTask(url, jsonString, "POST", callback);
        Thread t = new Thread(srt);
        t.setName("PollingTransport-StartRequestThread");
        t.start();
    }
}
