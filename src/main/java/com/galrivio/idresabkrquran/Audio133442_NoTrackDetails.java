/*
 * Runnable that removes the owner's dialog 3 and then shows the item's title and description in
 * dialog 2, with the other track-info fields blanked. Unlike Audio133442_TrackTagsCallback, it
 * leaves the owner's trackInfoTask and pendingTrackInfoItem as they are.
 */
package com.galrivio.idresabkrquran;

/**
 * Shows the track information of an item without additional details.
 */
final class Audio133442_NoTrackDetails implements Runnable {
	final Audio133442 owner;
	final AudioItem item;
	
	Audio133442_NoTrackDetails(Audio133442 owner_, 
                   AudioItem item_) {
		owner = owner_;
		item = item_;
	}
		
	@Override
	public final void run() {
		// Same display as the track-info callback without info: only title and description are
		// filled, the rest set empty before dialog 2.
		owner.removeDialog(3);
		owner.supportInvalidateOptionsMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;					
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
