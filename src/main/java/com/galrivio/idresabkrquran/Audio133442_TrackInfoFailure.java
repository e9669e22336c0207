/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, using the owning screen as the toast's Context.
 */
package com.galrivio.idresabkrquran;

import android.widget.Toast;

/**
 * Shows an error when the track info could not be obtained.
 */
final class Audio133442_TrackInfoFailure implements Runnable {
	final Audio133442 owner;
	
	Audio133442_TrackInfoFailure(Audio133442 owner_) {
		owner = owner_;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed; the track-info fields and showingTrackInfo are left unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
	}
}
