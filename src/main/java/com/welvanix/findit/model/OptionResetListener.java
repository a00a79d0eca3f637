package com.welvanix.findit.model;

/**
 * Interface to listen for reset options event (such as when the user restores defaults from the "Options" dialog).
 */
public interface OptionResetListener {
    /**
     * Called when options are reset, so the implementor can redisplay the restored values.
     */
    public void handleReset();
}
