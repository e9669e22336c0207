package com.galrivio.idresabkrquran;

final class Audioplayer$16 implements CacheFetcher.Callback {
	final Audioplayer owner;
	final AudioItem item;
	Audioplayer$16(Audioplayer owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(CacheResult result) {
		Audioplayer.access$3300(owner, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message. Other errors are dropped silently.
		if (code == -3 || code == -1)
		{
			owner.lastErrorMessage = message;
		}
	}
}
