/*
 * Runs a unit of server work on an executor, keeps one registered job per ID through a shared
 * registry, and sends one result or error to every subscriber when the work ends. JobCollection
 * registers a job and hands it to ServerConfig's queue. run() fills a Result with timings, calls
 * doWork(), and then sendMessages() empties the subscriber set and notifies each subscriber. A job
 * can pause by storing a resume executor with pauseJob() and returning from doWork(); because a
 * job is itself a JobSubscriber, a parent job's onResult or onError resumes it. m_result_obj
 * doubles as the running flag: it is non-null only while run() is active, and that decides whether
 * a resume reruns doWork() in place or requeues the job.
 */
package com.soldebex.server;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * A queued job of a given type that can pause while waiting and reports its result to subscribers
 */
public abstract class ServerJob implements Runnable, JobSubscriber {
	
	private static final Logger sLogger = Logger.getLogger("ServerJob");
	/**
	 * Process-wide registry; jobs are keyed by ID within whichever collection added them.
	 */
	public static JobCollection s_active_jobs = new JobCollection();
	
	/**
	 * Set to null once results go out; after that addSubscriber refuses new subscribers and
	 * waitForCompletion returns at once.
	 */
	HashSet<JobSubscriber> m_subscribers = new HashSet<JobSubscriber>();
	final String m_job_id;
	String m_error_string = null;
	/**
	 * Non-null only while run() is executing; resumeJob and chainResume test it to tell a running
	 * job from an idle, paused one.
	 */
	public Result m_result_obj = null;
	long m_creation_time = new Date().getTime();

	private JobCollection m_collection = null;	// collection this job is registered in
	
	// pausing jobs to wait for an outside resource
	ExecutorService mResumeQueue = null;
	/**
	 * Set when a resume arrives while the job is still running, so the running thread either loops
	 * doWork() or requeues instead of the resumer starting a second, concurrent run.
	 */
	boolean mResumeReady = false;
	
	// job control
	@Override
	public void onResult(String type, Object result) {
		// A parent job finished; continue this job if it is paused.
		resumeJob();
	}
	
	@Override
	public void onError(String type, Object error, Object result) {
		// Kept so that when the resumed run starts, run() throws it at once and reports the
		// failure to this job's own subscribers.
		m_error_string = "Parent " + type + " job failed: " + error.toString();
		resumeJob();
	}
	
	public ServerJob(String id) {
		m_job_id = id;
	}
	
	public String getID() 
	{
		return m_job_id;
	}
	 
	public static class Result 
	{
		public Long queueTime;
		public Long runTime;
	}

	private boolean sendMessages() 
	{
		// A pending or expected resume means the job is not done, so results are held back and
		// run() leaves the job registered.
		if (chainResume()) return false;
		
		// Taking the set and nulling it under the lock closes subscription before dispatch, so a
		// later addSubscriber fails and addJobAndSubscribe starts a new job instead of the
		// subscriber being missed.
		Set<JobSubscriber> localSubscribers = flushSubscribers();
		if (!getType().equals("probe"))
			sLogger.info("Sending out " + getType() + " result to " + localSubscribers.size() + " subscribers");
		
		if (m_error_string != null) {
			// Each subscriber is called in its own try, so one that throws does not stop the rest.
			for (JobSubscriber subs : localSubscribers) {
				try {
					subs.onError(getType(), m_error_string, m_result_obj);
				} catch (Exception e) {
					sLogger.log(Level.WARNING, "Subscriber failed on " + getType() + " result", e);
				}
			}
			
		} else {
			for (JobSubscriber subs : localSubscribers) {
				try {
					subs.onResult(getType(), m_result_obj);
				} catch (Exception e) {
					sLogger.log(Level.WARNING, "Subscriber failed on " + getType() + " result", e);
				}
			}
		}
		// Clearing marks the job as no longer running for resumeJob.
		m_result_obj = null;
		return true;
	}
	
	public abstract String getType();
	public abstract void doWork() throws Exception;
	/*
	 * Create the result object the job fills in
	 */
	protected abstract Result createResultObj();
	
	/*
	 * Pause/resume system
	 */
	public final synchronized boolean isPaused() {
		return mResumeQueue != null;
	}
	
	public final synchronized void pauseJob(ExecutorService resumeQueue) {
		sLogger.fine("Pausing " + getType() + " job to wait for something");
		// Only records the executor; the caller must then return from doWork() and arrange for
		// resumeJob() to be called.
		mResumeQueue = resumeQueue;
	}
	
	public final synchronized void resumeJob() {
		if (mResumeQueue != null) {
			// Still running: leave it to the running thread, which picks this up in quickResume or
			// chainResume.
			if (m_result_obj != null) {
				sLogger.fine("resuming currently running job");
				mResumeReady = true;
			} else {
				sLogger.fine("resuming not running job");
				// Idle and paused: the pause is cleared before requeueing so a second resume does
				// nothing.
				ExecutorService resumeQueue = mResumeQueue;
				mResumeQueue = null;
				resumeQueue.execute(this);
			}
		}
	}
	
