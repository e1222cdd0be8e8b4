/*
 * Runs document fetch, conversion and thumbnail generation as queued tasks. It keeps at most one
 * task per local path, so concurrent requests for the same document share it. Servlet callers
 * either block on the shared task until its convert or thumb step is done, or just start it. Job
 * callers pause the job and subscribe it to completion instead of blocking. A task runs its three
 * steps in order once its queue runs it; each step skips its work if the previous one failed, and
 * each records its end as a bit that waiters and subscribers check. The map entry is dropped when
 * the task ends, so a later request starts fresh.
 */
package com.soldebex.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DocManagement {
	
	private static final Logger sLogger = Logger.getLogger("DocManagement");
    /**
     * Tasks in flight, keyed by the document's mapped local path. Entries are added only under the
     * class lock in createFetchThread and are removed when the task's run ends.
     */
    private static final ConcurrentHashMap<String, DocFetchTask> current_downloads = new ConcurrentHashMap<>();

	/**
	 * Blocks the calling thread until the shared task has passed its convert step. It then throws
	 * with the collected errors if the PDF still isn't cached.
	 */
	public static void fetchAndConvert( DocReference doc_ref, HttpServletRequest servlet_request ) throws Exception {
		
		DocFetchTask thread = createFetchThread( doc_ref, servlet_request );
		
		thread.waitForConversion();
	}

	/**
	 * Non-blocking variant for jobs. The job learns the result through its completion
	 * subscription, and subs, if given, get download progress events. isConversion only chooses
	 * which queue a newly created task goes to.
	 */
	public static void fetchAndConvert( DocReference doc_ref, Map<String, String> custom_headers, Map<String, String> internal_properties, Set<JobSubscriber> subs, ServerJob job, boolean isConversion) {
	    // ensure that job is not run until download completes
	    job.pauseJob( ServerConfig.getJobQueue() );

        DocFetchTask task = createFetchThread(doc_ref, custom_headers, internal_properties, job, isConversion);
        if ( subs != null ) {
            task.addSubscriber(subs);
        }
	}

    /**
     * Waits for the thumbnail step, which runs after conversion, so this also waits through fetch
     * and convert.
     */
    public static void fetchAndGetThumb( DocReference doc_ref, HttpServletRequest servlet_request ) throws Exception {

        DocFetchTask thread = createFetchThread( doc_ref, servlet_request );

        thread.waitForThumb();
    }
	
	/**
	 * Starts or joins the task without waiting. The request's headers are captured only if this
	 * call creates the task.
	 */
	public static void initFetchAndConvert( DocReference doc_ref, HttpServletRequest servlet_request ) {
		createFetchThread( doc_ref, servlet_request );
	}

	/**
	 * Synchronized on the class so the lookup and insert act as one step, and two requests for the
	 * same path can't both create and queue a task. A request that finds a running task reuses it,
	 * and its own origin, headers and force flag are ignored. New servlet tasks always go to the
	 * conversion queue.
	 */
	private static synchronized DocFetchTask createFetchThread( DocReference doc_ref, HttpServletRequest servlet_request ) {
		DocFetchTask thread = current_downloads.get( doc_ref.localPath() );

		if( thread == null ) {
			thread = new DocFetchTask( doc_ref, servlet_request );
			current_downloads.put( doc_ref.localPath(), thread );
			ServerConfig.addToConversionQueue( thread );
		}
		return thread;
	}

    /**
     * Uses the same de-duplication as the servlet overload. The job is subscribed to completion
     * whether the task is new or already running.
     */
    private static synchronized DocFetchTask createFetchThread( DocReference doc_ref, Map<String, String> custom_headers, Map<String, String> internal_properties, ServerJob job, boolean isConversion) {
        DocFetchTask thread = current_downloads.get( doc_ref.localPath() );
        if( thread == null ) {
            thread = new DocFetchTask( doc_ref, custom_headers, internal_properties );
            thread.addCompletionSubscriber( job );
            current_downloads.put( doc_ref.localPath(), thread );
            if ( isConversion ) {
                sLogger.fine( "adding task to convert queue" );
                ServerConfig.addToConversionQueue( thread );
            } else {
                sLogger.fine( "adding task to fetch queue" );
                ServerConfig.addToFetchQueue( thread );
            }
        }
        else {
            sLogger.fine( "adding completion sub to running task" );
            thread.addCompletionSubscriber( job );
        }
        return thread;
    }

    /**
	 *
	 * Handles fetching and possible conversion of documents, while keeping track
	 * of multiple requests, so that one request can be finished and others need
	 * to wait
	 * 
	 */
	private static class DocFetchTask implements Runnable {

		private final DocReference m_doc_ref;
		private final File m_final_location;
        private Map<String, String> m_custom_headers = null;
        private Map<String, String> m_internal_properties = null;
        private String m_origin = null;
		private boolean m_should_force_refetch = false;
        private final ArrayList<String> m_errors = new ArrayList<>();
				
		private boolean m_fetch_ok = false;
		private boolean m_convert_ok = false;
		private boolean m_thumb_ok = false;

		/**
		 * Bitmask of finished steps, built from the s_*_flag constants; it only grows, through
		 * setCompletion.
		 */
		private int m_run_state = 0;
		
		/**
		 * Receive byte-progress events while the download runs.
		 */
		private HashSet<JobSubscriber> m_subscribers = null;
        /**
         * Told the final result once the convert step ends, then cleared after dispatch.
         */
        private HashSet<JobSubscriber> m_completion_subscribers = null;

		private final static int s_bufsize = 65536;
		
		/**
		 * Zero, so setting it changes no bit and checking it is always true.
		 */
		private final static int s_fetch_flag = 0x0000;
		private final static int s_convert_flag = 0x0002;
        private final static int s_thumb_flag = 0x0004;
		
		/**
		 * Reads the Origin header and two JSON-valued headers from the request. If forceFetch is
		 * present in the internal map, doFetch downloads even when the file is cached. With a null
		 * request, no origin or custom headers are sent and no refetch is forced.
		 */
		DocFetchTask( DocReference doc_ref, HttpServletRequest servlet_request ) {
			m_doc_ref = doc_ref;
			m_final_location = doc_ref.localPDFFile();
			if ( servlet_request != null ) {
				m_origin = servlet_request.getHeader( "Origin" );
				m_custom_headers = Util.jsonToStringMap( servlet_request.getHeader("SoldeBex-Custom") );
                m_internal_properties = Util.jsonToStringMap( servlet_request.getHeader("SoldeBex-Internal") );
                m_should_force_refetch = m_internal_properties != null && m_internal_properties.containsKey("forceFetch");
			}
		}

        /**
         * Here the origin comes from the internal properties map under the key Origin, not from a
         * header.
         */
        DocFetchTask( DocReference doc_ref, Map<String, String> custom_headers, Map<String, String> internal_properties ) {
            m_doc_ref = doc_ref;
            m_final_location = doc_ref.localPDFFile();
            if ( internal_properties != null ) {
                m_origin = internal_properties.get( "Origin" );
                m_should_force_refetch = internal_properties.containsKey("forceFetch");
                m_internal_properties = internal_properties;
            }
            if ( custom_headers != null ) {
                m_custom_headers = custom_headers;
            }
        }

        /**
         * Records a finished step and wakes all waiters. Once the convert or thumb bit is set (run
         * state at least 2), completion subscribers get onResult if the PDF is cached, or onError
         * with the gathered errors otherwise. The set is then cleared so each subscriber hears
         * once. Example: fetch ORs 0, so the state stays 0 and nothing is sent; convert ORs 2, so
         * subscribers are told; thumb ORs 4, giving 6, and only subscribers added since then are
         * told.
         */
        synchronized void setCompletion ( int flag ) {
			m_run_state |= flag;
            if ( m_run_state >= s_convert_flag && m_completion_subscribers != null ) {
                sLogger.fine( "sending out completion to subscribers" );
                String error = null;
                if ( !CacheManager.isCached( m_final_location ) ) {
                    error = "unable to complete fetch of " + m_doc_ref.uri + "\n" + String.join( "\n", m_errors );
                }

                for ( JobSubscriber s : m_completion_subscribers ) {
                    if ( error == null ) {
                        s.onResult( "complete", m_doc_ref );
                    }
                    else {
                        s.onError( "complete", error, m_doc_ref );
                    }
                }
                m_completion_subscribers.clear();
            }
			notifyAll();
		}
		
		/**
		 * Not synchronized itself; the callers here call it while holding the task's lock.
		 */
		boolean checkCompletion( int flag ) {
			return ( m_run_state & flag ) == flag;
		}

		/**
		 * Returns at once if the PDF is already cached. Otherwise it waits on this task's monitor
		 * until the convert bit is set, which happens even when fetch or convert failed. It then
		 * rechecks the cache to decide between returning and throwing.
		 */
		synchronized void waitForConversion() throws Exception {
			if ( !CacheManager.isCached( m_final_location ) ) {
				while( ! checkCompletion( s_convert_flag ) ) {
					this.wait();
				}
				
				if ( !CacheManager.isCached( m_final_location ) ) {
					throw new Exception( "unable to complete fetch of " + m_doc_ref.uri + "\n" + String.join( "\n", m_errors ) );
				}
			}
		}

        /**
         * Success is judged by the reference's thumb field, which generateThumbUnsafe sets only
         * when the thumbnail file is cached.
         */
        synchronized void waitForThumb() throws Exception {
            if ( !m_thumb_ok ) {
                while( ! checkCompletion( s_thumb_flag ) ) {
                    this.wait();
                }

                if ( m_doc_ref.thumb == null ) {
                    throw new Exception( "unable to obtain thumbnail for " + m_doc_ref.uri + ":\n" + String.join( "\n", m_errors ) );
                }
            }
        }

		/**
		 * The steps run in this order because each one reads the previous step's result flag.
		 * Removing the map entry in finally, even after an exception, lets a later request create
		 * a new task instead of joining a finished one.
		 */
		public void run() {
			try {
				doFetch();
				doConvert();
                doThumb();
			}
			finally {
				current_downloads.remove( m_doc_ref.localPath() );
			}
		}

        private void doThumb() {

            try {
                // Still reaches the finally block, so thumb waiters are woken even when conversion
                // failed.
                if ( !m_convert_ok ) {
                    return;
                }

                m_thumb_ok = m_doc_ref.generateThumbUnsafe();
            }
            catch ( Exception e) {
                m_errors.add( "Exception during thumb generation: " + e.getMessage() );
            }
            finally {
                setCompletion( s_thumb_flag );
            }
        }

		private void doConvert() {
			try {
				if (!m_fetch_ok) {
					return;
				}
				
				File converted_pdf = m_doc_ref.localPDFFile();

				// Conversion counts as done when the file is already a PDF or when the converted
				// PDF exists; touchIfExists also refreshes that PDF's cache entry.
				m_convert_ok = ! m_doc_ref.needsConvert() || CacheManager.touchIfExists( converted_pdf );

				if ( ! m_convert_ok ) {
				    sLogger.info("Kicking off convert method");
	                // Runs the converter on this thread, so the thumb step doesn't start until it
	                // returns. Its error text, if any, is kept for the final error message.
	                ConverterTask converterTask = new ConverterTask(m_doc_ref);
	                converterTask.run();
	                if (converterTask.m_error_string != null) {
                        m_errors.add(converterTask.m_error_string);
	                }
				}

				// The cache check, not the converter's error string, decides success.
				m_convert_ok = m_convert_ok || CacheManager.isCached( converted_pdf );
			}
			catch ( Exception e ) {
                m_errors.add( "Exception during pdf conversion: " + e.getMessage() );
			}
			finally {
				// Set on every outcome, so waitForConversion and completion subscribers are always
				// released.
				setCompletion( s_convert_flag );
			}
		}

		synchronized void addSubscriber( Set<JobSubscriber> subs ) {
			if( m_subscribers == null ) {
				m_subscribers = new HashSet<>();
			}
			m_subscribers.addAll( subs );

		}

        synchronized void addCompletionSubscriber( JobSubscriber sub ) {
            if( m_completion_subscribers == null ) {
                m_completion_subscribers = new HashSet<>();
            }
            m_completion_subscribers.add( sub );

        }

		/**
		 * Synchronized so the subscriber set can't change while the fetching thread iterates it.
		 */
		private synchronized void sendProgress( int bytes_seen, int bytes_total ) {
			if( m_subscribers != null ) {
				FetchProgressEvent event = new FetchProgressEvent(bytes_seen, bytes_total );
				for (JobSubscriber s : m_subscribers) {
					s.onResult("progress", event);
				}
			}
		}

		/**
		 * Copies in buf-sized reads and sends the cumulative count after each write. total_bytes
		 * is the Content-Length, or -1 when the server gives none. Both streams are closed in
		 * finally even if a read or write throws.
		 */
		private void copyStreamWithProgress( InputStream input, OutputStream output, byte[] buf, int total_bytes )
			throws Exception {

			int bytes_read_total = 0;
			int bytes_read = 0;

			try {
				bytes_read = input.read( buf );
	            while (bytes_read != -1) {
	            	bytes_read_total += bytes_read;
	            	output.write(buf, 0, bytes_read);
					sendProgress( bytes_read_total, total_bytes );
	            	bytes_read = input.read( buf );
				}
			}
			finally {
				input.close();
				output.close();
			}
		}

		@SuppressWarnings("deprecation")
		private void doFetch() {

			HttpURLConnection connection = null;

			String uri_address = m_doc_ref.uri;

            sLogger.info("Kicking off potential fetch of " + m_doc_ref.uri);

			try {

				File output_file = m_doc_ref.localFile();

				output_file.getParentFile().mkdirs();

				// Touching first refreshes a cached copy's entry before isCached is asked.
				CacheManager.touchIfExists(output_file);

				// A cached file counts as fetched unless forceFetch was given, in which case it is
				// downloaded again.
				m_fetch_ok = CacheManager.isCached(output_file) && !m_should_force_refetch;
				if (m_fetch_ok) {
					sLogger.info("already fetched, doing nothing");
					return;
				}

				if ( uri_address.startsWith( "cid://" ) ) {
					throw new Exception( "Invalid link, local file should not be fetched: "+ uri_address );
				}

				byte[] buf = new byte[s_bufsize];

				output_file.getParentFile().mkdirs();

				//Handle HTTPS to HTTP downgrade
				if( uri_address.startsWith( "https" ) && ServerConfig.shouldDowngradeFetchRequests() ) {
				    uri_address = "http" + m_doc_ref.uri.substring( 5, m_doc_ref.uri.length() );
				}

				URL url = new URL( uri_address );
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty( "Accept-Charset", StandardCharsets.UTF_8.name() );
				connection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36" );
                connection.setUseCaches( false );
				// The Origin and custom headers are set only on this first connection.
				if ( m_origin != null ) {
					sLogger.info( "Fetching using origin " + m_origin );
					connection.setRequestProperty( "Origin", m_origin );
				}

                if ( m_custom_headers != null ) {
                    for ( String key : m_custom_headers.keySet() ) {
		                connection.setRequestProperty( key, m_custom_headers.get( key ) );
                        sLogger.info("setting custom header " + key );
	                }
                }

                sLogger.info("starting fetch of " + uri_address);
                InputStream inputStream;
				try {
					// getResponseCode sends the request. Only one 301 or 302 hop is followed, and
					// the new connection gets the charset, agent and cache settings again but not
					// the Origin or custom headers.
					switch( connection.getResponseCode() ) {
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
						String location = connection.getHeaderField( "Location" );
						sLogger.info("Found redirect to: " + location);
						// Resolving against the original URL lets relative Location values work.
						URL redirect_url = new URL( url, location );

						connection = (HttpURLConnection) redirect_url.openConnection();
						connection.setRequestProperty( "Accept-Charset", StandardCharsets.UTF_8.name() );
						connection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36" );
						connection.setUseCaches( false );
						break;
					default:
						break;
					}
					connection.connect();

					inputStream = connection.getInputStream();
				}
				catch ( IOException e ) {
					throw new Exception( "HTTP failure " + connection.getResponseCode() + ", " +
						connection.getResponseMessage() );
				}

				int download_size = connection.getContentLength();

				// The body is written to a temp file in the target directory and renamed
				// afterwards, so the final path never holds a partial download.
				File tempfile = File.createTempFile( "download", null, output_file.getParentFile() );
				FileOutputStream fstream = new FileOutputStream( tempfile );

				if ( inputStream != null ) {
					copyStreamWithProgress( inputStream, fstream, buf, download_size );
					inputStream.close();
				}

				connection.disconnect();
				connection = null;
				fstream.close();

				tempfile.renameTo( output_file );
				
				// The cache check here, rather than the rename's return value, decides whether the
				// fetch worked.
				m_fetch_ok = m_fetch_ok || CacheManager.isCached( output_file );
			}
			catch ( Exception e ) {
				Util.reportException( e ); 
				m_errors.add( e.getMessage() );
			}
			finally {
				if ( connection != null ) {
					connection.disconnect();
				}
			    // Sets no bit, but wakes any waiters; doConvert runs next and sets the convert
			    // bit.
			    setCompletion( s_fetch_flag );
			}
		}

		/**
		 * Progress payload sent as a progress result: the bytes read so far and the expected
		 * total.
		 */
		static class FetchProgressEvent {
			final int bytes;
			final int total;
			String t = "loading";

			FetchProgressEvent( int bytes, int total ) {
				this.bytes = bytes;
				this.total = total;
			}
		}
	}
}
