/*
 * Declares looking up a cached URL by file name and caching a local file under a hash.
 */
package com.soldebex.server;

import java.io.File;

public interface CentralStorage {
	
	String getCachedURL(String filename);
	
	String cacheLocalFile(File file, String hash);
}
