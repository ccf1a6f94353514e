/*
 * Plays one music resource through a MediaPlayer, looping at full volume; stop releases the player
 * and clears it, and from then on play, pause, stop and reset do nothing, as they also do if
 * create returned null.
 */
package com.a.a;

import android.media.MediaPlayer;

import com.veltaTra.GameMidlet;

public final class MusicTrack {
		public MusicTrack(GameMidlet context, int resId) {
			player = MediaPlayer.create(context, resId);
		}

		public final void play() {
			if (player != null) {
				player.setVolume(1.0F, 1.0F);
				player.setLooping(true);
				player.start();
			}
		}

		public final void pause() {
			if (player != null && player.isPlaying())
				player.pause();
		}

		public final void stop() {
			if (player != null) {
				if (player.isPlaying())
					player.stop();
				player.release();
				player = null;
			}
		}

		public final void reset() {
			if (player != null)
				player.reset();
		}

		private MediaPlayer player;
}
