/*
 * Holds process-wide settings and worker pools as static state. initialize() reads environment
 * variables with built-in fallbacks, prepares the data directories and creates four fixed-size
 * thread pools; it is reference counted, so only the first call does the work, and terminate()
 * shuts all pools and the scheduler down when the count falls back to zero. Getters return what
 * initialize stored, so most give null before it has run. Jobs reach workers through the addTo
 * methods, while repeated and one-shot timed tasks share one scheduler thread.
 */
package com.soldebex.server;

import com.soldebex.pdf.BlackBoxContext;
import com.soldebex.pdf.Convert;

import java.io.File;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Server configuration manager for singleton initialization. Also handles job queue
 * configurations.
 */
public class ServerConfig {

    // reference count of initialize() calls
    private static int sInitCount = 0;

    /**
     * After initialization this path and internalDataPath always end with "/" and use forward
     * slashes.
     */
    private static String staticDataPath = null;
    private static String internalDataPath = null; //might be local, but generally internal only for diff servers
    private static String defaultBaseAddressForFetch = null;
    private static final String dbFilename = "soldebex.db";

    private static String pdfnetkey = null;
    private static String libreofficeBinary = null;
    private static String dbType = null;
    private static String sCookieName = null;

    private static final boolean isLibreofficeEnabled = true;
    /**
     * Both stay true unless the backend-switch debug variable is set during initialize.
     */
    private static boolean sCanProvideXOD = true;
    private static boolean sCanProvidePDF = true;

    private static boolean shouldDownGradeHTTPSFetches = false;

    private static boolean sDebugMode = false;
    private static boolean sSynchronousCentralCache = true;

    // there are four job queues:
    // the high priority / standard priority queue
    // serves non-thumbnail document requests.
    private static ExecutorService m_high_priority_executor = null;

    // The fetch queue serves as a baseline to limit the number of concurrent document fetches
    // this is then further limited by the high priority and conversion queues (nested processes)
    private static ExecutorService m_fetch_executor = null;

    // The low priority queue is a dedicated set of workers for long-running processes
    private static ExecutorService m_low_priority_executor = null;

    // finally, the conversion queue handles limits for the number of concurrent conversion
    // processes available.
    private static ExecutorService m_conversion_executor = null;

    /**
     * The server ID is a random 64-bit value in hexadecimal, new on every process start, and can
     * carry a leading minus sign, for example "-3f2a9c".
     */
    private static final SecureRandom sSecureRandGen = new SecureRandom();
    private static final String sServerID = Long.toString(sSecureRandGen.nextLong(), 16);
    /**
     * Created at class load rather than in initialize, so tasks can be scheduled before
     * initialize; with a single thread, all timed tasks run one at a time and a slow one delays
     * the rest.
     */
    private static final ScheduledExecutorService m_scheduler = Executors.newSingleThreadScheduledExecutor();
    private final static Logger sLogger = Logger.getLogger("ServerConfig");
    /**
     * Both debug values keep these defaults unless setDebugConfig changes them.
     */
    private static int queue_probe_sleep_time = 0;
    private static boolean stress_mode = false;

    /**
     * Only the first value of each key is read and unknown keys are ignored; a non-numeric q_sleep
     * throws out of the loop, keeping any keys already applied, and stress mode turns on only for
     * exactly "true".
     */
    public static void setDebugConfig(Map<String, String[]> config) {
        for (Map.Entry<String, String[]> kv : config.entrySet()) {
            switch (kv.getKey()) {

                case "q_sleep":
                    queue_probe_sleep_time = Integer.parseInt(kv.getValue()[0]);
                    sLogger.fine("Set psleep to: " + queue_probe_sleep_time);
                    break;

                case "stress_mode":
                    stress_mode = kv.getValue()[0].equals("true");
                    sLogger.fine("Set stress mode to: " + stress_mode);
                    break;

                default:
                    break;
            }
        }
    }

    public static boolean inDebugMode() {
        return sDebugMode;
    }

