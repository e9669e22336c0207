package com.galrivio.idresabkrquran;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
	final Audioplayer owner;
	Audioplayer$19(Audioplayer owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
