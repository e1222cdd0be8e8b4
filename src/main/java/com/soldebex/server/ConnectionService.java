/*
 * Keeps a static registry of live client connections keyed by a random id, with two transports.
 * The HTTP long-polling connection buffers outgoing text for a waiting GET, and the websocket
 * connection reassembles fragmented frames. Each connection adds itself to the map when
 * constructed, so initialize must have created the map first; onCloseImpl removes it and tells its
 * MessageHandler once. Incoming messages pass through onMessageImpl, which stamps the activity
 * time. A task run every 30 s heartbeats connections idle over 30 s and closes those idle over 2
 * min.
 */
package com.soldebex.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

public class ConnectionService  {
	
	
	private static int sInitCount = 0;
	private static ConcurrentHashMap<Long, Connection> s_connection_map = null;
	private static final Random s_random_gen = new SecureRandom();

	private static final Logger sLogger = Logger.getLogger("ConnectionService");

	private static void myLog(String msg) {
		sLogger.log(Level.FINE, msg);
	}

	/**
	 * Puts a random int in the low bits and 16 more random bits at bits 32 to 47, redrawing until
	 * the value is not already a key in the map.
	 */
	private static synchronized long getNextID() {
		long id = (Math.abs(s_random_gen.nextInt()) | ((Math.abs(s_random_gen.nextInt()) & 0xffffL) << 32));

		while (s_connection_map.containsKey(id)) {
			id = (Math.abs(s_random_gen.nextInt()) | ((Math.abs(s_random_gen.nextInt()) & 0xffffL) << 32));
		}
		return id;
	}

	/**
	 * Idle time counts from the last received message, since sends and heartbeats never update it.
	 * For example, a silent client idle 45 s gets a heartbeat, and at 130 s it is closed.
	 */
	private static void cleanupOldContexts() {
		// This runs regularly and gets rid of contexts that haven't
		// seen any activity for a while

		ArrayList<Long> to_close = new ArrayList<Long>();

		long timeout_ms= 1000 * 60 * 2; // 2min
		long heartbeat_ms = 1000 * 30; // 30sec

		long curr_time = new Date().getTime();

		for (Map.Entry<Long, Connection> e : s_connection_map.entrySet()) {
			long idleTime = e.getValue().getIdleTime(curr_time);
			if (idleTime > timeout_ms) {
				to_close.add(e.getKey());
				myLog("Cleaning up connection " + e.getKey());

				// close() also removes the entry through onCloseImpl, which a ConcurrentHashMap
				// tolerates during iteration.
				e.getValue().close();
			} else if (idleTime > heartbeat_ms) {
				e.getValue().sendHeartbeat();
			}
		}

		// Now that iterator is closed, remove 'em from list
		for (Long ctx : to_close) {
			s_connection_map.remove(ctx);
		}
	}

	/**
	 * Reference counted: only the first call creates the map and schedules the cleanup task every
	 * 30 s.
	 */
	public static synchronized void initialize() throws Exception {
		
		if(sInitCount > 0) {
			sInitCount++;
			return;
		}

		s_connection_map = new ConcurrentHashMap<Long, Connection>();
		ServerConfig.addRepeatedTask(new CleanupTask(), 30 * 1000);
		sInitCount++;
	}
	
	/**
	 * Returns null for an unknown id, and throws ClassCastException if the id belongs to a
	 * websocket connection.
	 */
	public static HttpConnection GetHttpConnection(long id) {
		return (HttpConnection) s_connection_map.get(id);
	}
	
	public static Connection GetAnyConnection(long id) {
		return s_connection_map.get(id);
	}
	
	/**
	 * Long-polling transport: send appends to a buffer and wakes the poller, and the HTTP handler
	 * drains it via waitForData. Taken together, the response bodies form one JSON array running
	 * from the id header to the end marker.
	 */
	public static class HttpConnection extends Connection {
		
		StringBuilder stringData = new StringBuilder();
		boolean isClosed = false;

		public HttpConnection() {
			sLogger.log(Level.INFO, "Creating Polyfill connection " + Long.toString(getID()) + ", " + s_connection_map.size() + " connections total");
			s_connection_map.put(sessionID, this);
		}
		
		/**
		 * Puts the opening bracket and the id object ahead of anything sent earlier. For example,
		 * sends of a and b before this leave "a,\nb,\n"; trimming gives "a,\nb", and the buffer
		 * becomes "[\n{"id":5},\na,\nb,\n".
		 */
		public void initialize() {
			
			myLog("Polyfill connection initializing");
			
			String old_data = null;
			if(stringData != null && stringData.length() > 2) {
				
				// drop the trailing ",\n" separator
				
				stringData.setLength(stringData.length() - 2);
				old_data = stringData.toString();
				stringData = new StringBuilder();
			}
			
			// Blat out an id to the client
			send(String.format("[\n{\"id\":%d}", sessionID));
			
			if(null != old_data) {
				// if something was sent before we could deliver it, send it now
				send(old_data);
			}
		}
		

		/**
		 * From now on send drops everything, and the end marker closes the JSON array after the
		 * previous message's separator. notifyAll wakes a poller blocked in waitForData so it
		 * returns this final chunk.
		 */
		@Override
		public synchronized void close() {
			onCloseImpl();
			
			// Actually close on the next GET
			isClosed = true;
			stringData.append("{\"end\":true}\n]");
			
			notifyAll();
		}
		
		/**
		 * Blocks only while the buffer is empty, for a single wait; if it wakes with nothing
		 * buffered, it returns null.
		 */
		public synchronized byte[] waitForData() throws Exception {
			
			// Called by http handler to get data to send on connection
			
			if(stringData.length() == 0) {
				wait();
			}			
			return getDataToSend();			
		}
		
