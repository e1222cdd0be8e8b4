/*
 * Bridges one client connection to the server's job system. Each incoming JSON text message is
 * first checked against the server health flag, then parsed and dispatched on its "t" field. The
 * matching handler builds a DocReference from "uri", "ext" and the optional "c" object, logs the
 * access, and subscribes this object to a job in BlackBoxServerJobs. Job outcomes come back
 * through onResult and onError, which wrap them in a WebResult keyed by job type and send it as
 * JSON on the same connection. Each messenger stays in a static registry, keyed by connection ID,
 * from construction until onClose.
 */
package com.soldebex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.geom.Rectangle2D;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlackBoxMessenger implements ConnectionService.MessageHandler, JobSubscriber
{
    /**
     * Entries are added only in the constructor and removed only in onClose, so a messenger stays
     * reachable for as long as its connection has not reported closing.
     */
    private static final ConcurrentHashMap<Long, BlackBoxMessenger> s_messengers = new ConcurrentHashMap<Long, BlackBoxMessenger>();

    private final ConnectionService.Connection m_connection;
    private static final Logger sLogger = Logger.getLogger("blackbox");


    /**
     * The handler is attached and the messenger registered before anything is sent, and a "config"
     * result goes out during construction, before initialize is called on the connection.
     */
    public BlackBoxMessenger(ConnectionService.Connection connection)
    {
        m_connection = connection;
        m_connection.setHandler(this);
        s_messengers.put(connection.getID(), this);

        // send config result
        onResult("config", new ConfigResult(connection.getID()));
    }

    public void initialize()
    {
        m_connection.initialize();
    }


    private void myLog(String dbg)
    {
        sLogger.log(Level.FINE,Long.toString(m_connection.getID())+": "+dbg);
    }

    private void accessLog(DocReference doc, String access) 
    {
        sLogger.log(Level.INFO,Long.toString(m_connection.getID())+" "+
                    "accessing "+doc.uri+" for "+access);
    }

    /////////////////////////////////////////////////////////////////
    ///////////////////// JobSubscriber impl ////////////////////////
    /////////////////////////////////////////////////////////////////
    public void onResult(String job_type, Object result_data)
    {
        // The job type becomes the reply's "t" field so the client can match the reply to the kind
        // of request it made; err stays null for normal results.
        WebResult result = new WebResult(job_type);
        result.data = result_data;
        m_connection.send(Util.objectToJson(result));
    }

    public void onError(String job_type, Object error_result, Object result_data)
    {
        WebResult result = new WebResult(job_type);
        result.err = error_result;
        result.data = result_data;
        m_connection.send(Util.objectToJson(result));
    }


    /////////////////////////////////////////////////////////////////
    ////////////// ConnectionService.MessageHandler impl ////////////
    /////////////////////////////////////////////////////////////////
    public void onMessage(String msg)
    {
        // Starts as "unknown" so that a failure before the type is read still yields an error
        // reply with a "t" value.
        String operation="unknown";
        try
        {
            // When unhealthy, the message is never parsed and a fixed health reply is sent
            // instead, which keeps per-message work minimal while the server is overloaded.
            if(BlackBoxServerJobs.getHealthCheck()==false)
            {
                myLog("Unhealthy, returning bad health check val");
                // in case we are overwhelmed we can immediately quit here
                m_connection.send("{\"t\":\"health\",\"data\":{\"unhealthy\":true}}");
                return;
            }
            myLog("About to process incoming json");
            JsonElement elem = new JsonParser().parse(msg);
            if(elem==null) throw new Exception("Unable to parse incoming message. Malformed json?");
            myLog("Getting json object");
            JsonObject obj = elem.getAsJsonObject();
            if(obj==null) throw new Exception("Json message must be an object");
            myLog("Getting type object");
            elem = obj.get("t");
            // A message without "t", or with a type not listed below, falls through to the echo
            // reply.
            if(elem!=null)
            {
                myLog("Getting type object as string");
                operation = elem.getAsString();
                myLog("Handling message "+operation);
                sLogger.log(Level.FINE,"operation "+operation);
                switch(operation)
                {
                case "image": HandleRenderReq(obj); return;
                case "pdf": HandlePDFReq(obj); return;
                case "print": HandlePrintReq(obj); return;
                case "xod": HandleXodReq(obj); return;
                case "pages": HandlePageInfoReq(obj); return;
                case "annots": HandleAnnotReq(obj); return;
                case "text": HandleTextReq(obj); return;
                case "tiles": HandleTileReq(obj); return;
                // "ignore" is accepted silently, and no reply of any kind is sent.
                case "ignore": return;
                default: break;
                }
            }
            // unknown or missing type: echo the message back
            m_connection.send("{\"echo\":"+msg+"}");
        }
        catch(Exception err)
        {
            err.printStackTrace();
            String errmsg = err.getMessage();
            // getMessage can return null, for example for a NullPointerException, so a fixed text
            // is used to keep the reply's "err" a real string.
            if(errmsg==null||errmsg.equals("null"))errmsg="Internal server error: null reference";
            if(ServerConfig.inDebugMode())
            {
                StackTraceElement[] elems  = err.getStackTrace();
                // In debug mode the top stack frame is appended, giving for example "bad input --
                // Foo.java:42 " followed by the full frame text.
                if(elems.length>0) errmsg = String.format("%s -- %s:%d %s",errmsg,elems[0].getFileName(),elems[0].getLineNumber(),elems[0].toString());
            }
            // Wrapping each value in JsonPrimitive makes it print as a quoted, escaped JSON
            // string, so quotes or backslashes in the message cannot break the reply's JSON.
            m_connection.send("{\"t\":"+new JsonPrimitive(operation)+",\"err\":"+new JsonPrimitive(errmsg)+"}");
        }
    }

    private DocReference getDocRef(JsonObject obj) throws Exception
    {
        DocReference ret = null;
        JsonElement e = obj.get("uri");
        if (e != null)
        {
            Map<String,String> headers = null;
            Map<String,String> internals = null;

            JsonElement extElem = obj.get("ext");
            String ext = null;
            if(extElem!=null) ext = extElem.getAsString();

            // The client sends the URI percent-encoded, and it is decoded as UTF-8 here. A
            // malformed escape throws, and onMessage turns that into an error reply.
            String uri = URLDecoder.decode(e.getAsString(), "UTF-8");

            ret = new DocReference(uri,null,ext);

            JsonObject hdrAndInternals = obj.getAsJsonObject("c");
            if(hdrAndInternals!=null)
            {
                headers = getStringMap(hdrAndInternals.get("headers"));
                internals = getStringMap(hdrAndInternals.get("internal"));
            }
            // Called even when "c" is absent, with both maps null, so the reference always has its
            // fetch properties set explicitly.
            ret.SetFetchProperties(headers,internals);
            
        }
        else
        {
            throw new Exception("Cannot create document reference: no uri field within request");
        }
        return ret;
    }
    
    
    /**
     * Returns null rather than an empty map for a missing element or an empty object, so callers
     * treat null as "none". Keys come out sorted because a TreeMap is used, and each value is read
     * with getAsString.
     */
    private Map<String,String> getStringMap(JsonElement elem)
    {
        if(elem==null) return null;
        JsonObject obj = elem.getAsJsonObject();
        if(obj==null) return null;
        Set<Map.Entry<String,JsonElement>> entries = obj.entrySet();
        if(entries.isEmpty()) return null;
        Map<String,String> ret = new TreeMap<String,String>();
        for(Map.Entry<String,JsonElement> m : entries)
        {
            ret.put(m.getKey(), m.getValue().getAsString());
        }
        return ret;
    }

    private void HandleAnnotReq(JsonObject req) throws Exception
    {
        DocReference ref = getDocRef(req);
        accessLog(ref,"annots");
        BlackBoxServerJobs.getAnnotsSubscribe(ref,this);
    }

    private void HandlePageInfoReq(JsonObject req) throws Exception
    {
        DocReference ref = getDocRef(req);
        accessLog(ref,"page info");
        BlackBoxServerJobs.getPageInfoSubscribe(ref,this);
    }

    private void HandlePDFReq(JsonObject req) throws Exception
    {
        DocReference ref = getDocRef(req);
        accessLog(ref,"pdf");
        BlackBoxServerJobs.getPDFSubscribe(ref,this);
    }

    private void HandlePrintReq(JsonObject req) throws Exception
    {
        DocReference ref = getDocRef(req);
        accessLog(ref,"print");
        // Stays null unless "merge" is a JSON array. Each array element is taken as a string, in
        // array order.
        ArrayList<String> printJobs=null;
        JsonElement mergeElem = req.get("merge");
        if(mergeElem!=null&&mergeElem.isJsonArray())
        {
            printJobs = new ArrayList<String>();
            for(JsonElement jobElem:mergeElem.getAsJsonArray())
            {
                printJobs.add(jobElem.getAsString());
            }
        }

        BlackBoxServerJobs.getPrintSubscribe(ref,printJobs,this);
    }

    private void HandleXodReq(JsonObject req) throws Exception
    {
        DocReference ref = getDocRef(req);
        accessLog(ref,"xod");
        // Only the presence of "noCreate" matters, so any value, even false, sets the flag.
        BlackBoxServerJobs.getXodSubscribe(ref,req.has("noCreate"),this);
    }

    private void HandleRenderReq(JsonObject req) throws Exception
    {
        DocReference ref = getDocRef(req);
        accessLog(ref,"render");
        // "p" must be present and numeric. If it is missing, the null access throws and onMessage
        // reports it as an error for "image".
        BlackBoxServerJobs.getRenderSubscribe(ref,req.getAsJsonPrimitive("p").getAsInt(),this);
    }
    
    private void HandleTileReq(JsonObject req) throws Exception
    {
        DocReference ref = getDocRef(req);
        accessLog(ref,"tiles");
    	final JsonPrimitive pageNum = req.getAsJsonPrimitive("p");
    	final JsonPrimitive zoom = req.getAsJsonPrimitive("z");
    	final JsonPrimitive tileSize = req.getAsJsonPrimitive("size");
    	final JsonPrimitive rect_ID = req.getAsJsonPrimitive("rID");
    	// All five fields are required. A missing one throws on use and ends up as an error reply
    	// through onMessage.
    	final JsonArray rectValues = req.getAsJsonArray("r");
    	
    	double top_x = rectValues.get(0).getAsDouble();
    	double top_y = rectValues.get(1).getAsDouble();
        double bot_x = rectValues.get(2).getAsDouble();
        double bot_y = rectValues.get(3).getAsDouble();
    	
    	// "r" holds two corner points [x1, y1, x2, y2], converted to origin plus size: [10, 20,
    	// 110, 70] gives a rectangle at (10, 20), 100 wide and 50 high.
    	final Rectangle2D.Double rect = new Rectangle2D.Double(top_x,top_y,bot_x-top_x,bot_y-top_y);
    	
    	BlackBoxServerJobs.getTilesSubscribe(ref, pageNum.getAsInt(), zoom.getAsDouble(), rect, tileSize.getAsInt(), rect_ID.getAsInt(), this);
    }

    private void HandleTextReq(JsonObject req) throws Exception
    {
        DocReference ref = getDocRef(req);
        accessLog(ref,"text");
        myLog("doing page text request");
        BlackBoxServerJobs.getTextSubscribe(ref,req.getAsJsonPrimitive("p").getAsInt(),this);
    }

    /**
     * Drops the registry entry so a closed connection's messenger is no longer held by the static
     * map.
     */
    public void onClose(long id)
    {
        s_messengers.remove(id);
    }


    /**
     * These three fields form the JSON shape of every job reply: "t" for the job type, "data" for
     * the payload and "err" for the error result.
     */
    class WebResult
    {
        final String t;
        Object data;
        Object err;
        WebResult(String t)
        {
            this.t=t;
            this.err=null;
            this.data=null;
        }
    }

    /**
     * The field initialisers read ServerConfig and the health check when the object is created, so
     * the client gets a snapshot taken at connection time. "unhealthy" is the negation of the
     * health check.
     */
    public class ConfigResult
    {
        long id;
        String serverID = ServerConfig.getServerID();
        Boolean hasPDF = ServerConfig.canProvidePDF();
        Boolean hasXOD = ServerConfig.canProvideXOD();
        String sCookieName = ServerConfig.getSCookieName();
        Boolean unhealthy = !BlackBoxServerJobs.getHealthCheck();
                
        ConfigResult(long id)
        {
            this.id=id;
        }
    }

}
