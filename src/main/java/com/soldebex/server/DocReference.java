package com.soldebex.server;

import com.google.gson.Gson;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DocReference {

	private final static Logger sLogger = Logger.getLogger( "DocReference" );

	//Public, will be used by other components
	public final String uri;
	private final String name;

	public final String share_id; 	//share id
	public final String doc_id;	// <hash>
	/**
	 * Thumbnail URL, set only when the thumbnail file is known to be cached; waitForThumb reads it
	 * to judge success.
	 */
	public String  thumb = null;

	//Transient, not to be used outside of this class
	private final transient String local_path; // "Fetched" or "Uploaded"
	private transient Map<String, String> m_custom_connection_props = null;
	private transient Map<String, String> m_custom_internal_props = null;

	private final transient boolean needs_fetch;

	public DocReference( String _uri, String _share_id, String req_name_trailer ) throws Exception {

		// Normalizes the trailer to start with a dot, e.g. docx becomes .docx; null becomes an
		// empty trailer.
		if ( req_name_trailer != null) {
			if( req_name_trailer.length() > 0 ) {
				if ( !req_name_trailer.startsWith( "." ) ) {
					req_name_trailer = "." + req_name_trailer;
				}
			}
		}
		else {
			req_name_trailer = "";
		}

		// Addresses without a scheme are relative to the configured base, e.g. /files/a.pdf
		// becomes the base followed by files/a.pdf, with the leading slash dropped.
		if ( _uri.indexOf( "://" ) == -1 ) {
			int head_skip = 0;
			if ( _uri.startsWith( "/" ) ) {
				head_skip = 1;
			}
			uri = ServerConfig.getDefaultBaseAddress() + _uri.substring( head_skip, _uri.length() );
		}
		else {
			uri = _uri;
		}

		if ( _share_id == null ) {
			_share_id = "";
		}
		
		share_id = _share_id;
		// Hashing the URI together with the share id gives the same document different ids in
		// different shares.
		doc_id = Util.createUniqueHash( uri + share_id );
		
		if ( uri.startsWith( "cid://" ) ){
			//upload was performed an will be treated as local file
			String local_fname = new File(uri.substring( 6 ) ).toPath().getFileName().toString();
			
			if ( ! Util.endsWithIgnoreCase( local_fname, req_name_trailer ) ) {
				local_fname += req_name_trailer;
			}
		
			int dot_pos = local_fname.lastIndexOf( '.' );

			// Without a dot, the hash is cut from the end of the name.
			if ( dot_pos < 0 ) {
				dot_pos = local_fname.length();
			}
			
			// the display name drops the upload's hash right before the extension
			name = local_fname.substring( 0, dot_pos - Util.hashLength ) + 
					local_fname.substring( dot_pos );
			local_path = "Uploaded/" + local_fname ;
			needs_fetch = false;
		}
		else {
			int last_fsep = uri.lastIndexOf( '/' );
			int question_pos = uri.indexOf( '?' );
			
			if( question_pos == -1 ) {
				question_pos = uri.length();
			}
			
			String local_fname = uri.substring( last_fsep + 1, question_pos );

			if ( ! Util.endsWithIgnoreCase( local_fname, req_name_trailer ) ) {
				local_fname += req_name_trailer;
			}

			if ( local_fname.lastIndexOf( '.' ) == -1 ) {
				local_fname += ".pdf";
			}

			name = local_fname;

			int proto_dlm = uri.indexOf( '/' );
			local_path = "Fetched/" + Util.createUniqueHash( uri.substring( proto_dlm + 2, uri.length() ) ) + name;
			needs_fetch = true;
		}

		String thumb_url = thumbURL();

		// Picks up a thumbnail made earlier, so serialized references carry it without
		// regenerating it.
		if( CacheManager.isCached( new File( Util.mapToStaticLocation( thumb_url ) ) ) ) {
			thumb = thumb_url;
		}
	}

	public String getPrettyName() {
	    return name;
    }
	
	public String thumbURL() {
		return "Thumbs/" + local_path + ".jpg";
	}
	
	public String imageURL(int page_num) {
		return imageDirURL() + "/pageimg" + page_num + ".jpg";
	}
	
	public String textURL(int page_num) {
		return imageDirURL() + "/" +"pagetxt" + page_num + ".json";
	}
	
	public String annotsURL() {
		return imageDirURL() + "/annots.xfdf";
	}
	
	public File textFile(int page_num) {
		return new File(Util.mapToStaticLocation(imageDirURL() + "/" +"pagetxt" + page_num + ".json"));
	}
	
	public File annotsFile() {
		return new File(Util.mapToStaticLocation(imageDirURL() + "/annots.xfdf"));
	}
	
	public File imageFile(int page_num) {
		return new File(Util.mapToStaticLocation(imageDirURL() + "/pageimg" + page_num + ".jpg"));
	}
	
	public File tileFile(int tile_num) {
		return new File(Util.mapToStaticLocation(TileDirURL() + "/t" + tile_num + ".jpg"));
	}
	public File pageInfoFile() {
		return new File(Util.mapToStaticLocation(imageDirURL() + "/pageinfo.json"));
	}
	
	/**
	 * Decided by the local file name alone: anything not ending in .pdf, ignoring case, is
	 * converted to Converted/<local_path>.pdf.
	 */
	boolean needsConvert() {
		return ! Util.endsWithIgnoreCase( local_path, ".pdf" );
	}

	public File localPDFFile() {
		return new File(localPDFPath());
	}

	public File linearizedPDFFile() {
		if ( needsConvert() ) {
			return new File(Util.mapToStaticLocation("Linearized/Converted/" + local_path + ".pdf"));
		} else {
			return new File(Util.mapToStaticLocation("Linearized/" + local_path));
		}	
	}

	public String linearizedPDFURL() {
		if ( needsConvert() ) {
			return "data/Linearized/Converted/" + local_path + ".pdf";
		} else {
			return "data/Linearized/" + local_path;
		}	
	}

	/**
	 * The session string is prefixed directly to local_path with no separator, e.g. session s1
	 * gives data/Print/s1Fetched/…; null means no prefix.
	 */
	public String printablePDFURL(String session) {
		if (session == null) session = "";
		if ( needsConvert() ) {
			return "data/Print/Converted/" + session + local_path + ".pdf";
		} else {
			return "data/Print/" + session + local_path;
		}	
	}

	public File printablePDFFile(String session) {
		if (session == null) session = "";
		if ( needsConvert() ) {
			return new File(Util.mapToStaticLocation("Print/Converted/" + session + local_path + ".pdf"));
		} else {
			return new File(Util.mapToStaticLocation("Print/" + session + local_path));
		}	
	}

	/**
	 * Copies the PDF, only if that copy isn't cached yet, to a path under Download named by a hex
	 * hash of local_path plus the display name, and returns its data/ URL. Converted documents get
	 * .pdf added to the name.
	 */
	public String publicPDFURL() throws Exception {
		boolean convert = needsConvert();
		String new_path = Util.createUniqueHexHash(local_path);
		String public_url = "Download/" + (needsConvert() ? "Converted/" : "") 
							+ (needsConvert() ? "Converted/" : "") + new_path + "/"
							+ name + (convert ? ".pdf" : "");
		File public_file = new File(Util.mapToStaticLocation(public_url));
		if ( ! CacheManager.isCached(public_file) ) {
			public_file.getParentFile().mkdirs();
			Util.atomicFileCopy( localPDFFile(), public_file );
		}
		return "data/" + public_url;
	}
	
	public File localFile() {
		return new File(localPath());
	}

	/**
	 * Includes the dot, e.g. .docx; fileType returns the extension without the dot.
	 */
	public String getFileExtension() {
		int idx = local_path.lastIndexOf('.');
		if (idx == -1)
			return "";
		return local_path.substring(idx, local_path.length());
	}

	public File localXodFile() {
		return new File(Util.mapToStaticLocation(XodURL()));
	}
	
	public String  localPath() {
		return Util.mapToStaticLocation( local_path );
	}
	
	public String XodURL() {
		return "Xod/" + local_path + ".xod";
	}
	
	public String streamingURL() {
		return "Streaming/" + local_path + "_dir";
	}

	private String imageDirURL() {
		return "Image/" + local_path + "_dir";
	}
	
	private String TileDirURL() {
		return "Tile/" + local_path + "_dir";
	}
	
	public String localPDFPath() {
		if( needsConvert() ) {
			return Util.mapToStaticLocation( "Converted/" + local_path + ".pdf" );
		}
		else {
			return localPath();
		}
	}

	public String fileType() {
		int extdlm = local_path.lastIndexOf( '.' );

		// A dot at index 0 is not treated as an extension.
		if ( extdlm > 0 ) {
			return local_path.substring( extdlm + 1 );
		}
		
		return "";
	}
	
	/**
	 * When the thumbnail isn't cached, blocks on the shared task's thumb step, which may first
	 * fetch and convert. The null request means no origin or custom headers are sent.
	 */
	public boolean generateThumb() throws Exception {

		String local_thumb_url = "Thumbs/" + local_path + ".jpg";
		File thumbFile = new File(Util.mapToStaticLocation(local_thumb_url));

		CacheManager.touchIfExists(thumbFile);

		boolean thumb_ok = CacheManager.isCached( thumbFile );

		if ( ! thumb_ok ) {
			DocManagement.fetchAndGetThumb( this, null );
		}

		thumb_ok = thumb_ok || CacheManager.isCached( thumbFile );

		if ( thumb_ok ) {
			thumb = local_thumb_url;
		}

		return thumb_ok;
	}

	/**
	 * Makes the thumbnail directly on the calling thread; the fetch task calls this after
	 * conversion, when the PDF should exist.
	 */
	boolean generateThumbUnsafe() {

		String local_thumb_url = "Thumbs/" + local_path + ".jpg";
		File thumbFile = new File( Util.mapToStaticLocation( local_thumb_url ) );

		boolean thumb_ok = CacheManager.isCached( thumbFile );

        if ( ! thumb_ok ) {
            Util.makeThumb( this, thumbFile, 512,"JPG",1);
        }

		thumb_ok = thumb_ok || CacheManager.isCached( thumbFile );

        if ( thumb_ok ) {
            thumb = local_thumb_url;
        }

        return thumb_ok;
	}
	
	
	/**
	 * Blocks until conversion when a remote file isn't cached or its converted PDF is missing. It
	 * returns at once when the needed files are present, including for uploads that are already
	 * PDFs.
	 */
	public void fetchLocalBlocking( HttpServletRequest servlet_request ) throws Exception
	{
		File localF = localFile();
		if( needs_fetch && ! CacheManager.isCached( localF ) ) {
			DocManagement.fetchAndConvert( this, servlet_request );
		}
		else if ( needsConvert() && !CacheManager.isCached( localPDFFile() ) ) {
			DocManagement.fetchAndConvert( this, servlet_request );
		}
	}

	/**
	 * Stored for the job-based fetchLocalBlocking, which passes them to the fetch task and may
	 * remove forceFetch from the internal map.
	 */
	public void SetFetchProperties( Map<String, String> custom_connection_props, Map<String, String> custom_internal_props ) {
	    this.m_custom_connection_props = custom_connection_props;
	    this.m_custom_internal_props = custom_internal_props;
    }

	/**
	 * Despite the name, this doesn't wait. It returns true when the document is ready, and false
	 * when a task was queued and the job paused; the job then learns the outcome through its
	 * completion subscription. forceFetch downloads again even when the file is cached.
	 */
	public boolean fetchLocalBlocking( Set<JobSubscriber> subs, ServerJob job ) throws Exception {
		File localF = localFile();
		boolean isConversion = needsConvert();
		boolean force = m_custom_internal_props != null && m_custom_internal_props.containsKey( "forceFetch" );
		if( needs_fetch && ( ! CacheManager.isCached( localF ) || force ) ) {
			DocManagement.fetchAndConvert( this, m_custom_connection_props, m_custom_internal_props, subs, job, isConversion );
			if ( force ) {
				// fetched again once per request: the resumed job uses the new copy
				m_custom_internal_props.remove( "forceFetch" );
			}
			return false;
		}
		else if ( needsConvert() && !CacheManager.isCached( localPDFFile() ) ) {
			DocManagement.fetchAndConvert( this, m_custom_connection_props, m_custom_internal_props, subs, job, isConversion );
			return false;
		}
		else {
			return true;
		}

	}
	
	/**
	 * Starts the same work as fetchLocalBlocking without waiting for it.
	 */
	public void initFetch( HttpServletRequest servlet_request )
	{
		File localF = localFile();
		if( needs_fetch && ! CacheManager.isCached( localF ) ) {
			DocManagement.initFetchAndConvert( this, servlet_request );
		}
		else if ( needsConvert() && !CacheManager.isCached( localPDFFile() ) ) {
			DocManagement.initFetchAndConvert( this, servlet_request );
		}
	}

	/**
	 * Gson skips transient and static fields, so the JSON holds uri, name, share_id, doc_id and
	 * thumb.
	 */
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson( this );
	}
}
