package io.sencha.websocket;

import io.sencha.Config;
import io.sencha.Io;
import io.sencha.ServiceDefinitions;
import io.sencha.messaging.AbstractTransport;
import io.sencha.messaging.Envelope;
import io.sencha.util.Base64;
import io.sencha.util.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The WebsocketTransport connects to the Sencha Services Platform (SSP) over 
 * websockets, using the URL from the configuration.
 */
public class WebsocketTransport extends AbstractTransport implements WebsocketListener {		
	
	private Socket _socket;
	private InetAddress _addr;
	private boolean _secureMode;
	private URL _connectionUrl;
	private boolean _sslHandshakeCompleted;
	private int _corrId = 0;
	private Map<String, Long> _ackMap;
	private Map<String, Map<String,Object>> _emissionCache;
	private Map<String, Callback> _asyncCallbacks;
	private HeartbeatEmitter _heartbeatEmitter;
	private InputStream _socketInputStream;
	private OutputStream _socketOutputStream;
	private static final long SLEEP_INTERVAL = 100; // every 100ms check whether the SSL handshake completed
	private static final long SLEEP_DURATION = 5000; // if the handshake hasn't completed after 5s, die
	private static final long ACK_TIMEOUT = 5000; // we wait 5 seconds for an ack before resending
	private String _challenge;
	private int _port;
	private FrameReader _frameReader;
	private Thread _readerThread;

	public void onOpen() {
		Io.debug("Websocket open...");
	}

	@SuppressWarnings("unchecked")
	/**
	 * Handles messages received on this device from SSP 
	 */
	public void onMessage(String message) {
		Io.debug("Websocket Received message (" + message + ")");
		
		// Whitespace-only messages are logged and dropped before any parsing.
		if (message.trim().equals("")) {
			Io.warn("Received empty response from service...");
			return;
		}
		
		Map<String, Object> event = (Map<String, Object>)_gson.fromJson(message, HashMap.class);
		Map<String, Object> packet = (Map<String, Object>)event.get("data");
		
		String kind = (String)event.get("kind");
		if (kind.equals("data") ) {
			
			ArrayList<Envelope> envelopes = new ArrayList<Envelope>();
			
			// add a single envelope to the collection for processing
			if (packet.containsKey("envelope")) {
				envelopes.add(new Envelope((Map<String,Object>)packet.get("envelope")));
			}
			// or add a whole bunch of envelopes
			else if (packet.containsKey("envelopes")) {
				List<Map<String,Object>> hmEnvelopes = (List<Map<String, Object>>) packet.get("envelopes");
				for (Map<String,Object> hmEnvelope:hmEnvelopes) {
					envelopes.add(new Envelope(hmEnvelope));
				}
			}
			
			// Envelopes whose corr-id has a registered handler go to it; all others go to the
			// PubSub.
			for (Envelope envelope:envelopes) {				
				// next, try to match them to their route
				Callback handler = _envelopeHandlers.get(envelope.getCorrID());
				if (handler != null) {
					// there was a handler, execute it
					handler.block(null, envelope);
				}
				else {
				    // if no handler, send to the PubSub
				    Io.messaging.getPubSub().handleIncoming(envelope);
				}
			}
		}
		
		else if (kind.equals("ack")) {
			Long ackTime = System.currentTimeMillis();
			Map<String,Object> error = (Map<String,Object>) event.get("error");
			Object corrIdObj = event.get("id");
			String corrId = "";
			// Gson reads every JSON number as a Double, so an id of 7 arrives as 7.0. Converting
			// through int gives "7", the same string key that generateCorrId stored in _ackMap.
			if (corrIdObj instanceof java.lang.Double) {
				corrId = new Integer(((Double)corrIdObj).intValue()).toString();
			}
			else if (corrIdObj instanceof java.lang.Integer) {
				corrId = ((Integer)corrIdObj).toString();
			}
			else if (corrIdObj instanceof String) {
				corrId = (String)corrIdObj;
			}
			
			Long sendTime = _ackMap.get(corrId);
			
			if (error != null) {
				Io.error("Error encountered (" + error.get("message") + ")");
			}
			
			if (sendTime != null) {
				_ackMap.remove(corrId);
				Io.debug("Message " + corrId + " ack'd in " + (ackTime - sendTime) + "ms");
				_emissionCache.remove(corrId);
				Io.debug("Removing message from emission cache");
				// Async callbacks exist only for sends made with noCorrId. Each runs once with the
				// ack's error map, if any, and is then removed.
				if(_asyncCallbacks.containsKey(corrId)){
					Io.debug("Async callback found, calling");
					Callback c = _asyncCallbacks.get(corrId);
					_asyncCallbacks.remove(corrId);
					c.block(error, null);
				}
			}
			else {
				// An ack for an id not in _ackMap, including a second ack for the same id, throws
				// on the receiving thread.
				throw new RuntimeException("Ack'd unknown corrId (" + corrId + ")");
			}
		}
		else if (kind.equals("error")) {
			Io.error("Websocket error (" + message + ")");
		}
		else if (kind.equals("settings")) {
			if (packet.containsKey("heartbeatInterval")) {
				// Settings numbers also arrive as Doubles. heartbeatTimeout is expected alongside
				// heartbeatInterval.
				Double hbInterval = (Double)packet.get("heartbeatInterval");
				Double toInterval = (Double)packet.get("heartbeatTimeout");
				long heartbeatInterval = hbInterval.longValue();
				long timeoutInterval = toInterval.longValue();
				_heartbeatEmitter.start(heartbeatInterval, timeoutInterval);
			}
		}
		else {
			Io.error("Unknown packet kind (" + kind + ")");
		}			
	}
	
