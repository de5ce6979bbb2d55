/*
 * Issues remote calls through a transport, either with a callback or by blocking the caller until
 * the reply arrives. Each call gets a numbered Envelope from generateCallId and goes to the
 * transport's send. callSynchronous runs the call on a helper thread that waits for the callback
 * and joins that thread. It then either throws the error as a RuntimeException or returns the
 * result.
 */
package io.sencha.messaging;

import io.sencha.util.Callback;

import java.util.List;

public class Rpc {
    private int _currentCallId = 0;
    private AbstractTransport _transport;

    public Rpc(AbstractTransport aTransport) {
        this._transport = aTransport;
    }

    /**
     * Synchronized so that concurrent calls get distinct ids: 1 for the first call, 2 for the
     * next, and so on.
     */
    public synchronized int generateCallId() {
        this._currentCallId +=1;
        return this._currentCallId;
    }

    private class SynchronousRunnable implements Runnable {
        private String serviceName;
        private String style;
        private String method;
        /**
         * Volatile because the callback sets it on another thread while run keeps reading it.
         */
        private volatile boolean completed;
        private Object error;
        List<Object> args ;
        public Object result;

        public SynchronousRunnable (String serviceName, String style, String method, List<Object> args) {
            this.serviceName = serviceName;
            this.style = style;
            this.method = method;
            this.args = args;

            this.completed = false;
        }

        public Callback callback = new Callback () {
            public void block (Object error, Object result) {
                if (error == null) {
                    SynchronousRunnable.this.result = result;
                    SynchronousRunnable.this.completed = true;
                } else {
                    // the error is thrown in the caller's thread
                    SynchronousRunnable.this.error = error;
                    SynchronousRunnable.this.completed = true;
                }
            }

        };

        public void run () {
            Rpc.this.call(callback, this.serviceName, this.style, this.method, this.args);

            // Waits in 50 ms steps until the callback has set completed.
            while (true) {
                try {
                    Thread.sleep(50);
                    if (this.completed) {break;}
                } catch (InterruptedException ie) {
                    // An interrupt ends the wait by throwing on this helper thread, not in the
                    // caller's thread.
                    throw new RuntimeException("RPC Call interrupted");
                }
            }
        }
    }

    public Object callSynchronous (String serviceName, String style, String method, List<Object> args ) {

        SynchronousRunnable sr = new SynchronousRunnable(serviceName, style, method, args);
        Thread t = new Thread(sr);
        t.setName("RPC-CallSynchronousThread");
        t.start();

        try {
            // Blocks until the helper finishes; join also makes the helper's writes to result and
            // error visible here.
            t.join();
        } catch (InterruptedException ie) {
            throw new RuntimeException("Synchronous Call to RPC service was interrupted");
        }

        // Once the reply is in, a polling transport is asked to poll at once instead of waiting
        // out its pause.
        if (this._transport instanceof PollingTransport) {
            ((PollingTransport)this._transport).pollNow();
        }

        // An error takes precedence over any result; a null error with a null result returns null.
        if (sr.error != null) {
            throw new RuntimeException ("error encountered (" + sr.error + ")");
        }

        return sr.result;

    }

    public void call (Callback callbackFunction, String serviceName, String style, String method, List<Object> args) {
        // Each call takes a new id from generateCallId, so ids are unique within this Rpc
        // instance.
        Envelope e = new Envelope(serviceName, style, method, args, generateCallId());
        this._transport.send(e, callbackFunction, false);
    }
}
