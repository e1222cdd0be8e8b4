/*
 * Callback pair for a job's outcome: typed result, or typed error with result.
 */
package com.soldebex.server;

public interface JobSubscriber {
    void onResult(String type, Object result);

    void onError(String type, Object error, Object result);
}
