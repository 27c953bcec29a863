/*
 * Handles loaded track info for one item: it closes the loading and chapter-number dialogs, fills
 * the owner's working fields from the item and the info, refreshes the views and shows the track
 * info dialog. The fields are set before setTrackInfoViewValues runs, since it comes after them.
 */
package com.mivorio.dev378700.app439881;

final class Audio55664TrackInfoLoadedCallback implements TrackInfoCallback { 
    final         AudioItem item;
    final Audio55664 owner;
    
    Audio55664TrackInfoLoadedCallback(Audio55664 owner, AudioItem item) { 
    	this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3: loading track info
        owner.removeDialog(3);
        owner.removeChapterNumbersDialog();
        
        owner.working_file = item.uri;
        
        // A null result blanks all four fields so values from an earlier item are not shown; the
        // source URL is blank in either case.
        if (trackInfo == null) {
            owner.working_composer    =
            owner.working_narrator    =
            owner.working_recorder    =
            owner.working_source_url  = "";
            
        } else {
            owner.working_composer    = trackInfo.composer;
            owner.working_narrator    = trackInfo.narrator;
            owner.working_recorder    = trackInfo.recorder;
            owner.working_source_url  = "";
        }
        
        owner.working_title       = item.title;

        owner.setTrackInfoViewValues();
        
        owner.trackInfoDialogShown = true;
        // dialog 2: track info
        owner.showDialog(2);
    }
}
