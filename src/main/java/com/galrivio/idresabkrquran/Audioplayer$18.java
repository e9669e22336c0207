package com.galrivio.idresabkrquran;

final class Audioplayer$18 implements Runnable {
	final Audioplayer owner;
	final AudioItem item;
	Audioplayer$18(Audioplayer owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fallback with no track info: the same fields as the info callback, with artist, album and
	 * URL left empty.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		Audioplayer.access$5300(owner);
		Audioplayer.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackRemoteUrl = "";
		owner.trackDescription = "";
		owner.trackImageUrl = item.imageURL;
		Audioplayer.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
