/*
 * Builds and queues the server's document jobs and holds the state they share. Each
 * get...Subscribe method creates one ServerJob subclass, logs it and hands it to
 * ServerJob.s_active_jobs with the caller's subscriber, under the job's ID. Apart from the probe
 * job, that ID comes from a cache file path, a URL or the request parameters. Most doWork methods
 * make the document local with fetchLocalBlocking and skip the operation when the output file is
 * already cached. Otherwise they send a JSON operation string to the shared InMemoryDocCache and
 * then fill the result object. initialize must run before jobs execute, because doWork reads
 * s_doc_cache; terminate clears both statics.
 */
package com.soldebex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class BlackBoxServerJobs {

    private static final Logger sLogger = Logger.getLogger("ServerJobs");

    /**
     * Set by initialize and cleared by terminate. Every doWork that runs a document operation goes
     * through this one instance.
     */
    private static InMemoryDocCache s_doc_cache = null;
    /**
     * Creates the shared cache and the queue monitor. Call it before any job runs, and before the
     * health and perf queries, to get live values.
     */
    public static void initialize() {
        s_doc_cache = new InMemoryDocCache();
        s_queue_monitor = new BlackBoxMonitor();
    }
    /**
     * Stops the monitor before dropping both references. It calls terminate on the monitor
     * directly, so initialize must have run first.
     */
    public static void terminate() {
        s_queue_monitor.terminate();
        s_queue_monitor = null;
        s_doc_cache = null;
    }

    private static BlackBoxMonitor s_queue_monitor = null;
    /**
     * Returns null when no monitor exists, that is, before initialize or after terminate.
     */
    public static BlackBoxMonitor.PerfInfo getPerfInfo() {
        if(s_queue_monitor != null) {
            return s_queue_monitor.getPerfInfo();
        }
        return null;
    }
    /**
     * With no monitor the server reports healthy, so checks made before initialize still pass.
     */
    public static boolean getHealthCheck() {
        if(s_queue_monitor != null) {
            return s_queue_monitor.isHealthy();
        }
        return true;
    }

    /**
     * Passes the override straight to the monitor, so initialize must have run. The parameter is a
     * boxed Boolean, so null can be passed through to setForcedHealthStatus.
     */
    public static void forceHealthCheck(Boolean newstatus) {
        s_queue_monitor.setForcedHealthStatus(newstatus);
    }

    /**
     * Runs no document operation. In debug mode it sleeps for the configured queue delay;
     * otherwise it finishes at once.
     */
    public static class QueueProbeJob extends ServerJob {
        QueueProbeJob(String id) { super(id); }

        @Override
        public String getType() {
            return "probe";
        }

        @Override
        public Result createResultObj() {
            return new QueueProbeResult(getID());
        }

        @Override
        public void doWork() throws Exception {
            if(ServerConfig.inDebugMode()) {
                Thread.sleep(ServerConfig.getQueueDelay());
            }
        }

        /**
         * Carries the job ID, passed in by createResultObj, as its name.
         */
        static class QueueProbeResult extends Result {
            String name = null;
            QueueProbeResult(String name_in) {
                name = name_in;
            }
        }
    }

    /**
     * Subscribes the caller to the page-info job, then also queues a render of page 0 with no
     * subscriber. The first page image, and through RenderPageJob the thumbnail, is then produced
     * alongside the page info.
     */
    public static void getPageInfoSubscribe(DocReference docref, JobSubscriber subscriber) {

        docref.annotsFile();
        DocPageInfoJob retval = new DocPageInfoJob(docref);
        sLogger.fine("Subscribing to page info job");
        ServerJob.s_active_jobs.addJobAndSubscribe(retval.getID(), retval, subscriber);

        // Queue the first page render without subscribing to it
        RenderPageJob rjob = new RenderPageJob(docref, 0);
        ServerJob.s_active_jobs.addJob(rjob);
    }

    public static void getAnnotsSubscribe(DocReference docref, JobSubscriber subscriber) {

        File annots_file = docref.annotsFile();
        DocAnnotsJob retval = new DocAnnotsJob(docref, annots_file.toString());
        sLogger.fine("Subscribing to annots job");
        ServerJob.s_active_jobs.addJobAndSubscribe(retval.getID(), retval, subscriber);
    }


    /**
     * p is a zero-based page index; RenderPageJob treats 0 as the first page.
     */
    public static void getRenderSubscribe(DocReference docref, int p, JobSubscriber subscriber) {

        RenderPageJob retval = new RenderPageJob(docref, p);
        sLogger.fine("Subscribing to page render job");
        ServerJob.s_active_jobs.addJobAndSubscribe(retval.getID(), retval, subscriber);
    }

    public static void getTextSubscribe(DocReference docref, int p, JobSubscriber subscriber) {

        PageTextJob retval = new PageTextJob(docref, p);
        sLogger.fine("Subscribing to page text job");
        ServerJob.s_active_jobs.addJobAndSubscribe(retval.getID(), retval, subscriber);
    }

    public static void getPDFSubscribe(DocReference docref, JobSubscriber subscriber) {

        GetPDFJob retval = new GetPDFJob(docref);
        sLogger.fine("Subscribing to pdf job");
        ServerJob.s_active_jobs.addJobAndSubscribe(retval.getID(), retval, subscriber);
    }

    /**
     * The merge elements are reduced to a hash that picks the printable PDF's path, and that path
     * is the job ID. Different merge lists therefore get separate files and jobs. If hashing
     * throws, the exception is only reported and the job is built with a null hash.
     */
    public static void getPrintSubscribe(DocReference docref, ArrayList<String> merge_elements, JobSubscriber subscriber) {

        String hash = null;
        try {
            hash = Util.createUniqueHashFromArray(merge_elements);
        }
        catch(Exception e) {
            Util.reportException(e);
        }
        PrintJob retval = new PrintJob(docref, merge_elements, hash);
        sLogger.fine("Subscribing to print job");
        ServerJob.s_active_jobs.addJobAndSubscribe(retval.getID(), retval, subscriber);
    }

    /**
     * nocreate goes both into the xod operation's arguments and into the result's noCreate flag.
     */
    public static void getXodSubscribe(DocReference docref, boolean nocreate, JobSubscriber subscriber) {

        GetXodJob retval = new GetXodJob(docref, nocreate);
        sLogger.fine("Subscribing to xod job");
        ServerJob.s_active_jobs.addJobAndSubscribe(retval.getID(), retval, subscriber);
    }

    /**
     * z and r are in the caller's zoom. GetTilesJob snaps them to a fixed zoom level when it
     * builds its ID.
     */
    public static void getTilesSubscribe(DocReference docref, int p, double z, Rectangle2D.Double r,
                                         int size, int rID, JobSubscriber subscriber) {

        GetTilesJob retval = new GetTilesJob(docref, p, z, r, size, rID);
        sLogger.fine("Subscribing to tiles job");
        ServerJob.s_active_jobs.addJobAndSubscribe(retval.getID(), retval, subscriber);
    }

    /**
     * Produces the document's xod file, or only checks for it when noCreate is set, and reports
     * its URL, whether it was found, and whether the operation reported the document as flat.
     */
    static class GetXodJob extends ServerJob {

        /**
         * The Boolean fields start null and are only ever set to true, so each is either true or
         * null, never false.
         */
        static class XodResult extends Result {
            String url = null;
            Boolean notFound = null;
            Boolean noCreate = null;
            Boolean flat = null;

            XodResult(boolean noCreate) {
                if(noCreate) {
                    this.noCreate = true;
                }
            }
        }

        final DocReference m_doc_ref;
        final boolean mNoCreate;
        /**
         * The job ID is the document's xod URL.
         */
        GetXodJob(DocReference docref, boolean noCreate) {
            super(docref.XodURL());
            m_doc_ref = docref;
            mNoCreate = noCreate;
        }

        @Override
        public String getType() {
            return "xod";
        }

        @Override
        public Result createResultObj() {
            return new XodResult(mNoCreate);
        }

        @Override
        public void doWork() throws Exception {
            // If the document cannot be made local, the job returns early and leaves the result
            // fields at their defaults.
            if(!m_doc_ref.fetchLocalBlocking(getSubscribers(),this)) {
                return;
            }
            File xod = m_doc_ref.localXodFile();
            XodResult res = (XodResult)m_result_obj;
            // xod could already exist here; touch it to make it younger
            CacheManager.touchIfExists(xod);
            // Parent folders are created before the operation because dest points inside them.
            xod.getParentFile().mkdirs();
            // Backslashes become forward slashes because a backslash would start an escape inside
            // a JSON string literal. The xod is requested with noAnnots true, and noCreate is
            // written as a bare JSON boolean.
            String str = String.format("{\"op\":\"xod\", \"args\":{\"dest\":\"%s\"," +
                            "\"root\":\"%s\",\"noCreate\":%s,\"noAnnots\":true}}",
                    xod.toString().replace("\\", "/"),
                    Util.mapToStaticLocation("").replace("\\", "/"),
                    mNoCreate ? "true" : "false");
            // doOperation returns the operation's JSON reply as a string; it is parsed here only
            // for its flat member.
            String xod_res_str = s_doc_cache.doOperation(m_doc_ref, str, xod);
            JsonParser parser = new JsonParser();
            JsonObject sub_results = parser.parse(xod_res_str).getAsJsonObject();
            // flat may be a boolean or a number. true, or any number whose int value is above 0
            // (for example 1), sets res.flat. false, 0 or a missing member leaves it null.
            JsonPrimitive flat = sub_results.getAsJsonPrimitive("flat");
            if(flat != null &&
                    (flat.isBoolean() ? flat.getAsBoolean() : flat.getAsNumber().intValue() > 0)) {
                res.flat = true;
            }

            // tell the caller whether the file is there
            if(CacheManager.isCached(xod)) {
                res.url = "data/" + m_doc_ref.XodURL();
            } else {
                res.notFound = true;
                if(!mNoCreate && res.flat == null) {
                    throw new Exception("Expected " + m_doc_ref.XodURL() + " to exist, but it does not");
                }
            }
        }
    }

    /**
     * Produces a printable PDF for the document, optionally merged with extra elements, and
     * reports its URL and display name.
     */
    static class PrintJob extends ServerJob {
        static class PrintResult extends Result {
            String url = null;
            String name = null;
        }

        final DocReference m_doc_ref;
        final String m_extra_hash;
        final ArrayList<String> m_merge_elements;

        /**
         * The job ID is the printable file path for this hash, so requests with the same document
         * and the same merge hash share one ID.
         */
        PrintJob(DocReference matchingRef, ArrayList<String> merge_elements, String extra_hash) {
            super(matchingRef.printablePDFFile(extra_hash).toString());
            m_doc_ref = matchingRef;
            m_merge_elements = merge_elements;
            m_extra_hash = extra_hash;
        }

        @Override
        public String getType() {
            return "print";
        }

        @Override
        public Result createResultObj() {
            return new PrintResult();
        }

        @Override
        public void doWork() throws Exception {

            if(!m_doc_ref.fetchLocalBlocking(getSubscribers(),this)) {
                return;
            }

            File printable = m_doc_ref.printablePDFFile(m_extra_hash);
            printable.getParentFile().mkdirs();
            // touchIfExists is taken to report whether the file was already there; only a missing
            // file triggers the print operation.
            if (!CacheManager.touchIfExists(printable)) {
                String argstr = String.format("{\"dest\":\"%s\"}", printable.toString().replace("\\", "/"));
                // The merge elements are added as a merge member of args only when a list was
                // given.
                if(m_merge_elements != null) {
                    argstr = Util.addToJsonObj(argstr, "merge", m_merge_elements);
                }
                String str = String.format("{\"op\":\"print\", \"args\": %s }", argstr);
                s_doc_cache.doOperation(m_doc_ref, str, printable);
            }

            PrintResult res = (PrintResult)m_result_obj;
            res.name = m_doc_ref.getPrettyName();
            res.url = m_doc_ref.printablePDFURL(m_extra_hash);
            // Checked after name and url are filled in, so the exception message can include the
            // URL.
            if(!printable.exists()) {
                throw new Exception("Unable to create generate printable pdf at " + res.url);
            }
        }
    }

    /**
     * Reports a URL for the document's PDF, switching to a linearized copy for large files.
     */
    static class GetPDFJob extends ServerJob {
        static class PDFResult extends Result {
            String url = null;
            String name = null;
        }

        final DocReference m_doc_ref;
        GetPDFJob(DocReference docref) {
            // The job ID is the document's local path.
            super(docref.localPath());
            m_doc_ref = docref;
        }

        @Override
        public String getType() {
            return "pdf";
        }

        @Override
        public Result createResultObj() {
            return new PDFResult();
        }

        @Override
        public void doWork() throws Exception {
            // files larger than this are served linearized
            long max_file_size = 32 * 1024 * 1024;
            if(!m_doc_ref.fetchLocalBlocking(getSubscribers(),this)) {
                return;
            }

            File linear = m_doc_ref.linearizedPDFFile();
            // The limit is 32 MiB, which is 33,554,432 bytes, and the test is strictly
            // greater-than. A 40 MiB file is linearized and served from linearizedPDFURL; a file
            // of exactly 33,554,432 bytes is served unchanged from publicPDFURL, with no operation
            // run.
            boolean linearize = m_doc_ref.localFile().length() > max_file_size;
            // An existing linearized copy is touched and reused instead of being rebuilt.
            if(linearize && !CacheManager.touchIfExists(linear)) {
                linear.getParentFile().mkdirs();
                String str = String.format("{\"op\":\"linearize\", \"args\":{\"dest\":\"%s\"}}",
                        linear.toString().replace("\\", "/"));
                s_doc_cache.doOperation(m_doc_ref, str, linear);
            }

            PDFResult res = (PDFResult)m_result_obj;
            res.name = m_doc_ref.getPrettyName();
            res.url = (linearize) ?
                    m_doc_ref.linearizedPDFURL() : m_doc_ref.publicPDFURL();
        }
    }


    /**
     * Returns the document's per-page information as parsed JSON, caching the raw reply on disk.
     */
    static class DocPageInfoJob extends ServerJob {

        static class PageInfoResult extends Result {
            JsonElement pages = null;
        }

        final DocReference m_doc_ref;
        DocPageInfoJob(DocReference docref) {
            super(docref.pageInfoFile().toString());
            m_doc_ref = docref;
        }

        @Override
        public String getType() {
            return "pages";
        }

        @Override
        public Result createResultObj() {
            return new PageInfoResult();
        }

        @Override
        public void doWork() throws Exception {
            if(!m_doc_ref.fetchLocalBlocking(getSubscribers(),this)) {
                return;
            }
            File pages_file = m_doc_ref.pageInfoFile();
            // When debug mode and stress mode are both on, an eat_cpu operation runs before the
            // pages query. Its reply is not used.
            if (ServerConfig.inDebugMode() && ServerConfig.inStressMode()) {
                String eatCpu = "{\"op\":\"eat_cpu\", \"args\":{\"time\":360,\"ramp_time\":10.0, \"num_gb\":18.0}}";
                s_doc_cache.doOperation(m_doc_ref, eatCpu, pages_file);
            }
            String data = "";
            // Unlike the other operations, the pages reply is the data itself, so this job writes
            // it to the cache file. A cached file is read back instead, so both branches parse the
            // same JSON text.
            if(!CacheManager.touchIfExists(pages_file)) {
                pages_file.getParentFile().mkdirs();
                String getPages = "{\"op\":\"pages\", \"args\":{}}";
                data = s_doc_cache.doOperation(m_doc_ref, getPages, pages_file);
                FileUtils.writeStringToFile(pages_file, data, StandardCharsets.UTF_8);
            } else {
                data = FileUtils.readFileToString(pages_file, StandardCharsets.UTF_8);
            }
            JsonParser parser = new JsonParser();
            JsonObject sub_results = parser.parse(data).getAsJsonObject();
            PageInfoResult res = (PageInfoResult)m_result_obj;

            // Gson's get returns null when the reply has no pages member, which leaves res.pages
            // null.
            res.pages = sub_results.get("pages");
        }
    }

    /**
     * Produces the document's annotations file plus a gzipped copy, and reports a fixed name and a
     * data/ URL.
     */
    static class DocAnnotsJob extends ServerJob {

        static class AnnotsResult extends Result {
            String url = null;
            String name = null;
        }

        final DocReference m_doc_ref;
        /**
         * The annots file path, passed in from getAnnotsSubscribe, is the job ID.
         */
        DocAnnotsJob(DocReference docref, String annots_file) {
            super(annots_file);
            m_doc_ref = docref;
        }

        @Override
        public String getType() {
            return "annots";
        }

        @Override
        public Result createResultObj() {
            return new AnnotsResult();
        }

        @Override
        public void doWork() throws Exception {
            File annots_file = m_doc_ref.annotsFile();
            // The cache is checked before fetching, so a cached annots file never requires the
            // document to be local.
            if(!CacheManager.touchIfExists(annots_file)) {
                if(!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                    return;
                }
                annots_file.getParentFile().mkdirs();
                String str = "{\"op\":\"annots\", \"args\":{\"dest\":\"" + annots_file.toString().replace("\\", "/") + "\"}}";
                s_doc_cache.doOperation(m_doc_ref, str, annots_file);
            }

            // Runs on both paths, so freshly made and cached files alike get a gzipped copy.
            Util.makeGZippedFile(annots_file);
            AnnotsResult res = (AnnotsResult)m_result_obj;
            res.name = "annots.xfdf";
            res.url = "data/" + m_doc_ref.annotsURL();
        }
    }

    /**
     * Extracts the text of one zero-based page into a cache file plus a gzipped copy, and reports
     * its URL.
     */
    static class PageTextJob extends ServerJob {

        static class PageTextResult extends Result {
            String url = null;
            final String name;
            final int p;
            PageTextResult(String name_in, int page_in) {
                name = name_in;
                p = page_in;
            }
        }

        final DocReference m_doc_ref;
        final int m_page_index;
        PageTextJob(DocReference matchingRef, int page_index) {
            super(matchingRef.textFile(page_index).toString());
            m_doc_ref = matchingRef;
            m_page_index = page_index;
        }

        @Override
        public String getType() {
            return "text";
        }

        @Override
        public Result createResultObj() {
            // The name uses the same pageimg prefix as the image job; page 3, for example, gives
            // pageimg3.json.
            return new PageTextResult("pageimg" + m_page_index + ".json", m_page_index);
        }

        @Override
        public void doWork() throws Exception {
            PageTextResult res = (PageTextResult)m_result_obj;
            File fr = m_doc_ref.textFile(m_page_index);
            // Cached text skips both the fetch and the operation.
            if(!CacheManager.touchIfExists(fr)) {
                if(!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                    return;
                }
                fr.getParentFile().mkdirs();

                // Debug-only branch: for one specific document path and page index 2, a crash_test
                // operation is sent first. Its exception is reported and swallowed, so the text
                // operation still runs.
                if(ServerConfig.inDebugMode())
                {
                    if(m_doc_ref.localPath().contains("crash_trigger_doc8pd9JLzNYX_IZ7EqbYtx8y.pdf") && m_page_index == 2)
                    {
                        try
                        {
                            String crash_cmd = "{\"op\":\"crash_test\"}";
                            s_doc_cache.doOperation(m_doc_ref, crash_cmd, fr);
                        }
                        catch(Exception e)
                        {
                            Util.reportException(e);
                        }
                    }
                }
                // The page index goes in as a bare JSON number, and dest gets the same slash
                // conversion used for every path.
                String text = "{\"op\":\"text\", \"args\":{\"dest\":\"" + fr.toString().replace("\\", "/") +
                        "\", \"p\":" + m_page_index + "}}";
                s_doc_cache.doOperation(m_doc_ref, text, fr);
            }

            // Runs on both the cached path and the fresh path.
            Util.makeGZippedFile(fr);
            res.url = "data/" + m_doc_ref.textURL(m_page_index);
        }
    }

    /**
     * Renders one zero-based page to an image cache file and reports its URL. A fresh render of
     * page 0 also seeds the thumbnail.
     */
    static class RenderPageJob extends ServerJob {

        static class PageImageResult extends Result {
            String url = null;
            final String name;
            final int p;
            PageImageResult(String name_in, int page_in) {
                name = name_in;
                p = page_in;
            }
        }

        final DocReference m_doc_ref;
        final int m_page_index;
        RenderPageJob(DocReference matchingRef, int page_index) {
            super(matchingRef.imageFile(page_index).toString());
            m_doc_ref = matchingRef;
            m_page_index = page_index;
        }

        @Override
        public String getType() {
            return "image";
        }

        @Override
        public Result createResultObj() {
            return new PageImageResult("pageimg" + m_page_index + ".json", m_page_index);
        }

        @Override
        public void doWork() throws Exception {
            PageImageResult res = (PageImageResult)m_result_obj;
            File fr = m_doc_ref.imageFile(m_page_index);
            if(!CacheManager.touchIfExists(fr)) {
                if(!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                    return;
                }
                fr.getParentFile().mkdirs();

                // Every page renders at size 1280; no request parameter changes it.
                String render_cmd = "{\"op\":\"image\", \"args\":{\"dest\":\""
                        + fr.toString().replace("\\", "/")
                        + "\", \"p\":" + m_page_index
                        + ", \"size\":1280}}";
                s_doc_cache.doOperation(m_doc_ref, render_cmd, fr);

                // the first page image doubles as the document thumbnail
                if( m_page_index == 0 ) {
                    String thumburl = m_doc_ref.thumbURL();
                    File thumbfile = new File(Util.mapToStaticLocation(thumburl));
                    // The thumbnail is written only when it does not already exist. This happens
                    // only on the fresh-render path, not when the page image was already cached.
                    if( !thumbfile.exists() ) {
                        thumbfile.getParentFile().mkdirs();
                        Util.atomicFileCopy(fr, thumbfile);
                    }
                }
            }

            // The URL is set whether the image was cached or freshly rendered.
            res.url = "data/" + m_doc_ref.imageURL(m_page_index);
        }
    }



    /**
     * Requests rendered tiles for a viewport of one page at a snapped zoom level, and returns the
     * operation's tiles JSON.
     */
    static class GetTilesJob extends ServerJob {

        static class TilesResult extends Result {
            final int p;
            final int z;
            final int size;
            final int rID;
            JsonElement tiles = null;

            TilesResult(int page_in, int z_in, int size_in, int rid_in) {
                p = page_in;
                z = z_in;
                size = size_in;
                rID = rid_in;
            }
        }

        /**
         * Supported zoom levels in ascending order; getNextZoom depends on that order.
         */
        static final int sZoomLevels[] = {1, 2, 4, 6, 8, 10};

        /**
         * Rounds a zoom up to the next level. 0.5 gives 1; 3 gives 4 (above 2 and at most 4); 4
         * gives 4; anything above 10, such as 12, is clamped to 10.
         */
        static int getNextZoom(double z) {
            if (z <= sZoomLevels[0]) {
                return sZoomLevels[0];
            }
            for (int i = 0; i < sZoomLevels.length - 1; ++i) {
                if (z > sZoomLevels[i] && z <= sZoomLevels[i + 1]) {
                    return sZoomLevels[i + 1];
                }
            }
            return sZoomLevels[sZoomLevels.length - 1];
        }

        /**
         * Scales the viewport into the snapped zoom and rounds outward: x and y are floored and
         * the far edges ceiled, so the integer rectangle covers the original. Example: z=0.5 and
         * r=(10.25,20.5,100.5,50.25) give zoom 1 and scale 2.0, so x=20, y=41,
         * right=ceil(221.5)=222, bottom=ceil(141.5)=142, and r:[20,41,222,142]. r holds corners,
         * not a width and height. The string has no braces.
         */
        static String getIDString(int p, double z, Rectangle2D.Double r, int size, int rID)
        {
            int actual_zoom = GetTilesJob.getNextZoom(z);
            double zoom_scale = actual_zoom / z;

            long x = (long)Math.floor(r.x * zoom_scale);
            long y = (long)Math.floor(r.y * zoom_scale);
            long width = (long)Math.ceil((r.x + r.width) * zoom_scale) - x;
            long height = (long)Math.ceil((r.y + r.height) * zoom_scale) - y;

            return String.format("\"p\":%d,\"z\":%d,\"size\":%d,\"r\":[%d,%d,%d,%d],\"rID\":%d",
                    p, actual_zoom, size, x, y, x + width, y + height, rID);
        }

        final DocReference m_doc_ref;
        final int m_page_index;
        final int m_actual_zoom;
        final double m_zoom_level;
        final Rectangle2D.Double m_viewport;
        final int m_tile_size;
        final int m_tile_request_num;

        GetTilesJob(DocReference matchingRef, int page_index, double zoom_level,
                    Rectangle2D.Double viewport, int tile_size, int tile_request_num) {

            // The ID is built from the request parameters. m_actual_zoom repeats the same
            // snapping, so the result's z matches the z in the ID.
            super(getIDString(page_index, zoom_level, viewport, tile_size, tile_request_num));
            m_actual_zoom = getNextZoom(zoom_level);
            m_zoom_level = zoom_level;
            m_viewport = viewport;

            m_doc_ref = matchingRef;
            m_page_index = page_index;
            m_tile_size = tile_size;
            m_tile_request_num = tile_request_num;
        }

        @Override
        public String getType() {
            return "tiles";
        }

        @Override
        public Result createResultObj() {
            return new TilesResult(m_page_index, m_actual_zoom, m_tile_size, m_tile_request_num);
        }

        @Override
        public void doWork() throws Exception {
            TilesResult res = (TilesResult)m_result_obj;

            // The tile file path depends only on the page, not on the zoom or the viewport.
            File fr = m_doc_ref.tileFile(m_page_index);

            // There is no cache check here: every tile job fetches the document and runs the tiles
            // operation.
            if(!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }
            fr.getParentFile().mkdirs();

            // getID() is spliced in after dest, adding its key-value pairs as further args
            // members. This works because the ID string is comma-separated pairs with no braces.
            String render_cmd = "{\"op\":\"tiles\", \"args\":{\"root\":\"" +
                        Util.mapToStaticLocation("").replace("\\", "/") + "\""+
                    ",\"dest\":\"" + fr.toString().replace("\\", "/") + "\"" +
                    ("," + getID()) + "}}";

            // The reply's tiles member becomes the result; Gson's get leaves it null if the member
            // is missing.
            String data = s_doc_cache.doOperation(m_doc_ref, render_cmd, fr);

            JsonParser parser = new JsonParser();
            JsonObject sub_results = parser.parse(data).getAsJsonObject();
            res.tiles = sub_results.get("tiles");
        }
    }
}
