/*
 * TrackInfoCallback for one AudioItem that fills the owner's track-info fields and then shows
 * dialog 2. Title and description come from the item; artist, album and year come from the read
 * info when there is any.
 */
package com.galrivio.idresabkrquran;

/**
 * Shows information about an item.
 *
 */
final class Audio133442_TrackTagsCallback implements TrackInfoCallback {
	final Audio133442 owner;
	final AudioItem item;
	
	Audio133442_TrackTagsCallback(Audio133442 owner_, 
                   AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// The finished fetch is cleared, as showTrackInfo does, so a saved state does not start it
		// again. Dialog 3 is removed first; dialog 2 is shown only after every field is set.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;					
		} else {
			// Without info, artist, album and year become empty strings rather than null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared on both branches so that a value left over from an earlier display does not show
		// alongside these tags.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.supportInvalidateOptionsMenu();
		owner.showDialog(2);
	} 
}
