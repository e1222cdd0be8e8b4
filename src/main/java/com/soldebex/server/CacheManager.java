/*
 * Keeps a disk cache under the static storage root from filling the disk. A reference-counted
 * initialize runs a cleanup pass at once and registers it to repeat every ten minutes. Each pass
 * that finds usable space under 1 GiB queues one Cleaner on the low-priority queue, which deletes
 * old, large files until the shortfall is freed. The static s_current_cleaner is shared by
 * runCleanup and Cleaner.run: runCleanup skips scheduling while it is set, and it is cleared when
 * that sweep ends. touchIfExists refreshes a file's modification time, which keeps it out of the
 * sweep's age window.
 */
package com.soldebex.server;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class CacheManager {

	private static Cleaner s_current_cleaner = null;

	private static int sInitCount = 0;
	private static final Logger sLogger = Logger.getLogger("CacheManager");

	/**
	 * Reference counted: only the first call does any work, and later calls just bump the count
	 * that terminate decrements.
	 */
	public static synchronized void initialize() {

		if (sInitCount > 0) {
			sInitCount++;
			return;
		}

		long min_ms = 60 * 10 * 1000; // ten minutes

		// run once right away, then repeat periodically
		ScheduledCleanupTask runner = new ScheduledCleanupTask();
		// The first pass runs synchronously on the calling thread, before the periodic task is
		// registered.
		runner.run();
		ServerConfig.addRepeatedTask(runner, min_ms);
		
		sInitCount++;
	}

	public static synchronized void terminate() {
		sInitCount--;
		if (sInitCount == 0) {
			sLogger.info("terminating CacheManager");
		}
	}

	/**
	 * Existence of the file is the only test; there is no index or expiry check here.
	 */
	public static boolean isCached(File file) {
		return file.exists();
	}

	/**
	 * Returns true only when the file exists and its timestamp was updated; a failed touch is
	 * reported and yields false. A fresh timestamp makes Cleaner.accept reject the file for the
	 * current age window.
	 */
	public static boolean touchIfExists(File file) {
		if (file.exists()) {
			try {
				FileUtils.touch(file);

				return true;
			} catch (Exception e) {
				Util.reportException(e);
				return false;
			}
		}

		return false;
	}

	private static void runCleanup() {
		// Called periodically to maybe delete old files

		if (s_current_cleaner != null) return;

		long age_to_remove = 1000 * 60 * 60 * 24 * 8; // 8 days
		long too_small_cutoff = 100 * 1024;

		File storage_root = new File(Util.mapToStaticLocation(""));
		long usable_space = storage_root.getUsableSpace();
		long min_usable_space = 1024L * 1024L * 1024L;
		// Bytes needed to get back to 1 GiB free. For example, 700 MiB usable gives a target of
		// 324 MiB, while 1 GiB or more makes this zero or negative, so nothing is scheduled.
		long maybeRemove = min_usable_space - usable_space;

		sLogger.info(
				String.format("Maybe running cleanup, usable space %d, space to free = %d", usable_space, maybeRemove));

		if (maybeRemove > 0) {

			s_current_cleaner = new Cleaner(storage_root, age_to_remove, too_small_cutoff, maybeRemove);

			ServerConfig.addToLowPriorityQueue(s_current_cleaner);
		}
	}

	/**
	 * Deletes matching files under the root until more than m_remove_target bytes are freed; it is
	 * its own file filter, so the iterator returns only old, large files.
	 */
	static class Cleaner implements IOFileFilter, Runnable {
		long m_age_to_remove;
		long m_bytes_swept = 0;
		/**
		 * Fixed at construction, so every age window is measured back from when the sweep was
		 * created, not from each rescan.
		 */
		long m_initial_time;
		static final long m_protected_time = 1000 * 60 * 60 * 3; // 3 hrs

		final long m_remove_target;
		final long m_too_small_cutoff;
		final String m_root_dir;

		Iterator<File> m_iterator;

		// limit the number of files in the directory structure that we're going to look at
		final int m_iteration_limit = 420 * 1000 * 1000;
		int m_iteration_count = 0;

		Cleaner(File root_dir, long age_to_remove, long too_small_cutoff, long remove_target) {
			m_initial_time = new Date().getTime();

			m_age_to_remove = age_to_remove;
			m_remove_target = remove_target;
			m_too_small_cutoff = too_small_cutoff;
			m_iterator = FileUtils.iterateFiles(root_dir, this, TrueFileFilter.INSTANCE);
			m_root_dir = root_dir.toString();
		}

		/**
		 * Each time the candidates run out, the age window is halved and the tree rescanned: from
		 * 8 days it goes 4 d, 2 d, 1 d, 12 h, 6 h, 3 h. The next halving, to 1.5 h, falls under
		 * the 3-hour protection and ends the sweep.
		 */
		public void run() {
			m_iteration_count = 0;
			try {
				while (!hasSweptEnoughBytes()) {
					if (!m_iterator.hasNext()) {
						// nothing left at this age, retry with half the age
						m_age_to_remove /= 2;
						
						if(m_protected_time > m_age_to_remove) {
							sLogger.warning("Cache cleaner is trying to delete things that are too new, stopping cache clean");
							return;
						}
						
						m_iterator = FileUtils.iterateFiles(new File(m_root_dir), this, TrueFileFilter.INSTANCE);
					}

					while (!hasSweptEnoughBytes() 
							&& m_iterator.hasNext() 
							&& m_iteration_limit > m_iteration_count) {

						File f = m_iterator.next();
						long length = f.length();
						
						++m_iteration_count;

						// Bytes count as swept only when the delete succeeds; the length is read
						// first because File.length() gives 0 once the file is gone.
						if (f.delete()) {
							m_bytes_swept += length;
						}
					}
				}
			} finally {
				// Clearing the shared slot lets the next runCleanup queue a new sweep; the
				// identity check keeps this from clearing a different cleaner.
				if(this == s_current_cleaner) {
					s_current_cleaner = null;
				}
			}
		}

		boolean hasSweptEnoughBytes() {
			// Strictly greater, so freeing exactly the target is not yet enough.
			return m_bytes_swept > m_remove_target;
		}

		/**
		 * Keeps files last modified at or before the window start and at least 100 KiB in size
		 * (too_small_cutoff from runCleanup); newer or smaller files are skipped, not deleted.
		 */
		@Override
		public boolean accept(File file) {
			// called as callback by iterator

			if (file.lastModified() > m_initial_time - m_age_to_remove) {
				return false;
			}

			return file.length() >= m_too_small_cutoff;
		}

		@Override
		public boolean accept(File dir, String name) {
			return true;
		}
	}

	/**
	 * Runnable adapter so runCleanup can be handed to the repeated-task scheduler.
	 */
	static class ScheduledCleanupTask implements Runnable {
		public void run() {
			runCleanup();
		}
	}
}
