/*
 * Receives the outcome of an audio-selection request for one item: track info goes with the item
 * to the owner's processSelectionAndPlay, and some errors record the failing file name on the
 * owner.
 */
package com.mivorio.dev378700.app439881;

final           class     Audio55664AudioSelectionHandler implements Callbacks.AudioSelectionListener { 
    final AudioItem item;
    final Audio55664   owner;
    
    Audio55664AudioSelectionHandler(Audio55664 owner, AudioItem item) { 
    	this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        owner.processSelectionAndPlay(item, trackInfo2);
    }

    // remembers the file name for error codes -3 and -1
    @Override
    public final void onError(String filename, int errorCode) {
    	// Any other error code is ignored and leaves the previously stored name unchanged.
    	if (errorCode == -3 || errorCode == -1)
	        owner.lastFailedFilename  = filename;
    }
}
