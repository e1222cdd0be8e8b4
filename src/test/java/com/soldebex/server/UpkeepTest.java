/*
 * Exercises server upkeep: queue-time measurement and the forced health flag, refusal of an
 * operation whose running marker survived a crash, the disk cache cleaner, and reuse and idle
 * expiry of per-document engine contexts. start() from TestServer runs once before any test, so
 * all tests share one running server and the same internal and static folders on disk. The helpers
 * uploaded, file and field build fixtures: a PDF in the static Uploaded folder, back-dated files
 * of a given size, and private fields read by reflection.
 */
package com.soldebex.server;

import static com.soldebex.server.TestServer.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 18 to 21: health, crash markers, cache cleanup and engine contexts. */
public class UpkeepTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void healthReportsQueueTimesAndForcedStatus() throws Exception {
		ServerConfig.setDebugConfig(Map.of("q_sleep", new String[] {"100"}, "stress_mode", new String[] {"false"}));
		try {
			// Polls at most 100 times, 100 ms apart (about 10 s), and stops as soon as the first
			// queue time reaches 50 ms under the 100 ms q_sleep.
			for (int i = 0; i < 100 && BlackBoxServerJobs.getPerfInfo().queueTime[0] < 50; ++i)
				Thread.sleep(100);
			assertTrue(BlackBoxServerJobs.getPerfInfo().queueTime[0] >= 50);
		} finally {
			// Restores q_sleep in finally so that a failed wait does not leave later tests with
			// slow queues.
			ServerConfig.setDebugConfig(Map.of("q_sleep", new String[] {"0"}));
		}
		assertFalse(ServerConfig.inStressMode());

		// While forced to false, a new client's config message and the health reply to a pages
		// request are both expected to report unhealthy.
		BlackBoxServerJobs.forceHealthCheck(false);
		try {
			Client client = new Client();
			assertTrue(client.next("config").getAsJsonObject("data").get("unhealthy").getAsBoolean());
			client.send("{\"t\":\"pages\",\"uri\":\"x.pdf\"}");
			assertTrue(client.next("health").getAsJsonObject("data").get("unhealthy").getAsBoolean());
		} finally {
			// null lifts the forcing; it sits in finally so the flag cannot leak into other tests.
			BlackBoxServerJobs.forceHealthCheck(null);
		}
		assertFalse(new Client().next("config").getAsJsonObject("data").get("unhealthy").getAsBoolean());
	}

	@Test
	public void healthTurnsOnSustainedSlowProbesNotOnOne() throws Exception {
		BlackBoxMonitor monitor = new BlackBoxMonitor();
		ServerJob.Result slow = new ServerJob.Result();
		slow.queueTime = 1000L;
		slow.runTime = 0L;
		// A single 1000 ms probe must not yet mark the monitor unhealthy; 101 of them in a row
		// must.
		monitor.onResult("probe", slow);
		assertTrue(monitor.isHealthy());
		for (int i = 0; i < 100; ++i)
			monitor.onResult("probe", slow);
		assertFalse(monitor.isHealthy());
		monitor.terminate();
	}

	static DocReference uploaded(String name) throws Exception {
		File file = new File(Util.mapToStaticLocation("Uploaded/" + name + "0123456789abcdefghijkl.pdf"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), pdf(name, new float[] {100, 100}));
		return new DocReference("cid://" + file.getName(), null, null);
	}

	@Test
	public void operationThatKilledTheProcessIsRefusedAfterRestart() throws Exception {
		DocReference doc = uploaded("crash");
		File crashed = new File("crashed-op");
		File running = new File(Util.mapToInternalLocation("Markers/Running/" + Util.CreateMarkerFilename(crashed)));
		running.getParentFile().mkdirs();
		// The crashed file itself is never created; only its marker name is used.
		running.createNewFile();   // left behind by a process that died during the operation

		// A fresh cache plays the restarted process, which must find the marker, refuse the
		// operation and delete the marker.
		InMemoryDocCache restarted = new InMemoryDocCache();
		assertEquals("{\"err\":\"Known bad operation. Cannot be completed.\"}",
				restarted.doOperation(doc, "{\"op\":\"pages\"}", crashed));
		assertFalse(running.exists());

		File other = new File("other-op");
		// An operation with no leftover marker runs normally, and its own running marker is gone
		// once it returns.
		assertTrue(restarted.doOperation(doc, "{\"op\":\"pages\"}", other).contains("\"pages\""));
		assertFalse(new File(Util.mapToInternalLocation("Markers/Running/" + Util.CreateMarkerFilename(other))).exists());
	}

	static File file(File dir, String name, int kb, long ageDays) throws Exception {
		File f = new File(dir, name);
		FileUtils.writeByteArrayToFile(f, new byte[kb * 1024]);
		// ageDays is a long, so the product is computed in long; 9 days gives 777,600,000 ms.
		f.setLastModified(System.currentTimeMillis() - ageDays * 24 * 3600 * 1000);
		return f;
	}

	@Test
	public void cleanerRemovesOldLargeFilesUntilEnoughIsFreed() throws Exception {
		File root = new File(Util.mapToInternalLocation("cleaner"));
		File oldest = file(root, "a/oldest", 200, 9);
		File older = file(root, "b/older", 200, 5);
		File recent = file(root, "recent", 200, 0);
		File small = file(root, "small", 1, 9);
		// The maximum age is 8 days in ms (691,200,000); the two 200 KiB files aged 9 and 5 days
		// are expected gone, while the new file and the 1 KiB file stay.
		new CacheManager.Cleaner(root, 8L * 24 * 3600 * 1000, 100 * 1024, 300 * 1024).run();
		assertFalse(oldest.exists());
		assertFalse(older.exists());
		assertTrue(recent.exists());
		assertTrue(small.exists());
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object obj, String name) throws Exception {
		// getDeclaredField looks only at obj's own class, not its superclasses; the cast to T is
		// unchecked.
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(obj);
	}

	@Test
	public void contextIsReusedAndDroppedWhenIdle() throws Exception {
		DocReference doc = uploaded("context");
		InMemoryDocCache cache = new InMemoryDocCache();
		File marker = new File("context-op");
		cache.doOperation(doc, "{\"op\":\"pages\"}", marker);
		Map<String, Object> contexts = field(cache, "m_doc_map");
		Object context = contexts.get(doc.localPDFPath());
		assertNotNull(context);
		cache.doOperation(doc, "{\"op\":\"pages\"}", marker);
		// The second operation must reuse the same context object, not open a new one.
		assertSame(context, contexts.get(doc.localPDFPath()));

		Map<String, Long> lastAccess = field(cache, "m_last_access_map");
		// Back-dates the last access by 17 minutes (1,020,000 ms); running the inner CleanupTask
		// directly must then drop the context.
		lastAccess.put(doc.localPDFPath(), System.currentTimeMillis() - 17 * 60 * 1000);
		cache.new CleanupTask(cache).run();
		assertFalse(contexts.containsKey(doc.localPDFPath()));
	}
}