    public static synchronized void initialize() throws Exception {
        // Later calls only bump the count, so settings and pools are built once while at least one
        // caller holds a reference.
        if (sInitCount > 0) {
            sInitCount++;
            return;
        }

        // initialize the thread pool for job queue
        int cores = Util.getNumberOfCPUCores();
        // Pool size is one and a half times the core count, at least 2: 4 cores give 6 threads, 3
        // cores give 4, and 1 core gives max(1, 2) = 2.
        int main_q_thr_ct = Math.max(3 * cores / 2, 2);
        m_high_priority_executor = Executors.newFixedThreadPool(main_q_thr_ct);

        //This thread pool serves conversion requests which are then nested in the previous primary queue
        //This allows us to limit the number of queue workers available for coversion
        //resulting in less pressure on the memory system.
        m_conversion_executor = Executors.newFixedThreadPool(main_q_thr_ct);

        // The low-priority pool gets the same size as the other two, while fetches are capped at 8
        // threads whatever the core count.
        m_low_priority_executor = Executors.newFixedThreadPool(main_q_thr_ct);

        //limits the number of concurrent fetches
        m_fetch_executor = Executors.newFixedThreadPool(8);

        // The path steps throw if a directory cannot be made, which leaves sInitCount at 0, so the
        // next initialize call runs the whole setup again.
        initStaticDataPath();
        initInternalDataPath();
        initPDFNetKey();
        initLibreOffice();
        initDatabase();
        initDefaultFetchBase();
        initSCookie();

        // Presence alone enables the downgrade, so even a value of "0" turns it on.
        if (System.getenv("TRN_FETCH_DOWNGRADE_HTTPS") != null)
            shouldDownGradeHTTPSFetches = true;
        else
            shouldDownGradeHTTPSFetches = false;

        // Unlike the other flags, this one is skipped when its value is exactly "0".
        if (System.getenv("TRN_DEBUG_DISABLE_CLIENT_BACKEND_SWITCH") != null && !System.getenv("TRN_DEBUG_DISABLE_CLIENT_BACKEND_SWITCH").equals("0")) {
            sLogger.fine("disabling Xod and PDFNetJS");
            sCanProvideXOD = false;
            sCanProvidePDF = false;
        }

        if (System.getenv("TRN_DEBUG_MODE_ENABLE") != null) {
            sDebugMode = true;
        }

        String ca_files = System.getenv("TRN_JAVA_TRUST_STORE");
        // A trust store path that does not exist is ignored without a message, leaving the JVM
        // default in place.
        if (ca_files != null) {
            File trust_file = new File(ca_files);

            if (trust_file.exists())
                System.setProperty("javax.net.ssl.trustStore", ca_files);
        }

        sLogger.info("initialized ServerConfig with " + cores + " cpu cores");
        // Counted only after every step succeeded.
        sInitCount++;
    }

    /**
     * Each call drops the count by one; only the call that brings it to exactly zero stops the
     * pools, and shutdownNow interrupts running jobs and discards queued ones.
     */
    public static synchronized void terminate()  {
        sInitCount--;

        if (sInitCount == 0) {
            m_scheduler.shutdownNow();
            m_fetch_executor.shutdownNow();
            m_conversion_executor.shutdownNow();
            m_high_priority_executor.shutdownNow();
            m_low_priority_executor.shutdownNow();
        }
    }

    /**
     * Succeeds for an existing directory or one that mkdirs can create, and throws when creation
     * fails or the path is an ordinary file.
     */
    private static void initPath(String path) throws Exception {
        File path_obj = new File(path);
        if (!path_obj.exists()) {
            if (!path_obj.mkdirs()) {
                throw new Exception("Path init error: unable to create " + path);
            }
        } else if (!path_obj.isDirectory()) {
            throw new Exception("Path init error: path " + path + " exists and is not a directory");
        }
    }

