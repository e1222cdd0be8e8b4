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
	public String cacheLocalFile(File somefile, String hash) {
		return null;
	}

	@Override
	public String getCachedURL(String filename) {
		return null;
	}
}
