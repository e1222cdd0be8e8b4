package com.soldebex.server;

import com.soldebex.pdf.BlackBoxContext;
import com.soldebex.pdf.Convert;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Basic caching system for BlackBoxContext. Manages an internal set of active contexts,
 * with the ability to look them up again as needed.
 */
public class InMemoryDocCache {

    private final static Logger sLogger = Logger.getLogger("MemCache");

    /**
     * Both maps are keyed by the local PDF path and are only changed together under the instance
     * lock.
     */
    private final HashMap<String, BlackBoxContext> m_doc_map;
    private final HashMap<String, Long> m_last_access_map;

    /**
     * Runs a time-based cleanup (needs_memory false), so idle contexts are evicted even when free
     * memory is above the goal.
     */
    class CleanupTask implements Runnable {
        final InMemoryDocCache m_cache;

        CleanupTask(InMemoryDocCache cache) {
            m_cache = cache;
        }

        @Override
        public void run() {
            if (m_cache != null)
                m_cache.cleanupOldContexts(false);
        }
    }

    /**
     * Marker files left in Running at startup belong to operations that never finished. Moving
     * them to Bad makes doOperation refuse those operations from now on. A failed move is reported
     * and the remaining files are still handled.
     */
    public InMemoryDocCache() {
        m_doc_map = new HashMap<>();
        m_last_access_map = new HashMap<>();

        File bad_marker_dir = new File(Util.mapToInternalLocation("Markers/Bad/"));
        File run_marker_dir = new File(Util.mapToInternalLocation("Markers/Running/"));

        // create the marker file directories
        bad_marker_dir.mkdirs();
        run_marker_dir.mkdirs();

        // get all files in active marker dir
        Collection<File> probably_crashes = FileUtils.listFiles(run_marker_dir, TrueFileFilter.INSTANCE, null);
        for (File marker : probably_crashes) {

            sLogger.info("Found crash file " + marker.toString());

            // move each file to bad dir
            try {
                FileUtils.moveFileToDirectory(marker, bad_marker_dir, false);
            } catch (Exception e) {
                Util.reportException(e);
            }
        }

        Runnable task = new CleanupTask(this);
        // The first run is 15 s after construction, and the task repeats every 15 s.
        ServerConfig.addRepeatedTask(task, 15000);
    }

    /**
     * Clean up unused document contexts according to their last access time
     * and overall memory pressure.
     */
    private synchronized void cleanupOldContexts(boolean needs_memory) {
        ArrayList<String> to_remove = new ArrayList<>();

        OperatingSystemMXBean os_bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        long total = os_bean.getTotalPhysicalMemorySize();
        long mem_open = Math.max(os_bean.getFreePhysicalMemorySize() - 400, 0);
        // Free-memory target is the smaller of 512 MiB and 10% of physical memory. For example, 16
        // GiB total gives 512 MiB, and 4 GiB total gives about 410 MiB.
        long goal = Math.min(536870912, (long) (total * 0.10));  //amount of memory to attempt to keep free

        //check if an attempt is necessary
        //if attempting due to memory pressure and we have freespace, avoid the cleanup
        if (needs_memory) {
            // Cleanup triggered by a cache miss is skipped while free memory already meets the
            // goal.
            if (mem_open >= goal)    //memory ok
                return;
        }

        long free_after;
        // some maximum amount of time that we could allow a doc to be inactive.
        long idle_cut_off = 1000 * 60 * 16L;
        long minimum_cut_off = 60000; // 1 minute

        // Taken once, so every pass measures idle time against the same instant.
        long timestamp = (new Date()).getTime();

        // clean up the openrenderers until we get enough freespace, things get too small, or small enough
        do {
            to_remove.clear();

            // look for things not accessed within the idle cut off
            for (Map.Entry<String, Long> entry : m_last_access_map.entrySet()) {
                if ((timestamp - entry.getValue()) > idle_cut_off)
                    to_remove.add(entry.getKey());
            }

            // Removal happens after iterating because removing during entrySet iteration would
            // throw ConcurrentModificationException.
            for (String key : to_remove) {
                m_last_access_map.remove(key);
                m_doc_map.remove(key);
            }
            free_after = Math.max(os_bean.getFreePhysicalMemorySize() - 400, 0);
            idle_cut_off /= 2;
        } while ((total > 0) && (free_after >= 0) && (goal > free_after) && idle_cut_off > minimum_cut_off);
    }

    /**
     * Lookup, cleanup and creation all run under the lock, so two requests for the same path never
     * create two contexts. A cache miss first tries to free memory.
     */
    private synchronized BlackBoxContext getDocContext(DocReference doc) throws Exception {
        long timestamp = (new Date()).getTime();
        String local = doc.localPDFPath();

        BlackBoxContext ctx = m_doc_map.get(local);
        if (ctx == null) {
            cleanupOldContexts(true);
            // Conversion runs only when no local PDF exists yet and the document needs converting.
            // Otherwise the local PDF is opened directly.
            if (!doc.localPDFFile().exists() && doc.needsConvert()) {
                String src = doc.localPath();
                sLogger.fine(src + ", " + local);
                ctx = Convert.createBlackBoxContextConvert(src, local);
            } else {
                sLogger.fine(local);
                ctx = Convert.createBlackBoxContext(local);
            }
            m_doc_map.put(local, ctx);
        }
        // Refreshed on every hit, so idle time counts from the last use, not from creation.
        m_last_access_map.put(local, timestamp);
        return ctx;
    }

    /**
     * Performs an operation on the cached context of the given doc, guarded by a running marker file
     * so that operations which crash the process are known as bad afterwards.
     */
    public String doOperation(DocReference doc, String options, File markerSource) throws Exception {

        // initialize as null so we can prevent file deletion or creation
        File active_marker = null;

        try {
            // Without a marker source no operation runs, and the caller gets null.
            if (markerSource == null) {
                return null;
            }

            String marker_name = Util.CreateMarkerFilename(markerSource);

            // open the file with that name from the bad folder
            File bad_marker_file = new File(Util.mapToInternalLocation("Markers/Bad/" + marker_name));

            // if we find the bad file
            if (bad_marker_file.exists()) {
                // return error message
                return "{\"err\":\"Known bad operation. Cannot be completed.\"}";
            }

            // open the file with that name from the active folder
            active_marker = new File(Util.mapToInternalLocation("Markers/Running/" + marker_name));

            // create any parent directories to house this file
            // and save the marker into the folder
            active_marker.getParentFile().mkdirs();
            // Created before the operation so that, if the process dies mid-operation, the file
            // survives and the next startup moves it to Bad.
            FileUtils.touch(active_marker);

            return getDocContext(doc).doOperation(options);
        }
        finally {

            // Deleted on success and on exception, so only a crash leaves it behind. It stays null
            // on the early returns, so nothing is deleted there.
            if (active_marker != null) {
                // delete the marker
                active_marker.delete();
            }
        }
    }
}
