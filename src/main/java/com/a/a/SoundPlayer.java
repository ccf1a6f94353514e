/*
 * Loads every given sound resource into a one-stream SoundPool and plays each by its position in
 * the array. play sets that position's ready flag to false and resetReady sets every flag back to
 * true; the load-complete callback does nothing.
 */
package com.a.a;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public final class SoundPlayer implements SoundPool.OnLoadCompleteListener {
	public SoundPlayer(Context context, int[] soundIds) {
		this.context = context;
		loadSounds(soundIds);
	}

	private void loadSounds(int[] soundIds) {
		// At most one stream plays at a time (maxStreams 1), on the music stream.
		pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		pool.setOnLoadCompleteListener(this);
		sounds = new HashMap();
		for (int i = 0; i < soundIds.length; i++)
			sounds.put(Integer.valueOf(i), Integer.valueOf(pool.load(context,
					soundIds[i], 1)));

		ready = new boolean[soundIds.length];
		resetReady();
	}

	@Override
	public void onLoadComplete(SoundPool soundpool, int sampleId, int status) {
		
	}

	public final void resetReady() {
		int i = 0;
		for (int j = ready.length; i < j; i++)
			ready[i] = true;

	}

	public final void play(int number) {
		// Plays once (loop 0) at full volume and normal rate; an index outside the map gives null
		// here, and intValue then throws NullPointerException.
		pool.play(((Integer) sounds.get(Integer.valueOf(number)))
				.intValue(), 1.0F, 1.0F, 0, 0, 1.0F);
		ready[number] = false;
	}

	private SoundPool pool;
	private Context context;
	private HashMap sounds;
	private boolean ready[];
}