		/**
		 * Hands back the whole buffer as UTF-8 and starts a new one, so each chunk is delivered
		 * once; returns null when empty.
		 */
		byte[] getDataToSend() throws Exception {
			if(stringData.length() > 0) {
				
				byte[] rv = stringData.toString().getBytes(StandardCharsets.UTF_8);
				
				myLog("Polyfill connection sent " + rv.length + " bytes of stuff");
				stringData = new StringBuilder();
				return rv;
				
			}
			
			
			return null;
		}
		
		/**
		 * Every message is followed by ",\n", which initialize relies on when trimming. Sending
		 * does not count as activity for the idle timeout.
		 */
		@Override
		public synchronized void send(String str) {
			
			if(isClosed) return;
			
			stringData.append(str);
			stringData.append(",\n");		
			notifyAll();
		}		
	}
	
	/**
	 * Websocket transport: frames arrive through a partial-message handler, and only complete text
	 * messages reach onMessageImpl.
	 */
	public static class WebsocketConnection extends Connection {
		
		// Everything websocket-specific goes here
		
		final Session wsSession;
		/**
		 * Holds the fragments of one message until its final fragment arrives.
		 */
		StringBuilder mPartialBuffer = new StringBuilder(8192);
	
		public WebsocketConnection(Session session) {
			wsSession = session;

			s_connection_map.put(sessionID, this);
			sLogger.log(Level.INFO, "Creating WS connection " + Long.toString(getID()) + ", " + s_connection_map.size() + " connections total");
			
			session.addMessageHandler(new javax.websocket.MessageHandler.Partial<String>() {
				@Override
				public void onMessage(String partial, boolean done) {
					try {
						String msg = onPartialMessageImpl(partial, done);
						
						if (msg != null) { // Only dispatch on complete message
							onMessageImpl(msg);
						}

					} catch (Exception e) {
						sLogger.log(Level.WARNING, "Problem recieving partial WS msg", e);
					}
				}
			});
		}		

		/**
		 * Returns the complete message, or null while more fragments are due; a single-frame
		 * message with nothing buffered skips the buffer. For example, ("ab", false) then ("cd",
		 * true) yields null, then "abcd".
		 */
		private String onPartialMessageImpl(String msg, boolean done) {
			if (done && mPartialBuffer.length() == 0)
				return msg;

			String rv = null;
			mPartialBuffer.append(msg);
			if (done) {
				rv = mPartialBuffer.toString();
				mPartialBuffer.setLength(0);
			}
			return rv;
		}
		

		/**
		 * The session is closed first, with any failure reported, and onCloseImpl runs either way.
		 */
		@Override
		public void close() {
			myLog("Closing ws connection");
			try {
				wsSession.close();
			} catch (Exception e) {
				Util.reportException(e);
			}
			onCloseImpl();
		}

		/**
		 * A closed session turns a send into a close of this connection, and the message is
		 * dropped. The method is synchronized, so only one send at a time runs on the remote.
		 */
		@Override
		public synchronized void send(String msg) {
			if(!wsSession.isOpen()) {
				myLog("Ws connection has been closed");
				onCloseImpl();
				return;
			}
			try {

				wsSession.getBasicRemote().sendText(msg);
			} catch (Exception e) {
				System.err.println("Exception in WS send: " + e.getMessage());
			}
		}
		
		
	}
	


	/**
	 * Base of both transports: assigns the id and start time, holds the handler, and provides the
	 * dispatch and close paths they share.
	 */
	public static abstract class Connection {
		
		final long sessionID;
		MessageHandler messageHandler = null;
		
		private long lastActivity;
	
		/**
		 * Calls getNextID, so the static map must already exist; subclass constructors then add
		 * the connection under this id.
		 */
		public Connection() {
			sessionID = getNextID();
			lastActivity = new Date().getTime();
		}

		public void initialize() {
			
		}
		
		public final long getID() {
			return sessionID;
		}

		void markActivityTime() {
			lastActivity = new Date().getTime();
		}

		synchronized long getIdleTime(long curr_time) {
			
			return curr_time - lastActivity;
		}
		
		public void setHandler(MessageHandler handler) {		
			messageHandler = handler;
		}
		
		public abstract void send(String str);


		/**
		 * Refreshing lastActivity before dispatch is what keeps a chatty connection from being
		 * closed by the idle cleanup.
		 */
		public final synchronized void onMessageImpl(String msg) {
			
			myLog("Internal message dispatcher");
			markActivityTime();		
				
			if(messageHandler != null) {
				messageHandler.onMessage(msg);
			} else {
				myLog("Null message handler");
			}			
		}

		/**
		 * Clearing the handler after onClose means repeated closes, such as close followed by a
		 * send on a dead socket, notify the handler only once.
		 */
		final synchronized void onCloseImpl() {
			s_connection_map.remove(sessionID);		
			
			sLogger.info("Closing Connection, " + s_connection_map.size() + " outstanding");
			if(messageHandler != null) {
				messageHandler.onClose(sessionID);
				messageHandler = null;
			}		
		}

		protected abstract void close();
		
		/**
		 * Goes through the transport's send, so on HTTP the heartbeat is buffered like any other
		 * message.
		 */
		void sendHeartbeat() {
			send("{\"hb\":true,\"id\":" + sessionID + "}");
		}

	
	}
	
	/**
	 * Receives complete incoming messages and a single close notice carrying the connection id.
	 */
	public interface MessageHandler {
		void onMessage(String msg);
		void onClose(long sessionId);
	}

	

	static class CleanupTask implements Runnable {
		public void run() {
			cleanupOldContexts();
		}
	}

}
