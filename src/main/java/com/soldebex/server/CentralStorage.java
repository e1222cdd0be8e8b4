package com.soldebex.server;

import java.io.File;

public interface CentralStorage {
	
	String getCachedURL(String sourceprefix);
	
	String cacheLocalFile(File nextfile, String destprefix);
}
