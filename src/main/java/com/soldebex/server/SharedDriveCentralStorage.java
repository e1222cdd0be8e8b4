/*
 * Stores files in a shared directory under their hash and builds URLs by appending that name to a
 * fixed URL root.
 */
package com.soldebex.server;

import java.io.File;

public class SharedDriveCentralStorage implements CentralStorage {

	private final String mURLRoot;
	private final File mPathRoot;
	
	SharedDriveCentralStorage(File root, String url) {
		mPathRoot = root;
		mURLRoot = url;
	}
	
	@Override
	public String cacheLocalFile(File file, String hash) {
		File dest = new File(mPathRoot, hash);
		dest.getParentFile().mkdirs();
		try {
			Util.atomicFileCopy(file, dest);
		} catch (Exception e) {
			Util.reportException(e);
			// A failed copy is logged and yields null instead of a URL.
			return null;
		}
		return mURLRoot + hash;
	}

	@Override
	public String getCachedURL(String filename) {
		return new File(mPathRoot, filename).exists() ? mURLRoot + filename : null;
	}
}
