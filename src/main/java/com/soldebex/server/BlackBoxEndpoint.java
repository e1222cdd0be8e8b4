package com.soldebex.server;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * WebSocket entry: each session gets a connection with a BlackBoxMessenger on it.
 */
@ServerEndpoint("/blackbox/ws")
public class BlackBoxEndpoint {

	private ConnectionService.WebsocketConnection mConnection = null;

	@OnOpen
	public void onOpen(Session session) {
		mConnection = new ConnectionService.WebsocketConnection(session);
		new BlackBoxMessenger(mConnection).initialize();
	}

	@OnClose
	public void onClose(Session session) {
		mConnection.onCloseImpl();
	}
}
