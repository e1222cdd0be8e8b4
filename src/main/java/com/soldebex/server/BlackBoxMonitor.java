package com.soldebex.server;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * The monitor job is in some ways a sibling of the server jobs and
 * used to keep track of how well the server is handling basic requests.
 * At present, this is simply done with a "probeJob" which is an empty
 * ServerJob that is run by the job manager. Once this job is complete,
 * we will check for the time it took from start to finish. If this time
 * is deemed too long, the server is marked unhealthy.
 **/
public class BlackBoxMonitor implements JobSubscriber
{
	static int                 sProbeRate=500;
	
	/**
	 * Half-lives are in milliseconds. Index i here matches index i of the EMA arrays and of
	 * PerfInfo.
	 */
	static final double[] sHalfLives = new double[]{ sProbeRate, 2000,5000,30000,60000};
	static       double[] sEmaAlpha;
	final static double sbasicallyZero = 1.25e-05;
	
	private static final Logger 		  sLogger = Logger.getLogger("Monitor");

	double[]                  mQueueTime;
	double[]                  mErrorRate;
	
	boolean      		     mShouldContinue=true;
	
	long                     mProbeCount      =0;
	Date                     lastProbeStart = null;
	
	AtomicBoolean 			 mIsHealthy = new AtomicBoolean();
	
	volatile Boolean         mForcedStatus=null;
	
	static public void initialize()
	{
        sEmaAlpha = new double[sHalfLives.length];
        for(int i=0;i<sHalfLives.length;++i)
        {
            // An old sample's weight halves after one half-life of probes. For example, half-life
            // 2000 at rate 500 gives 1-0.5^0.25 ≈ 0.159, and half-life 500 gives 0.5. This must
            // run before the first probe completes, or updateQueueTime finds sEmaAlpha null.
            sEmaAlpha[i]=1.0-Math.pow(0.5,sProbeRate/sHalfLives[i]);
        }
	}
	
	BlackBoxMonitor()
	{
		mIsHealthy.set(true);
		mQueueTime      = new double[sHalfLives.length];
		mErrorRate		= new double[sHalfLives.length];
		
		for(int i=0;i<mQueueTime.length;++i)
		{
			mQueueTime[i]=0;
			mErrorRate[i]=0;
		}
		
		createTimedProbe();
	}


    synchronized public PerfInfo getPerfInfo()
    {
    	PerfInfo ret = new PerfInfo();

    	for(int i=0;i<mQueueTime.length;++i)
    	{
    		// Values below sbasicallyZero are reported as 0.
    		ret.queueTime[i]= mQueueTime[i]<sbasicallyZero ? 0 : mQueueTime[i];
    		ret.errorRate[i]= mErrorRate[i]<sbasicallyZero ? 0 : mErrorRate[i];
    	}
    	return ret;
    }

    /******** internal helpers **************/
	synchronized BlackBoxServerJobs.QueueProbeJob CreateProbeJob()
	{
		// At most one probe is outstanding. While it is pending, each tick records the elapsed
		// time as a sample instead of starting another probe.
		if(lastProbeStart!=null)
		{
			Date startDate = lastProbeStart;
			// in this case, something is not finishing in the queue. We update server status
			// with the time elapsed so far
    		updateQueueTime((new Date().getTime()-lastProbeStart.getTime()),0);
    		// updateQueueTime clears lastProbeStart, so it is restored here. Later samples keep
    		// measuring from the original start.
    		lastProbeStart = startDate; // reinit start
    		return null;
		}
		lastProbeStart = new Date();
		return new BlackBoxServerJobs.QueueProbeJob(nextJobID());
		
	}

	synchronized String nextJobID()
	{
		++mProbeCount;
		return "probe"+mProbeCount;
	}

    synchronized void terminate()
    {
    	mShouldContinue = false;
    }
    
    //////////////// getters /////////////////////
    synchronized boolean shouldContinue()
    {
    	return mShouldContinue;
    }
    
	private void createTimedProbe()
	{
		ServerConfig.addRepeatedTask(new TimedProbeTask(this),sProbeRate);
	}
	
	private synchronized void updateQueueTime(double t,double errVal)
	{
		lastProbeStart=null;
		for(int i=0;i<mQueueTime.length;++i)
		{
			 mQueueTime[i] = mQueueTime[i]*(1.0-sEmaAlpha[i]) + sEmaAlpha[i]*t;
			 mErrorRate[i] = mErrorRate[i]*(1.0-sEmaAlpha[i]) + sEmaAlpha[i]*errVal;
		}
		
		// Indices 1..4 are the 2s, 5s, 30s and 60s averages. The server is unhealthy if the 60s
		// average is at least 300ms, or if the 30s average is at least 300ms and shorter windows
		// are rising above longer ones.
		boolean newState = !((mQueueTime[4]>=300) || ((mQueueTime[3]>=300) && (mQueueTime[2]>mQueueTime[3]) && (mQueueTime[1]>mQueueTime[2])));
		// getAndSet makes only transitions get logged.
		if(newState!=mIsHealthy.getAndSet(newState))
		{
			sLogger.info("Health status changed, became "+((newState)?"healthy":"unhealthy"));
		}
	}

	public boolean isHealthy()
	{
		// A forced status overrides the measured one. Setting it to null returns to measured
		// health.
		Boolean forced = mForcedStatus;
		if(forced!=null)return forced;
		return mIsHealthy.get();
	}
	
	public void setForcedHealthStatus(Boolean val)
	{
		mForcedStatus = val;
	}
	
	/**************JobSubscriber **********/

    public void onResult(String job_type,Object result_data)
    {
        ServerJob.Result result = (ServerJob.Result)result_data;
    	// A sample is queue time plus run time, with error value 0 on success and 1 on failure.
    	updateQueueTime(result.queueTime+result.runTime,0);
    }

    public void onError(String job_t,Object error_result,Object result_data)
    {
        System.err.println("Error running queue probe job: "+error_result.toString());
        ServerJob.Result result = (ServerJob.Result)result_data;
    	updateQueueTime(result.queueTime+result.runTime,1);
    }
    
    /////////////////////////////////////////
    ////////// internal helper classes /////
    //////////////////////////////////////
    static class TimedProbeTask implements Runnable
    {
    	final BlackBoxMonitor mParent;
    	
    	TimedProbeTask(BlackBoxMonitor parent)
    	{
    		mParent = parent;
    	}

    	public void run()
    	{
    		// Runs every sProbeRate ms. A null job means the previous probe is still pending.
    		BlackBoxServerJobs.QueueProbeJob job = mParent.CreateProbeJob();
    		if(job!=null)
    		{
	            ServerJob.s_active_jobs.addJobAndSubscribe(job.getID(), job, mParent);
    		}
    	}
	}
    
    static class PerfInfo
    {
    	double queueTime[] = new double[sHalfLives.length];
    	double errorRate[] = new double[sHalfLives.length];
    }
    
    
}
