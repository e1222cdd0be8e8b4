package com.soldebex.server;

import java.util.Collections;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;

/**
 * Starts the server in an embedded Tomcat 9: the WebSocket entry, its HTTP polyfill and the static data files.
 */
public class Main {

	private static final Logger sLogger = Logger.getLogger("Main");

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090).getServer().await();
	}

	/**
	 * Initializes the server's parts in order and serves them on the given port (0: any free port).
	 * The parts are terminated in reverse order at JVM shutdown.
	 */
	public static Tomcat start(int port) throws Exception {
		// the JDK drops an Origin header set on a fetch unless restricted headers are allowed
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		SharedPDFNet.initialize();
		ConnectionService.initialize();
		CacheManager.initialize();
		BlackBoxMonitor.initialize();
		BlackBoxServerJobs.initialize();

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Util.mapToInternalLocation("tomcat"));
		tomcat.setPort(port);
		tomcat.getConnector();

		Context root = tomcat.addContext("", null);
		root.addServletContainerInitializer(new WsSci(), Collections.singleton(BlackBoxEndpoint.class));
		// the WebSocket filter runs only on a path that a servlet is mapped to: a plain request there gets 405
		Tomcat.addServlet(root, "ws", new HttpServlet() {});
		root.addServletMappingDecoded("/blackbox/ws", "ws");
		Tomcat.addServlet(root, "poll", new BlackBoxPollServlet());
		root.addServletMappingDecoded("/blackbox/poll", "poll");

		// data/... URLs of the answers, with the .gz siblings going to clients that accept gzip
		Context data = tomcat.addContext("/data", ServerConfig.getStaticDataPath());
		Wrapper files = Tomcat.addServlet(data, "data", new DefaultServlet());
		files.addInitParameter("gzip", "true");
		data.addServletMappingDecoded("/", "data");
		Tomcat.addDefaultMimeTypeMappings(data);

		tomcat.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
			} catch (Exception e) {
				Util.reportException(e);
			}
			BlackBoxServerJobs.terminate();
			CacheManager.terminate();
			SharedPDFNet.terminate();
		}));
		sLogger.info("Serving on port " + tomcat.getConnector().getLocalPort());
		return tomcat;
	}
}
