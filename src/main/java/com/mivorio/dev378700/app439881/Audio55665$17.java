package com.mivorio.dev378700.app439881;

final class Audio55665$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio55665 outer;

	Audio55665$17(Audio55665 audio55665, AudioItem item) {
		this.outer = audio55665;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio55665.access$5300(outer);
		outer.infoFileName = this.item.fileName;
		if (info != null) {
			outer.infoTitle = info.title;
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoDescription = this.item.description;
		Audio55665.access$5100(outer);
		outer.infoDialogRequested = true;
		Audio55665.access$5500(outer);
		outer.showDialog(2);
	}

}
