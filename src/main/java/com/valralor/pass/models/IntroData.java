/*
 * Holds an Intro together with the AudioPlayerFragment and LazyMediaPlayer used to play its audio.
 */
package com.valralor.pass.models;

import com.valralor.pass.helpers.LazyMediaPlayer;
import com.valralor.pass.views.AudioPlayerFragment;

public class IntroData {
	public Intro intro;
	public AudioPlayerFragment player;
	public LazyMediaPlayer mediaPlayer;
	
	public IntroData(Intro anIntro, AudioPlayerFragment aPlayer, LazyMediaPlayer aMediaPlayer) {
		intro = anIntro;
		player = aPlayer;
		mediaPlayer = aMediaPlayer;
	}
}