    private static void initStaticDataPath() throws Exception {

        // A value kept from an earlier initialization is reused, so the environment is read only
        // on the first successful setup.
        if (staticDataPath == null) {
            staticDataPath = System.getenv("TRN_DATA_STORAGE_DIR");
            //if no env path specified, set the path to be within tomcat static_data
        }

        if (staticDataPath == null) {
            // Fixed Windows default used when the variable is unset.
            staticDataPath = "C:/Program Files/Apache Software Foundation/Tomcat 9.0/static_data/";
        }

        // The slash is added before backslashes are converted, so a value ending in a backslash
        // ends up with two forward slashes.
        if (!staticDataPath.endsWith("/")) {
            staticDataPath = staticDataPath + "/";
        }

        //place in a format that is probably compatible with java
        staticDataPath = staticDataPath.replace("\\", "/");

        initPath(staticDataPath);

    }

    private static void initInternalDataPath() throws Exception {

        if (internalDataPath == null) {
            //check to see if the internal data path has been specified
            internalDataPath = System.getenv("TRN_INTERNAL_DATA_DIR");
        }

        if (internalDataPath == null) {
            //use forward slashes so it will be commonly mapped across platforms
            internalDataPath = "C:/Program Files/Apache Software Foundation/Tomcat 9.0/internal_data/";
        }

        //place in a format that is probably compatible with java
        internalDataPath = internalDataPath.replace("\\", "/");

        if (!internalDataPath.endsWith("/")) {
            internalDataPath += "/";
        }

        initPath(internalDataPath);
    }

    /**
     * With the variable unset the key stays null; there is no default.
     */
    private static void initPDFNetKey() {
        if (pdfnetkey == null)
            pdfnetkey = System.getenv("TRN_PDFNET_KEY");
    }

    private static void initLibreOffice() {

        if (libreofficeBinary == null) {
            libreofficeBinary = System.getenv("TRN_LIBREOFFICE_BINARY");
            // A value containing a space and not already quoted is wrapped in double quotes, so a
            // b/run becomes "a b/run".
            if ((libreofficeBinary != null) && libreofficeBinary.contains(" ") && (!libreofficeBinary.startsWith("\"")))
                libreofficeBinary = '"' + libreofficeBinary + '"';
        }

        // Default is the bare command name, so after initialize the binary is never null.
        if (libreofficeBinary == null)
            libreofficeBinary = "libreoffice";
    }

    private static void initSCookie() {
        if (sCookieName == null)
            sCookieName = System.getenv("TRN_BALANCER_COOKIE_NAME");
        // Default cookie name when the variable is unset.
        if (sCookieName == null)
            sCookieName = "AWSALB";
    }

    private static void initDatabase() {
        if (dbType == null) {
            dbType = System.getenv("TRN_DB_TYPE");
        }

        if (dbType == null) {
            // Defaults to SQLITE; getDatabasePath recognizes only SQLITE and POSTGRES.
            dbType = "SQLITE";
        }
    }

    private static void initDefaultFetchBase() {
        // Has no default, so when the variable is unset getDefaultBaseAddress throws; a set value
        // always gets a trailing slash.
        if (defaultBaseAddressForFetch == null) {
            defaultBaseAddressForFetch = System.getenv("TRN_FETCH_DEFAULT_BASE_ADDR");
            if (defaultBaseAddressForFetch != null) {
                if (!defaultBaseAddressForFetch.endsWith("/"))
                    defaultBaseAddressForFetch += "/";
            }
        }
    }

    /**
     * Matching is exact and case-sensitive, so "XLS" returns false and a null extension throws.
     */
    public static boolean shouldUseLibreOfficeForExt(String extension) {

        return (extension.equals("xls") ||
                extension.equals("csv") ||
                extension.equals("rtf") ||
                extension.equals("ppt") ||
                extension.equals("ods") ||
                extension.equals("odp") ||
                extension.equals("odg") ||
                extension.equals("odt") ||
                extension.equals("odf"));
    }

