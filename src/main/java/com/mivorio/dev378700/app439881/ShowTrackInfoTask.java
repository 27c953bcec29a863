package com.mivorio.dev378700.app439881;

/** Shows the track info dialog for an item without any extra track info. */ 
 
final class ShowTrackInfoTask implements Runnable { 
    final AudioItem item;
    final Audio55664   owner;
    
    ShowTrackInfoTask(Audio55664 owner, AudioItem item) { 
    	this.owner = owner;
        this.item  = item;
    }
    
    @Override
    public final void run() {
        // dialog 3: loading track info
        owner.removeDialog(3);
        owner.removeChapterNumbersDialog();
        
        // Every credit is blanked so that no value from a previously shown item stays in the
        // dialog.
        owner.working_file        = item.uri;
        owner.working_composer    = "";
        owner.working_narrator    = "";
        owner.working_recorder    = "";
        owner.working_source_url  = "";
        owner.working_title       = item.title;
        
        owner.setTrackInfoViewValues();
        
        owner.trackInfoDialogShown = true;
        // dialog 2: track info
        owner.showDialog(2);
    }
}
