package com.soldebex.server;

public interface JobSubscriber {
    void onResult(String reason, Object res);

    void onError(String reason, Object res, Object msg);
}