    public static boolean shouldUseChromeHtmlToPDF(String extension) {
        return (extension.equals("html") || extension.equals("url"));
    }

    public static String getServerID() {
        return sServerID;
    }

    public static boolean isLibreOfficeEnabled() {
        // Because initialize always sets a binary name, this returns true after initialize and
        // false only before it.
        if (libreofficeBinary != null)
            return true;
        return false;
    }

    public static boolean shouldDowngradeFetchRequests() {
        return shouldDownGradeHTTPSFetches;
    }

    public static boolean canProvideXOD() {
        return sCanProvideXOD;
    }

    public static boolean canProvidePDF() {
        return sCanProvidePDF;
    }

    public static int getQueueDelay() {
        return queue_probe_sleep_time;
    }

    public static boolean inStressMode() {
        return stress_mode;
    }

    public static String getStaticDataPath() {
        return staticDataPath;
    }

    public static String getInternalDataPath() {
        return internalDataPath;
    }

    public static String getDatabaseType() {
        return dbType;
    }

    public static String getSCookieName() {
        return sCookieName;
    }

    /**
     * SQLITE gives the internal path plus the file name, e.g. "/srv/internal/soldebex.db";
     * POSTGRES gives the TRN_DB_LINK value; any other type gives "". initialize must have run,
     * since dbType is null before it.
     */
    public static String getDatabasePath() {
        String ret = "";

        if (dbType.equals("SQLITE")) {
            ret = getInternalDataPath() + dbFilename;
        }

        if (dbType.equals("POSTGRES")) {
            ret = System.getenv("TRN_DB_LINK");
        }

        return ret;
    }

    public static String getPDFNetKey() {
        return pdfnetkey;
    }

    public static String getVersion() {
        return "0.4.65529";
    }

    public static String getResourcePath() {
        return getInternalDataPath();
    }

    /**
     * Each call builds a fresh context and runs the permission operation first; if it throws, the
     * exception reaches the caller and no binary name is returned.
     */
    public static String getLibreOfficeBinary() throws Exception {
        // perform the office permission operation before handing out the binary
        BlackBoxContext ctx = Convert.createBlackBoxContext("");
        String office_opt = "{\"op\":\"l\", \"args\":{\"perm\":\"office\"}}";
        ctx.doOperation(office_opt);

        return libreofficeBinary;
    }

    /**
     * Relative document URLs depend on this value; callers get an exception instead of null when
     * none is configured.
     */
    public static String getDefaultBaseAddress() throws Exception {
        if (defaultBaseAddressForFetch == null)
            throw new Exception("No default base address configured: cannot handle relative document URL");
        return defaultBaseAddressForFetch;
    }

    /**
     * The returned pool is null until initialize has run.
     */
    public static ExecutorService getJobQueue() {
        return m_high_priority_executor;
    }

    /**
     * Each addTo method needs initialize first, since the pools are null until then, and
     * submissions after the final terminate are rejected by the stopped pool.
     */
    public static void addToQueue(Runnable job) {
        m_high_priority_executor.execute(job);
    }

    public static void addToConversionQueue(Runnable job) {
        m_conversion_executor.execute(job);
    }

    public static void addToFetchQueue(Runnable job) {
        m_fetch_executor.execute(job);
    }

    public static void addToLowPriorityQueue(Runnable job) {
        m_low_priority_executor.execute(job);
    }

    public static void addRepeatedTask(Runnable job, long delay) {
        // Fixed rate: with delay 15000 the task runs at 15 s, 30 s, 45 s and so on; if one run
        // throws, later runs of that task are suppressed.
        m_scheduler.scheduleAtFixedRate(job, delay, delay, TimeUnit.MILLISECONDS);
    }

    public static void addTimedTask(Runnable job, long delay) {
        // Runs the job once after the delay, on the same single scheduler thread as the repeated
        // tasks.
        m_scheduler.schedule(job, delay, TimeUnit.MILLISECONDS);
    }
}
