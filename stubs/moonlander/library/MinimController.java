// Stand-in for the Moonlander library's MinimController (no registry serves that library):
// the song's position is the sync clock.
package moonlander.library;

import ddf.minim.AudioPlayer;

public class MinimController {
	final AudioPlayer song;
	final double rowsPerSecond;

	public MinimController(AudioPlayer song, double bpm, int rowsPerBeat) {
		this.song = song;
		this.rowsPerSecond = bpm / 60 * rowsPerBeat;
	}

	void play() {
		song.play();
	}

	double getTime() {
		return song.position() / 1000.0;
	}
}
