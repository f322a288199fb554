/*
 * Tracks one long-running job with finished and cancelled flags, a start time and two progress
 * counters. cancel also sets finished, so a loop that only polls isFinished still stops, and clear
 * resets everything and restarts the clock so an instance can be reused.
 */
package net.eldenix.arthdr;

public class JniProgress {
    boolean mFinished;
    boolean mCancelled;
    long startTime;
    int mMainProgress;
    int mSecondaryProgress;
    public JniProgress() {
        mFinished = false;
        mCancelled = false;
        startTime = System.currentTimeMillis();
        mMainProgress = 0;
        mSecondaryProgress = 0;
    }
    public void clear() {
        mFinished = false;
        mCancelled = false;
        mMainProgress = 0;
        mSecondaryProgress = 0;
        startTime = System.currentTimeMillis();
    }
    public void finish() {
        mFinished = true;
    }
    public void cancel() {
        mCancelled = true;
        mFinished = true;
    }
    public boolean isFinished() {
        return mFinished;
    }
    public boolean isCancelled() {
        return mCancelled;
    }
}
