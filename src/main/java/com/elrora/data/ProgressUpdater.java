package com.elrora.data;

/**
 * isCancelled lets the running operation check for cancellation between progress updates.
 */
public interface ProgressUpdater {
    /**
     * Set the operation to "marquee".
     */
    void setMarquee();

    /**
     * Update the value of the progress notification
     */
    void updateProgress(int value);

    /**
     * Return a value indicating if the operation has been cancelled
     */
    boolean isCancelled();
}
