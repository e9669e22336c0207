package com.galrivio.idresabkrquran;

final class Audioplayer$17 implements TrackInfoCallback {
	final Audioplayer owner;
	final AudioItem item;
	Audioplayer$17(Audioplayer owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo localTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer.access$5300(owner);
		owner.trackTitle = item.title;
		// With null info, artist, album and remote URL become empty. Title and image always come
		// from the item.
		if (localTrackInfo != null) {
			owner.trackArtist = localTrackInfo.artist;
			owner.trackAlbum = localTrackInfo.album;
			owner.trackRemoteUrl = localTrackInfo.remoteURL;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackRemoteUrl = "";
		}
		owner.trackDescription = "";
		owner.trackImageUrl = item.imageURL;
		Audioplayer.access$5100(owner);
		owner.trackInfoReady = true;
		Audioplayer.access$5500(owner);
		owner.showDialog(2);
	}
}