	public void onClose(String message, boolean serverInitiated) {
		if(serverInitiated)
			Io.debug("Server closed websocket with message (" + message + ")");
		else
			Io.debug("Closing websocket with message (" + message + ")");
		try {
			_socket.close();
		}
		catch(Exception ex) {
			// A failure to close the socket is rethrown unchecked to the caller of onClose.
			throw new RuntimeException(ex);
		}
	}

	public void onError(String message) {
		Io.error(message);
	}
		 						
	private class HeartbeatEmitter {
		Thread heartbeatThread;
		private long heartbeatInterval = 30000; // default frequency of ping is thirty seconds
		private long timeoutInterval = 60000; // default timeout interval
		private boolean shutdown = false;
		private boolean reset;
		
		
		private class HeartbeatCallback extends Callback {
			@Override
			public void block(Object error, Object result) {
				if (error != null) {
					Io.debug("Websocket could not send heartbeat");
				}
				else {
					Io.debug("Websocket sent heartbeat");
				}
			}			
		}
		
		/**
		 * The runner thread is in charge of emitting heartbeat messages
		 * at the heartbeat intervals. It will also resend messages that haven't emitted
		 * an ack on the ack timeout. 
		 */
		private class Runner implements Runnable {			
			@SuppressWarnings("unchecked")
			public void run() {
				reset = false;
				HashMap<String,Object> heartbeatData = new HashMap<String,Object>();
				boolean resentEmission;
				Long currentTime;
				HeartbeatCallback hbc = new HeartbeatCallback();
				
				 
				while (true) {
					
					// sleep on each iteration
					try {
						// reset() interrupts this sleep, and the catch below loops back into a
						// fresh full sleep. Each data send therefore postpones the next heartbeat
						// by a whole interval.
						Thread.sleep(HeartbeatEmitter.this.heartbeatInterval);
						
						resentEmission = false;
						currentTime = System.currentTimeMillis();
						Long sendTime;
						String corrId;
						// _ackMap is a ConcurrentHashMap, so this iteration tolerates acks
						// removing entries from the reader thread meanwhile.
						Iterator<String> iterator = _ackMap.keySet().iterator();
						
						while (iterator.hasNext()) {
						    corrId = iterator.next();
						    sendTime = _ackMap.get(corrId);
						    // The send time is not refreshed on resend, so an unacked packet is
						    // sent again on every pass, once per heartbeat interval, until its ack
						    // removes it from _ackMap.
						    if (sendTime != null && (currentTime - sendTime) > ACK_TIMEOUT) {
						       Io.error("Websocket message " + corrId +" timed out without an ack");
						       Map<String, Object> cachedPacket = _emissionCache.get(corrId);
						       if (cachedPacket != null) {
						    	   resentEmission = true;
						    	   String textPacket = _gson.toJson(cachedPacket, HashMap.class);
								   try {
										sendTextFrame(textPacket);
									} catch (SocketException se) {
										Io.error("SocketException occurred in Websocket Emission (" + se.toString() + ") ... attempting to reconnect");
										HeartbeatEmitter.this.start();
									}
									catch (IOException ioException){
										Io.error("An exception occurred during Websocket Emission (" + ioException.toString() + ")");
									}
						    	   
						       }
						    }
						}
						
						/*
						 * if we didn't resend anything, send a heartbeat
						 */
						if (!resentEmission) {
							heartbeatData.put("time", new Long(System.currentTimeMillis()));
							// Heartbeats go through emit like any packet, so they get a corrId, an
							// ack entry and a cache entry, and are resent when unacked. A pass
							// that resent anything sends no heartbeat.
							emit("heartbeat", heartbeatData, hbc, false);
						}
						
					} catch (InterruptedException ie) {						
						// Clears the interrupt flag. shutdown is checked first; stop() sets it
						// before interrupting, so the thread exits instead of sleeping again.
						Thread.interrupted();
						if (shutdown) {
							Io.debug("Shutting down...");
							return;
						}
						if (reset) {
							Io.debug("Resetting heartbeat timer...");
						}
					}					
				}												
			}			
		}
		
