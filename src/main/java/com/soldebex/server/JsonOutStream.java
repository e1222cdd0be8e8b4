/*
 * Streams a series of JSON messages to an output stream, by default as one JSON array whose
 * brackets and commas are added as each message arrives. Every send method builds a Gson element
 * and hands it to flush, which keeps a small state (0 nothing written, 1 array open, 2 closing, 3
 * closed) and flushes the stream after each write so the reader sees every message at once. close
 * ends the array and closes the stream.
 */
package com.soldebex.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class JsonOutStream {
    private final OutputStream m_stream;
    private final boolean m_array_wrap;

    private Gson m_gson = new Gson();
    /**
     * Only ever moves forward, from 0 through 3; m_count counts wrapped objects so that only the
     * first one is written without a leading comma.
     */
    private int m_state = 0;
    private int m_count = 0;

    public JsonOutStream(OutputStream stream) {
        m_stream = stream;
        m_array_wrap = true;
    }

    public JsonOutStream(OutputStream stream, boolean array_wrap) {
        m_stream = stream;
        m_array_wrap = array_wrap;
    }

    //everything must go through here for consistency
    private void flush(JsonElement obj) throws Exception {
        // Once closed, later sends are silently dropped instead of writing after the closing
        // bracket.
        if (m_state > 2)
            return;

        if (m_state == 0) {
            if (m_array_wrap)
                m_stream.write("[\n".getBytes(StandardCharsets.UTF_8));
            m_state = 1;
        } else if (m_state == 2) {
            if (m_array_wrap)
                m_stream.write("]".getBytes(StandardCharsets.UTF_8));
            m_state = 3;
        }

        // With wrapping, two objects come out as "[\n{...}\n,{...}\n]": the first gets no comma
        // because m_count is still 0 when tested.
        if (obj != null) {
            // Without wrapping, objects are written back to back with no separator or newline.
            if (m_array_wrap)
                m_stream.write(((m_count++ > 0 ? "," : "") + m_gson.toJson(obj) + "\n").getBytes(StandardCharsets.UTF_8));
            else
                m_stream.write(m_gson.toJson(obj).getBytes(StandardCharsets.UTF_8));
        }

        m_stream.flush();
    }

    public void close() throws Exception {
        // A second close does nothing; closing with nothing sent first writes the opening bracket,
        // so an empty stream still reads "[\n]".
        if (m_state < 2) {
            if (m_state == 0)
                flush(null);    // the opening bracket of an empty array
            m_state = 2;
            flush(null);
            m_stream.close();
        }
    }

    public void sendStatus(int fetch, int convert, int webthumb) throws Exception {
        JsonObject obj = new JsonObject();
        // Each count is clamped to 0..1000, so 1500 is sent as 1000 and -3 as 0.
        fetch = Math.max(Math.min(fetch, 1000), 0);
        convert = Math.max(Math.min(convert, 1000), 0);
        webthumb = Math.max(Math.min(webthumb, 1000), 0);

        obj.addProperty("fetch", fetch);
        obj.addProperty("convert", convert);
        obj.addProperty("thumb", webthumb);
        flush(obj);
    }

    public void sendURI(String url) throws Exception {
        JsonObject obj = new JsonObject();
        obj.addProperty("uri", url);
        flush(obj);
    }

    public void sendDataChunk(String tag, long pos, int size) throws Exception {
        JsonObject obj = new JsonObject();
        obj.addProperty("url", tag);
        obj.addProperty("size", size);
        obj.addProperty("pos", pos);
        flush(obj);
    }

    public void sendEndSignal() throws Exception {
        JsonObject obj = new JsonObject();
        obj.addProperty("end", true);
        flush(obj);
    }

    public void sendDocReference(DocReference ref) throws Exception {
        flush(m_gson.toJsonTree(ref));
    }

    public void sendObject(Object obj) throws Exception {
        flush(m_gson.toJsonTree(obj));
    }
}
