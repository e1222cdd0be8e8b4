package com.soldebex.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * HTTP long-poll stand-in for the WebSocket entry: GET opens a connection or waits for what was sent
 * on connection ?id=N, POST ?id=N hands a request to it.
 */
public class BlackBoxPollServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ConnectionService.HttpConnection connection;
		if (req.getParameter("id") == null) {
			connection = new ConnectionService.HttpConnection();
			new BlackBoxMessenger(connection).initialize();
		} else {
			connection = getConnection(req, resp);
			if (connection == null)
				return;
		}

		byte[] data;
		try {
			data = connection.waitForData();
		} catch (Exception e) {
			throw new ServletException(e);
		}
		resp.setContentType("application/json");
		if (data != null)
			resp.getOutputStream().write(data);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// read the body before the id, so that a form content type does not consume it as parameters
		String msg = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
		ConnectionService.HttpConnection connection = getConnection(req, resp);
		if (connection != null) {
			connection.onMessageImpl(msg);
			resp.setContentType("application/json");
		}
	}

	private static ConnectionService.HttpConnection getConnection(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		ConnectionService.HttpConnection connection = ConnectionService.GetHttpConnection(Long.parseLong(req.getParameter("id")));
		if (connection == null)
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown connection id");
		return connection;
	}
}