		public HeartbeatEmitter() {
		}
		
		public void start() {
			start(heartbeatInterval, timeoutInterval);
		}
		
		/**
		 * Set the heartbeat and timeout intervals and start the heartbeat
		 * thread if it isn't running yet.
		 * @param interval
		 * @param timeout
		 */
		public void start(long interval, long timeout) {
			Io.debug("starting websocket heartbeat at interval " + interval + "ms");
			this.setIntervals(interval, timeout);
			this.shutdown = false;
			
			// Only one runner thread exists. Later calls only change the intervals it reads, e.g.
			// a settings packet with heartbeatInterval 15000 makes the next sleep 15000ms.
			if (heartbeatThread == null) {
				heartbeatThread = new Thread(new Runner());
				heartbeatThread.start();
			}			
		}
		
		private void setIntervals(long interval, long timeout) {
			heartbeatInterval = interval;
			timeoutInterval = timeout;
		}
		
		public void stop() {
			Io.debug("stopping websocket heartbeat");		
			// Must be set before the interrupt, or the woken runner would treat the interrupt as a
			// reset and keep running.
			this.shutdown = true;
			if (heartbeatThread != null) {
				heartbeatThread.interrupt();
				heartbeatThread = null;
			}
		}
		
		public void reset() {
			if (heartbeatThread != null) {
				this.reset = true;
				heartbeatThread.interrupt();
			}
		}
	}
	
