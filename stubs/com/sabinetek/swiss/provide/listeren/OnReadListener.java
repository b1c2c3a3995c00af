package com.sabinetek.swiss.provide.listeren;

/** Stand-in for the sabinetek mic SDK's recording reader: PCM blocks, then the end. */
public interface OnReadListener {
    void onRead(byte[] buffer, long length, long currentDuration);

    void onReadEnd();
}