	/** Return true if resume is ready */
	public final synchronized boolean quickResume() {
		// Checked after each doWork(): a resume that came in during the work reruns doWork() on
		// the same thread with the same Result.
		if (mResumeReady) {
			mResumeReady = false;
			mResumeQueue = null;
			sLogger.fine("quick resuming");
			return true;
		}
		return false;
	}
	
	public final synchronized boolean chainResume() {
		// Covers a resume that arrived after quickResume returned false but while m_result_obj was
		// still set: requeue now.
		if (mResumeReady) {
			mResumeReady = false;
			m_result_obj = null;
			ExecutorService resumeQueue = mResumeQueue;
			mResumeQueue = null;
			resumeQueue.execute(this);
			sLogger.fine("chain resumed by adding to queue");
			return true;
		} else if (mResumeQueue != null) {
			sLogger.fine("chain resumed by assuming something else will resume");
			m_result_obj = null;
			return true;
		}
		return false;
	}
	
	/*
	 * Subscriber collection functions
	 */
	public final synchronized boolean addSubscriber(JobSubscriber subscriber) 
	{
		if (m_subscribers != null) {
			m_subscribers.add(subscriber);
			return true;
		}
		return false;
	}

	public final synchronized boolean waitForCompletion()
	{
		if (m_subscribers != null) {
			try {
				// Woken by notifyAll in flushSubscribers; an interrupt returns false.
				wait();
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	public final synchronized void removeSubscriber(JobSubscriber subscriber) 
	{
		if (m_subscribers != null)
			m_subscribers.remove(subscriber);
	}

	public synchronized Set<JobSubscriber> getSubscribers() {
		return m_subscribers;
	}
	
	private synchronized Set<JobSubscriber> flushSubscribers() {
		Set<JobSubscriber> set = m_subscribers;
		m_subscribers = null;
		notifyAll();
		return set;
	}

	@Override
	public final void run() 
	{
		long start_time = new Date().getTime();
		try {
			// Every run, including one after a resume, builds a fresh Result, so queueTime is
			// always measured from job creation.
			m_result_obj = createResultObj();
			m_result_obj.queueTime = start_time - m_creation_time;
			
			// An error recorded by onError from a parent job fails this run before any work.
			if (m_error_string != null && m_error_string.length() > 0) throw new Exception(m_error_string);
			// Repeats while resumes arrived during the work.
			do {
				doWork();
			} while (quickResume());
		} catch (Exception ex) {
			m_error_string = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			sLogger.log(Level.WARNING, "Exception during job run of type " + getType(), ex);
			
			if (ServerConfig.inDebugMode()) {
				StackTraceElement[] stackTrace = ex.getStackTrace();
				if (stackTrace.length > 0)
					m_error_string = String.format("%s -- %s", m_error_string, stackTrace[0].toString() );
			}
		} finally {
			m_result_obj.runTime = new Date().getTime() - start_time;
			// When sending is skipped for a pause, the job stays in its collection so later
			// callers with the same ID keep joining it.
			if (sendMessages()) {
				if (m_collection != null)
					m_collection.removeJob(m_job_id, this);
			} else 
				sLogger.fine("Skipping "  + getType() + " message send job to resume later");
			
		}
	}

	public static class JobCollection {
		HashMap<String, ServerJob> m_jobs = new HashMap<String, ServerJob>();
		
		public synchronized ServerJob addJobAndSubscribe(String job_id, ServerJob new_job, JobSubscriber subscriber) {
			ServerJob found_job = m_jobs.get(job_id);
			// new_job replaces the entry when none exists or the existing job has already sent
			// results and refuses the subscriber; otherwise the caller joins the existing job and
			// new_job is never queued.
			if (found_job == null || (subscriber != null && !found_job.addSubscriber(subscriber))) {
				m_jobs.put(job_id, new_job);
				new_job.m_collection = this;
				if (subscriber != null)
					new_job.addSubscriber(subscriber);
				ServerConfig.addToQueue(new_job);
				found_job = new_job;
			}
			return found_job;
		}

		public synchronized ServerJob addJob(ServerJob new_job) {
			ServerJob found_job = m_jobs.get(new_job.getID());
			// An existing job with the same ID wins and new_job is not queued.
			if (found_job == null) {
				m_jobs.put(new_job.getID(), new_job);
				new_job.m_collection = this;
				ServerConfig.addToQueue(new_job);
				found_job = new_job;
			}
			return found_job;
		}
 
		synchronized void removeJob(String jobID, ServerJob job) {
			// The two-argument remove drops the entry only if it still maps to this job, so a
			// replacement under the same ID stays registered.
			m_jobs.remove(jobID, job);
		}
	}
}
