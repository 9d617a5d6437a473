// Stand-in for the Moonlander library (Processing's binding to the GNU Rocket sync tracker; no
// registry serves it). It does not talk to the Rocket editor: it plays back the tracks of the
// sync file data/syncdata.rocket, in the editor's XML form, against the song's clock.
package moonlander.library;

import java.util.HashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {
	final PApplet applet;
	final MinimController controller;
	final Map<String, XML[]> tracks = new HashMap<>();
	double time, row;

	public Moonlander(PApplet applet, MinimController controller) {
		this.applet = applet;
		this.controller = controller;
	}

	/** Reads the sync tracks and plays the song. */
	public void start() {
		for (XML track : applet.loadXML("syncdata.rocket").getChildren("track")) {
			tracks.put(track.getString("name"), track.getChildren("key"));
		}
		controller.play();
	}

	/** Takes the current time and row from the song. */
	public void update() {
		time = controller.getTime();
		row = time * controller.rowsPerSecond;
	}

	public double getCurrentTime() {
		return time;
	}

	/** The track's value at the current row; 0 for a track the sync file lacks. */
	public double getValue(String name) {
		XML[] keys = tracks.get(name);
		if (keys == null || keys.length == 0) return 0;
		int k = 0;
		while (k + 1 < keys.length && keys[k + 1].getDouble("row") <= row) ++k;
		double value = keys[k].getDouble("value");
		double row0 = keys[k].getDouble("row");
		if (k + 1 == keys.length || row < row0) return value;
		double f = (row - row0) / (keys[k + 1].getDouble("row") - row0);
		switch (keys[k].getInt("interpolation")) {
			case 1: break; // linear
			case 2: f = f * f * (3 - 2 * f); break; // smooth
			case 3: f = f * f; break; // ramp
			default: f = 0; // step
		}
		return value + (keys[k + 1].getDouble("value") - value) * f;
	}
}
