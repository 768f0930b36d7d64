package com.Syneza.Twain.Songs;

import android.widget.Toast;

final class Audio514837$19 implements Runnable {
	final Audio514837 audio;

	Audio514837$19(Audio514837 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure with a long toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
