/*
 * Receives a download's outcome with its package name and request id.
 */
package com.appsalib.downlodmanager;

public interface IDownloadState {
    int STATE_DONE = 16;
    int STATE_FAILED = 32;

    void onStateChanged(String pkg, int state, int requestId);
}
