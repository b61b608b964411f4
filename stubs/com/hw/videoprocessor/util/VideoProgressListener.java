package com.hw.videoprocessor.util;

/** Stand-in for VideoProcessor's progress listener: told the fraction done, 0 to 1. */
public interface VideoProgressListener {
    void onProgress(float progress);
}
