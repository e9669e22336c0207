/*
 * Downloads callback for one item's live-stream statistics fetch. onResult hands the result,
 * paired with the item captured at construction, to owner.showTrackInfo, and onFailure may store
 * the failed URL in owner.lastBadUrl. The listener keeps no state of its own beyond the owner and
 * the item.
 */
package com.galrivio.idresabkrquran;

/**
 * Receives the result of a live stream's statistics fetch for an audio item.
 */
final class Audio133442_StreamStatsListener implements Downloads.ResultListener {
	final Audio133442 owner;
	final AudioItem item;
	
	Audio133442_StreamStatsListener(Audio133442 owner_, 
                   AudioItem item_) {
		owner = owner_;
		item = item_;
	}
		
	/**
	 * Called with the fetched statistics, or with the empty result after a failure.
	 * @param result The result to process.
	 */
	@Override
	public final void onResult(final CacheResult result) {
		// The result goes to the owner together with the item this listener was created for.
		owner.showTrackInfo(item, result);
	}

	/**
	 * Called when the fetch fails, before onResult.
	 * @param url The URL that failed to fetch.
	 * @param resultCode An integer specifying the failure condition.
	 */
	@Override
	public final void onFailure(final String url, 
                                final int resultCode) {
		// Only these two codes record the URL in lastBadUrl; every other failure is ignored.
		if (resultCode == Downloads.NOT_STATISTICS || 
            resultCode == Downloads.FETCH_FAILED) {
			// Only the latest such URL is kept; a later matching failure overwrites it.
			owner.lastBadUrl = url;
		}
	}
}
