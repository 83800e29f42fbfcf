package com.cyvotro.adelaide_uni.helpers;

/**
 * Interface for Async Task callback listener
 */
public interface BeaconThumbnailListener {
    /**
     * Called on the UI thread from onPostExecute; response is always the literal "done".
     */
    void beaconThumbnailTaskComplete(String response);
}