	/**
	 * create a new websocket transport by inheriting from the abstract transport and 
	 * pass the configuration paramaters to the superconstructor
	 * @param config
	 */
	public WebsocketTransport(Config config) {
		super(config);
		
		try {
			_sslHandshakeCompleted = false;
			_connectionUrl = new URL(config.getUrl());
			// These maps are shared by the sending thread, the reader thread and the heartbeat
			// thread, hence the concurrent and synchronized wrappers.
			_ackMap = new ConcurrentHashMap<String, Long>();
			_asyncCallbacks = Collections.synchronizedMap(new HashMap<String, Callback>());
			_emissionCache = new ConcurrentHashMap<String, Map<String, Object>>();
			_heartbeatEmitter = new HeartbeatEmitter();
			if (_connectionUrl.getProtocol().equals("http")) {
				_secureMode = false;
				_port = 80;
			}
			else if (_connectionUrl.getProtocol().equals("https")) {
				_secureMode = true;
				_port = 443;
			}
			
			if (_connectionUrl.getPort() != -1) {
				_port = _connectionUrl.getPort();
			}
			
			// The host is resolved once here, and every reconnect reuses this address.
			_addr = InetAddress.getByName(_connectionUrl.getHost());		
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Attach to the SSL handshake listener so that we can know when the 
	 * handshake is complete on the socket
	 */
	private class WebsocketSSLHandshakeListener implements HandshakeCompletedListener {
		public void handshakeCompleted(HandshakeCompletedEvent e) {
			_sslHandshakeCompleted = true;
		}						
	}
	
	/**
	 * generate a unique representation of what the next corrId value will be for the packet
	 * @return
	 */
	private String generateCorrId() {
		// Pre-increment, so the first id is "1". emit reads _corrId again for the packet id, which
		// matches this string only because emit is synchronized.
		return new Integer(++_corrId).toString();
	}

	private void connectToHost() {
		try {


			if (_secureMode) {
					Io.debug("Connecting to host in secure mode...");
					_socket = ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(_addr, _port);
					((SSLSocket)_socket).setUseClientMode(true);				
					SSLParameters sslParameters = ((SSLSocket)_socket).getSSLParameters();
					sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket)_socket).setSSLParameters(sslParameters);
					((SSLSocket)_socket).addHandshakeCompletedListener(new WebsocketSSLHandshakeListener());			
					
					// set the secure cipher suites if not on Android
					if (!Io.androidEnvironment) {
						String[] cipherSuites = {"TLS_RSA_WITH_AES_128_CBC_SHA"};
						((SSLSocket)_socket).setEnabledCipherSuites(cipherSuites);
					}			
					
					Io.debug("Handshaking...");
					((SSLSocket)_socket).startHandshake();					
					
					/*
					 * Hold for the handshake to complete			
					 */ 					
					long timeout = 0;
					try {
						// The loop always sleeps at least once, then polls every 100ms for at most
						// 5000ms, i.e. up to 50 checks.
						do {
							Thread.sleep(SLEEP_INTERVAL);
							timeout += SLEEP_INTERVAL;							
						} while (!_sslHandshakeCompleted && timeout < SLEEP_DURATION);
						if (_sslHandshakeCompleted == false && timeout >= SLEEP_DURATION) {
							throw new RuntimeException("SSL Handshake Timed out");
						}
					}
					catch (InterruptedException ie) {
						throw new RuntimeException("Interrupted during handshake wait thread.");
					}
			            
            		Io.debug("...SSL established");     	
		    }
		    else {		  
	            Io.debug("Connecting to host in insecure mode...");
	            _socket = new Socket(_addr, _port);
	            Io.debug("...connected");         	    	
	    	}            
	        
	        _socketOutputStream = _socket.getOutputStream();
	        _socketInputStream = _socket.getInputStream();        
	        			
			
		}
		
		catch(Exception e) {
			Io.error("Exception encountered connecting to host (" + e.toString() + ")");
			throw new RuntimeException("Exception encountered connecting to host (" + e.toString() + ")");
		}
	}	
		
	private String createUpgradeRequest() {
		StringBuffer sb = new StringBuffer(300);
		sb.append("GET /ws HTTP/1.1\n");
						 
		// The port appears in the host header only when the URL names one other than 80.
		if (_connectionUrl.getPort() != -1 && _connectionUrl.getPort() != 80)
			sb.append("host: " + _connectionUrl.getHost() + ":" + _connectionUrl.getPort() + "\n");
		else
			sb.append("host: " + _connectionUrl.getHost() + "\n");				
		
		sb.append("upgrade: websocket\n");
		sb.append("connection: Upgrade\n");
		sb.append("sec-websocket-version: 8\n");
		
		Random random = new Random(System.currentTimeMillis());
		
		byte[] websocketKey = new byte[16];
		
		random.nextBytes(websocketKey);
		
		// 16 random bytes encode to a 24-character Base64 key. It is kept for checking the
		// server's accept value.
		_challenge = Base64.encodeBase64(websocketKey).trim();
		
		sb.append("sec-websocket-key: " + _challenge + "\n\n");
		
		return sb.toString();			
	}
	
