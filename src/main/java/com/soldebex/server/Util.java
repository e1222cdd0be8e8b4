/*
 * Static helpers used across the server: page thumbnails through the PDF library's
 * BlackBoxContext, Gson-based JSON conversion, stream copying with optional SHA-256 hashing, file
 * copies written under a temporary name and then renamed into place, hashing and random IDs,
 * query-string parsing and CPU core detection by running OS tools. The helpers share no state
 * beyond the logger, and the file helpers rely on copyStream closing both streams it is given.
 */
package com.soldebex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldebex.pdf.BlackBoxContext;
import com.soldebex.pdf.Convert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Util {
    private static final Logger sLogger = Logger.getLogger("Util");
    /**
     * Number of Base64 characters copyStreamWithHash keeps from a SHA-256 digest; 22 characters
     * carry 132 bits.
     */
    public static final int hashLength = 22;



    public static String getFileExtension(String in)
    {
        return FilenameUtils.getExtension(in);
    }

    public static boolean makeThumb(DocReference pdf_doc, File thumb_file, int size, String format, int pageno)
    {
        try
        {
            sLogger.log(Level.FINE, "Rendering image for page " + pageno + " of " + pdf_doc.localPDFPath());

            // Callers pass a 1-based page number; it becomes the 0-based "p" argument below, so
            // page 1 is sent as 0.
            if (pageno < 1) {
                throw new Exception("Invalid page number: " + pageno);
            }

            // Sizes below 2 are raised to 2.
            if (size < 2) size = 2;
            BlackBoxContext blackBox = Convert.createBlackBoxContext(pdf_doc.localPDFPath());

            if (blackBox == null) throw new Exception("failed to create pdf document");

            thumb_file.getParentFile().mkdirs();
            // Backslashes in the path become forward slashes because a raw backslash inside this
            // hand-built JSON string would start an escape; C:\out\1.png is sent as C:/out/1.png.
            String op = "{\"op\":\"image\", \"args\":{\"dest\":\"" +
                    thumb_file.toString().replace("\\", "/") + "\", \"p\":" + (pageno - 1) + ", \"size\":" + size + "}}";
            sLogger.log(Level.FINE, op);

            blackBox.doOperation(op);
            return true;
        }
        catch (Exception ex)
        {
            // Any failure, including a bad page number or a document that fails to load, is logged
            // and reported as false rather than thrown.
            sLogger.log(Level.WARNING, "Failed to create thumb", ex);
            return false;
        }
    }

    public static boolean endsWithIgnoreCase(String str, String type)
    {
        // Guards the substring below, whose start would go negative for a longer suffix; ("a.PDF",
        // "pdf") compares "PDF" with "pdf" and returns true.
        if (str.length() < type.length()) 
        	return false;
        String end = str.substring(str.length() - type.length(), str.length());
        return end.compareToIgnoreCase(type) == 0;
    }

    public static String toJson(Map<String, Object> urlParameters) 
    {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(urlParameters);
    }

    public static String objectToJson(Object object)
    {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(object);
    }

    public static String requestToJson(HttpServletRequest request) 
    {
        // Pretty-printed and sorted by header name through the TreeMap; a header sent several
        // times contributes only the value getHeader returns.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        TreeMap<String, String> headerMap = new TreeMap<String, String>();
        Enumeration<String> eu = request.getHeaderNames();
        while (eu.hasMoreElements()) {
            String key = eu.nextElement();
            headerMap.put(key, request.getHeader(key));
        }
        return gson.toJson(headerMap);
    }
    

    public static String addToJsonObj(String jsonString, String memberString, Object addObject) 
    {
        if (jsonString == null) return null;
        Gson gson = new Gson();

        JsonParser parser = new JsonParser();
        // Gson throws if the text is not a JSON object; the member is added or replaced and the
        // whole object is serialized again.
        JsonObject o = parser.parse(jsonString).getAsJsonObject();

        o.add(memberString, gson.toJsonTree(addObject));
        return gson.toJson(o);
    }

    public static Map<String, String> jsonToStringMap(String jsonString) {
        if (jsonString == null) return null;

        JsonParser parser = new JsonParser();
        JsonObject o = parser.parse(jsonString).getAsJsonObject();

        TreeMap<String, String> map = new TreeMap<String, String>();
        // getAsString works only on primitive values, so a nested object or array value makes this
        // throw.
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            map.put(e.getKey(),  e.getValue().getAsString());
        return map;
    }
    
    public static ArrayList<String> jsonToStringArray(String jsonString) {
        if (jsonString == null) return null;

        JsonParser parser = new JsonParser();
        JsonArray o = parser.parse(jsonString).getAsJsonArray();

        ArrayList<String> list = new ArrayList<String>();
    	for (JsonElement elm : o) 
    		list.add(elm.getAsString());
        return list;
    }

    public static Map<String, String> jsonItemToStringMap(String jsonString, String member) {
        if (jsonString == null) return null;

        JsonParser parser = new JsonParser();
        JsonObject o = parser.parse(jsonString).getAsJsonObject();
        // When the member is missing, the top-level object itself is converted, so {"a":"1"} with
        // member "x" yields {a=1}; when present, the member must be an object.
        if (o != null) {
        	if (o.has(member)) o = o.getAsJsonObject(member);
        }
        
        TreeMap<String, String> map = new TreeMap<String, String>();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            map.put(e.getKey(),  e.getValue().getAsString());
        return map;
    }

    public static int copyStream(InputStream input, OutputStream output, byte[] buffer) 
    throws IOException 
    {
        //Transfer all bytes from input to output, closing both
        int byte_count = 0;
        // Both streams are closed in finally, even after a read or write failure; the returned
        // count is the total number of bytes written.
        try {
            int bytesRead = input.read(buffer);
            while (bytesRead != -1) {
                byte_count += bytesRead;
                output.write(buffer, 0, bytesRead);
                bytesRead = input.read(buffer);
            }
        }
        finally {
            input.close();
            output.close();
        }
        return byte_count;
    }
    
    public static void atomicFileCopy(File inFile, File outFile) 
    	throws Exception 
    {
    	FileOutputStream fos = null;
    	File tf = null;
		try {
			// A random 12-character suffix names a temporary sibling of the destination, so
			// content appears under outFile's name only through the rename.
			tf = new File(outFile.toString() + Util.randomString(12));
			fos = new FileOutputStream(tf);
			FileInputStream fis = new FileInputStream(inFile);
			Util.copyStream(fis, fos, new byte[65536]);
			fos.close(); fos = null;
			// renameTo's result is not checked; the delete in finally removes whatever remains
			// under the temporary name.
			tf.renameTo(outFile);
		} finally {
			if (fos != null) fos.close();
			if (tf != null) tf.delete();	// left only when the copy failed
		}		
    }

    public static void makeGZippedFile(File inFile) 
    	throws Exception 
    {
    	FileOutputStream fos = null;
    	FileInputStream fis = null;
    	GZIPOutputStream gzos = null;
    	File gzipFile = new File(inFile.toString() + ".gz");
    	// When CacheManager.touchIfExists reports the .gz file is present, nothing is compressed
    	// again.
    	if (CacheManager.touchIfExists(gzipFile)) return;
		try {
			// The temporary file is created in the destination's directory, so the rename stays
			// within that directory.
			File tf = File.createTempFile("soldebex", null, gzipFile.getParentFile());
			fos = new FileOutputStream(tf);
			fis = new FileInputStream(inFile);
			gzos = new GZIPOutputStream(fos);
			Util.copyStream(fis, gzos, new byte[65536]);
			gzos.close(); gzos = null;
			fos.close(); fos = null;
			tf.renameTo(gzipFile);
		} finally {
			if (fos != null) fos.close();
			if (gzos != null) gzos.close();
			if (fis != null) fis.close();
		}		
    }

    public static String copyStreamWithHash(InputStream input, OutputStream output, byte[] buffer) 
    throws Exception 
    {
        //Transfer all bytes from input to output, hashing them on the way
        String hashString = null;
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        int byte_count = 0;
        try {
            int bytesRead = input.read(buffer);
            while (bytesRead != -1) {
                byte_count += bytesRead;
                output.write(buffer, 0, bytesRead);
                md.update(buffer, 0, bytesRead);
                bytesRead = input.read(buffer);
            }
        }
        finally {
            input.close();
            output.close();
        }
        // note: truncated to hashLength
        hashString = Base64.getUrlEncoder().encodeToString(md.digest());
        // A 32-byte SHA-256 digest encodes to 44 URL-safe Base64 characters ending in one '=' pad;
        // only the first 22 are returned.
        if (hashString.length() > hashLength)
            return hashString.substring(0, hashLength);
        return hashString;
    }

    public static String randomString(int length) 
    {
        // Each Base64 character carries 6 bits, so length*6 bits are rounded up to whole bytes:
        // length 12 gives 9 bytes and exactly 12 characters, while length 22 gives 17 bytes and 24
        // characters with padding, cut to 22.
        byte bytes[] = new byte[(length * 6 + 7) / 8];
        ThreadLocalRandom.current().nextBytes(bytes);
        String out = Base64.getUrlEncoder().encodeToString(bytes);
        if (out.length() == length) 
        	return out;
        else
        	return out.substring(0, length);
    }

    public static String createUniqueHash(String input)
    	throws Exception 
    {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(input.getBytes("UTF8"));
        // Returns the full 44-character URL-safe digest, unlike the truncated hash from
        // copyStreamWithHash.
        return Base64.getUrlEncoder().encodeToString(hash);
    }

    public static String createUniqueHashFromArray(ArrayList<String> input)
        	throws Exception 
        {
    		// An empty list yields an empty string without hashing.
    		if (input.isEmpty()) return "";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Prefixing each element with its length keeps the split visible: ["ab","c"] hashes
            // "2:ab1:c" and ["a","bc"] hashes "1:a2:bc", so the two differ.
            for (String elm : input)
            	md.update((elm.length() + ":" + elm).getBytes("UTF8"));
	        byte[] hash = md.digest();
	        return Base64.getUrlEncoder().encodeToString(hash);
    }


    public static String createUniqueHexHash(String input)
    	throws Exception 
    {
        // "SHA" is the standard JCA alias for SHA-1, and the digest is printed through BigInteger
        // in base 16.
        MessageDigest md = MessageDigest.getInstance("SHA");
        byte[] hash = md.digest(input.getBytes("UTF8"));
        return new BigInteger(hash).toString(16);
    }

    public static void deleteDir(File cacheDir) 
    {
        try {
            // Failures are only logged, so callers cannot tell whether the directory was removed.
            FileUtils.deleteDirectory(cacheDir);
        } catch (Exception e) {
            sLogger.log(Level.WARNING, "Unable to delete dir", e);
        }
    }

    public static String mapToStaticLocation(String name) 
    {
        // Plain concatenation, so the configured path must end with a separator.
        return ServerConfig.getStaticDataPath() + name;
    }

    public static String mapToInternalLocation(String name) 
    {
        return ServerConfig.getInternalDataPath() + name;
    }
    
    public static java.util.Map<String, String> splitQuery(String query) 
    	throws UnsupportedEncodingException 
    {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        // "a=1&b&c=x%3Dy" gives {a=1, b=, c=x=y}; a repeated key overwrites its earlier value, and
        // the LinkedHashMap keeps first-insertion order.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (!pair.contains("=")) pair += "=";	// a parameter without a value
            // Only the first '=' splits, so any later ones stay in the value.
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "utf-8"), URLDecoder.decode(pair.substring(idx + 1), "utf-8"));
        }
        return query_pairs;
    }

    enum osType
    {
    	eMac,
    	eWindows,
    	eLinux,
    	eUnknown
    }
    
    public static int getNumberOfCPUCores() 
    {
            String command = "";
            String OS = System.getProperty("os.name").toLowerCase();
            osType type = osType.eUnknown;
            // The OS name picks the tool to run; a name that matches none of these checks falls
            // back to the JVM's processor count.
            if(OS.contains("mac"))
            {
                type = osType.eMac;
                command = "sysctl -n machdep.cpu.core_count";
            }
            else if(OS.contains("nix"))
            {
                type = osType.eLinux;
                command = "lscpu";
            }
            else if(OS.contains("win"))
            {
                type = osType.eWindows;
                command = "cmd /C WMIC CPU Get /Format:List";
            }
            
        if(type == osType.eUnknown)
            return Runtime.getRuntime().availableProcessors();

        Process process = null;
        int numberOfCores = 0;
        int sockets = 0;
        
        try {
            if(type == osType.eMac) {
                String[] cmd = new String[3];
                cmd[0] = "/bin/sh";
                cmd[1] = "-c";
                cmd[2] = command;
                // On macOS the command runs through /bin/sh -c; the others go to exec as one
                // string, which exec splits on whitespace.
                process = Runtime.getRuntime().exec(cmd);
            } else {
                process = Runtime.getRuntime().exec(command);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // If the command could not be started, the JVM's count is used instead.
        if(process == null)
            return Runtime.getRuntime().availableProcessors();

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = "";
        
        try {
            while ((line = reader.readLine()) != null) {
                // sysctl prints only the number; an empty line sets the count to 0.
                if(type == osType.eMac)
                    numberOfCores = line.length() > 0 ? Integer.parseInt(line) : 0;
                else if(type == osType.eLinux) {
                    // The value is the last whitespace-separated token, so "Core(s) per socket:
                    // 4" gives 4.
                    if (line.contains("Core(s) per socket:"))
                        numberOfCores = Integer.parseInt(line.split("\\s+")[line.split("\\s+").length - 1]);
                    
                    if(line.contains("Socket(s):"))
                        sockets = Integer.parseInt(line.split("\\s+")[line.split("\\s+").length - 1]);
                } else if (type == osType.eWindows) {
                    // WMIC list format prints lines such as "NumberOfCores=4"; with several CPUs
                    // the last such line wins.
                    if (line.contains("NumberOfCores"))
                        numberOfCores = Integer.parseInt(line.split("=")[1]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            process.destroy();	// also closes its streams
        }
        
        // lscpu reports cores per socket, so the total multiplies by sockets: 4 cores and 2
        // sockets give 8.
        if(type == osType.eLinux)
            return numberOfCores * sockets;
        
        return numberOfCores;
    }

    public static void reportException(Exception ex) 
    {
        sLogger.log(Level.WARNING, "Exception", ex);
    }

	public static String CreateMarkerFilename(File start) {
		// Both separator kinds become underscores and everything up to the first colon is dropped:
		// C:\data\a becomes _data_a and /tmp/a becomes _tmp_a.
		String name = start.toString().replace('/', '_').replace('\\', '_');
		int colonIdx = name.indexOf(':');
		if (colonIdx > 0) name = name.substring(colonIdx + 1);
		return name;
	}

}