	private static final String MAGIC_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private static final String SECURITY_KEY_ACCEPT_HEADER = "sec-websocket-accept: ";
	/**
	 * The HTTP/HTML protocol sends handshake requests in the form of plaintext headers. The 
	 * response looks something like this:
	 *  
	 *  HTTP/1.1 101 Switching Protocols
	 *  Upgrade: websocket
	 *  Connection: Upgrade
	 *  Sec-WebSocket-Accept: [value]
		Sec-WebSocket-Protocol: [subprotocol]
		Sec-WebSocket-Extensions: [extension]
	 */
	private void beginWebsocketHandshake() {
		try {
			Io.debug("Starting Websocket Handshake...");
			
			_socketOutputStream.write(createUpgradeRequest().getBytes("UTF8"));
			
			Io.debug("Reading Response...");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int lastBytesRead = 0;
			
			while ( (lastBytesRead = _socketInputStream.read(buffer)) != -1) {
				baos.write(buffer, 0, lastBytesRead);
				
				// breaking loop when the response ends with \r\n\r\n
				if (baos.toString("UTF8").endsWith("\r\n\r\n")) {
					Io.debug("Received complete response to HTTP handshake...");
					break;
				}			
			}	
			
			String response = new String(baos.toByteArray(), "UTF8");
			
			/*
			 * The status line from the server
			 */
			if (response.startsWith("HTTP/1.1 101 Switching Protocols")) {
				// Header names are matched case-insensitively on a lowercased copy. Indexes found
				// there are used on the original response, which works because lowercasing leaves
				// these ASCII headers the same length.
				String lcResponse = response.toLowerCase();
				if(lcResponse.indexOf("upgrade: websocket") != -1 && lcResponse.indexOf("connection: upgrade") != -1) {
					int indexOfSecKey = lcResponse.indexOf(SECURITY_KEY_ACCEPT_HEADER);
					
					/*
					 * Finally, we've gotten the text obtained from the server
					 */				
					if (indexOfSecKey != -1) {
						/* 
						 * Now we need to hash the challenge combined with the MAGIC GUID
						 */
						indexOfSecKey += SECURITY_KEY_ACCEPT_HEADER.length();
						// The value runs to the next '\n'; trim drops the '\r' before it.
						String securityKey = response.substring(indexOfSecKey, response.indexOf('\n', indexOfSecKey)).trim();
						MessageDigest sha1;
						try {
							sha1 = MessageDigest.getInstance("SHA1");
						} catch (NoSuchAlgorithmException e) {
							throw new RuntimeException(e);
						}				
						String expectedContent = _challenge + MAGIC_GUID;
						// The server must answer with Base64 of the SHA-1 digest of the key sent
						// in the request followed by MAGIC_GUID. Anything else fails the
						// handshake.
						String computedKey = Base64.encodeBase64(sha1.digest(expectedContent.getBytes("UTF8"))).trim();
						 
						if (computedKey.equals(securityKey)) {
							Io.debug("Connection passed challenge; websocket handshake completed");
							return;
						}
						else {
							throw new RuntimeException("Connection failed challenge; websocket handshake failed");
						}
					}
				}
			}		
			throw new RuntimeException("Websocket handshake failed (" + response.trim() + ")");
		}
		catch (Exception ex) {
			// Every failure, including a challenge mismatch, reaches the caller as a
			// RuntimeException carrying only the message text.
			throw new RuntimeException(ex.toString());
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	///////////////// Required Interface Methods /////////////////////////
	//////////////////////////////////////////////////////////////////////

	/**
     * start the session on the underlying websocket
     */
	public void start() {

		connectToHost();
		
		beginWebsocketHandshake();				
		
		Io.debug("Connected to (" + _connectionUrl.getHost() + ")");
		// deviceSid is sent only when one is stored.
		HashMap<String, Object> startParams = new HashMap<String, Object>();
		
		startParams.put("deviceId", Io.idStore.getId("device"));
		
		String deviceSid = Io.idStore.getSID("device");
		
		if (deviceSid != null) {
			startParams.put("deviceSid", deviceSid);
		}	
		
		emit("start", startParams, null, false);
						
		// after the start is sent, "bind" to websocket events
		_frameReader = new FrameReader(_socketInputStream, this);
		_readerThread = new Thread(_frameReader);
		_readerThread.start();
	}

	/**
     * stop the session on the underlying websocket
     */
	public void stop() {		
		// The heartbeat stops first so its thread does not emit on a socket that is about to
		// close.
		_heartbeatEmitter.stop();		

		_frameReader.stop();
		_readerThread.interrupt();
		onClose("shutdown", false);
	}
	
	/**
     * Send a message to a service using the underlying websocket. this will 
     * set the correlation id before sending
     * 
     * @param envelope - an envelope to send
     * @param callback - the callback that will be invoked when a response is received
     * @param noCorrId - if true, the callback is invoked on the ack instead of on a response
     */
	public void send(Envelope envelope, Callback callback, boolean noCorrId) {
		emit("data", envelope, callback, noCorrId);
		// A data send counts as activity, so the heartbeat timer restarts.
		_heartbeatEmitter.reset();
	}

	/**
     * Subscribe to publications of a service
     * 
     * @param serviceName - the name of the service to subscribe to
     * @param callback - the callback that will be invoked when a message is received
     */
	public void subscribe(String serviceName, Callback callback) {
		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("deviceId", Io.idStore.getId("device"));
		message.put("deviceSid", Io.idStore.getSID("device"));
		message.put("service", serviceName);
		message.put("sv", ServiceDefinitions.serviceVersions.get(serviceName));
		emit("subscribe", message, callback, false);
	}

	/**
     * Unsubscribe from publications of a service
     * 
     * @param serviceName - the name of the service to unsubscribe from
     * @param callback - the callback that will be invoked when a message is received
     */
	public void unsubscribe(String serviceName, Callback callback) {
		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("deviceId", Io.idStore.getId("device"));
		message.put("deviceSid", Io.idStore.getSID("device"));
		message.put("service", serviceName);
		message.put("sv", ServiceDefinitions.serviceVersions.get(serviceName));
		emit("unsubscribe", message, callback, false);
	}
	
	private void sendTextFrame(String payload) throws IOException {
		byte[] content = FrameBuilder.constructTextFrame(payload);
		_socketOutputStream.write(content);	
	}
	
	/**
	 * The core method by which an event is transmitted to the SSP gateway. When doing so, the 
	 * event must have a 'kind' in the data packet so that the gateway can figure out what type of
	 * data packet this is. 'start' messages have 'kind' set to 'start'.
	 * 
	 * A handle to the passed callback is retained in memory. An entry is added to the
	 * emission cache as well, so that if an ack isn't received in time the packet is re-emitted.
	 * 
	 * @param kind
	 * @param data
	 * @param callback
	 * @param noCorrId
	 */
	@SuppressWarnings("unchecked")
	private synchronized void emit(String kind, Map<String, Object> data, Callback callback, boolean noCorrId) {
		
		
		/*
		 * send the frame to the transport
		 */
		String corrId = generateCorrId();
		// The callback is registered before the frame goes out, so a reply or ack cannot arrive
		// ahead of it. With noCorrId the callback runs once on the ack; otherwise it is matched to
		// an incoming envelope by its corr-id.
		if(noCorrId){ 
			_asyncCallbacks.put(corrId, callback );
		}
		else{
			_envelopeHandlers.put(corrId, callback);
		}
		
		HashMap<String,Object> packet = new HashMap<String, Object>();
		
		// The packet id and the msg corr-id carry the same number as corrId. The caller's msg map
		// is changed in place.
		packet.put("id", new Integer(_corrId));
		
		// add the corrId to the message before sending
		if (data.containsKey("msg") && !noCorrId) {
			((Map<String,Object>)data.get("msg")).put("corr-id", new Integer(_corrId));
		}
		
		packet.put("kind", kind);
		packet.put("data", data);
		String packetString = _gson.toJson(packet, HashMap.class);

		Io.debug("Emitting (" + kind + ") with data (" + packetString + ")");
		// The send time and cached packet are recorded before the write. An ack that arrives at
		// once on the reader thread finds them, and a packet whose write throws an IOException
		// stays cached for the heartbeat thread to resend.
		_ackMap.put(corrId, System.currentTimeMillis());
		_emissionCache.put(corrId, packet);
		try {
			sendTextFrame(packetString);
		} catch (SocketException se) {
			// A failed start is not retried here. The reconnect below calls start(), which emits
			// another start, so retrying would recurse on every failing connection.
			if (kind.equals("start")) {
				throw new RuntimeException(se);
			}
			Io.error("SocketException occurred in Websocket Emission (" + se.toString() + ") ... attempting to reconnect");
			// close the old connection and its reader before the new one
			_frameReader.stop();
			onClose(se.toString(), false);
			this.start();
		}
		catch (IOException ioException){
			// Other I/O errors are only logged. The cached packet is resent once ACK_TIMEOUT has
			// passed.
			Io.error("An exception occurred during Websocket Emission (" + ioException.toString() + ")");
		}
	}
}
