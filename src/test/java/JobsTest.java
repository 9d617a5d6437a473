/*
 * Each test borrows the one running Demo window from Demo.started() and holds its monitor
 * throughout. at() cues the song and waits for a frame drawn at that time. The assertions then
 * read what Demo noted during that frame (pumps, cubes, spheres, texts, counters), or a value
 * captured by a task that runs at the frame's end. at() and waitFrames() release the lock only
 * inside wait(), so draw() cannot clear the notes while they are being checked.
 */
import static org.junit.jupiter.api.Assertions.*;

import ddf.minim.AudioMetaData;
import ddf.minim.AudioSample;
import ddf.minim.Minim;
import ddf.minim.javasound.JSMinim;
import ddf.minim.spi.AudioOut;

import org.junit.jupiter.api.Test;

/** One test a job of the demo, on the running sketch, its data and the sync stand-in. */
class JobsTest {
	final Demo demo;

	JobsTest() throws InterruptedException {
		demo = Demo.started();
	}

	@Test
	void startOpensTheWindowAndPlaysTheSongAsTheClock() throws InterruptedException {
		synchronized (demo) {
			demo.at(1);
			assertEquals(1440, demo.width);
			assertEquals(900, demo.height);
			assertTrue(demo.song.isPlaying());
			assertNotNull(demo.text[6]);
			assertEquals(demo.img.width, demo.tex.width);
			float t = demo.time();
			demo.waitFrames(3);
			assertTrue(demo.time() > t, "the sync time follows the song");
		}
	}

	@Test
	void syncTracksAreReadAtTheSongsRow() throws InterruptedException {
		synchronized (demo) {
			demo.at(10);
			// The frame lands a little after the cue, so the clock is only checked to within 3
			// seconds.
			assertEquals(10, demo.time(), 3);
			assertEquals(2, demo.moonlander.getValue("textNum"));
			// textX is expected to move linearly with the song, so the same row's time is used on
			// both sides.
			assertEquals(0.1 + 0.4 * demo.time() / 32, demo.moonlander.getValue("textX"), 1e-3);
		}
	}

	@Test
	void bassOverTheThresholdPumpsTheWater() throws InterruptedException {
		synchronized (demo) {
			demo.at(1); // thresh 1000
			assertEquals(0, demo.pumps.size());
			demo.at(10); // thresh -1
			assertEquals(1, demo.pumps.size());
			float[] pump = demo.pumps.get(0);
			float t = demo.time();
			// The pump centre may lie up to 0.2 off the sine and cosine path in each coordinate.
			assertEquals(Math.sin(t / Math.PI) * 0.3, pump[0], 0.2 + 1e-4);
			assertEquals(Math.cos(t / 5.0) * 0.3, pump[1], 0.2 + 1e-4);
			assertEquals(1000, pump[2]);
			assertTrue(pump[3] >= 0.1f * 0.2f && pump[3] <= 0.1f * 0.4f, "strength pump x 0.2..0.4");
		}
	}

	@Test
	void waterMovesAndIsWireframeFrom75To114() throws InterruptedException {
		synchronized (demo) {
			float[][][] heights = new float[2][][];
			// The heights are copied inside the task, at the end of the 70 s frame, and again one
			// frame later. A deep copy is needed because update() changes the rows in place.
			demo.at(70, () -> heights[0] = copy(demo.ARR));
			assertTrue(demo.FILL);
			demo.waitFrames(1);
			heights[1] = copy(demo.ARR);
			assertFalse(java.util.Arrays.deepEquals(heights[0], heights[1]));
			boolean[] stroke = new boolean[1];
			// The stroke is read in the task, right after super.draw(), while the graphics state
			// is still the one the frame left.
			demo.at(80, () -> stroke[0] = demo.g.stroke && demo.g.strokeColor == 0xFFFFFFFF);
			assertFalse(demo.FILL);
			assertTrue(stroke[0], "white wireframe");
		}
	}

	@Test
	void moonAndScrollingCloudsHiddenInPhases3And4AndWireframe() throws InterruptedException {
		synchronized (demo) {
			int w = demo.tex.width;
			demo.at(40);
			assertTrue(demo.spheres.contains(8f), "the moon");
			assertEquals(1, demo.cloudQuads);
			demo.at(40, () -> {
				// Each pixel is set to its own index, so after scrolling its value shows where it
				// came from.
				for (int k = 0; k < demo.tex.pixels.length; ++k) demo.tex.pixels[k] = k;
			});
			int frame = demo.frames;
			demo.waitFrames(1);
			// Several frames may be drawn before this thread gets the lock back, so the shift is
			// counted rather than assumed to be 1.
			int shift = demo.frames - frame;
			for (int k = 0; k < w; ++k) {
				// For example, with w = 3 and shift 1, the second row reads 4, 5, 3.
				assertEquals(w + (k + shift) % w, demo.tex.pixels[w + k], "one pixel left a frame");
			}
			demo.at(50);
			assertEquals(0, demo.cloudQuads);
			demo.at(56);
			assertEquals(0, demo.cloudQuads);
			demo.at(80);
			assertEquals(0, demo.cloudQuads);
		}
	}

	@Test
	void rocketsFlyToTheMoonForTenSeconds() throws InterruptedException {
		synchronized (demo) {
			demo.at(20);
			assertFalse(demo.spheres.contains(0.1f));
			demo.at(30);
			float t = demo.time();
			int flying = 0;
			// Each rocket whose start lies within the last 10 s should draw one sphere of radius
			// 0.1.
			for (float start : demo.init_time) if (t > start && t < start + 10) ++flying;
			assertTrue(flying > 0);
			assertEquals(flying, demo.spheres.stream().filter(r -> r == 0.1f).count());
			demo.at(46);
			assertFalse(demo.spheres.contains(0.1f));
		}
	}

	@Test
	void cubeFractalFrom45To114() throws InterruptedException {
		synchronized (demo) {
			demo.at(40);
			assertEquals(0, demo.cubes.size());
			demo.at(50);
			// 1555 = 1 + 6 + 36 + 216 + 1296: a root cube and four levels, each cube having six
			// children.
			assertEquals(1555, demo.cubes.size());
			assertEquals(4, demo.cubes.get(0).size(), 0.5);
			demo.at(116);
			assertEquals(0, demo.cubes.size());
		}
	}

	@Test
	void blockGridInPhases3And4() throws InterruptedException {
		synchronized (demo) {
			demo.at(50);
			// 48 columns by 27 rows gives 1296 colour blocks.
			assertEquals(48 * 27, demo.colorBlocks);
			demo.at(56);
			assertEquals(48 * 27, demo.colorBlocks);
			demo.at(62);
			assertEquals(0, demo.colorBlocks);
		}
	}

	@Test
	void textNumPicksTheRipplingText() throws InterruptedException {
		synchronized (demo) {
			demo.at(10);
			assertEquals(1, demo.texts.size());
			float[] text = demo.texts.get(0);
			assertEquals(2, text[3]);
			// drawText receives the sync values scaled by 960 and 540.
			assertEquals(demo.moonlander.getValue("textX") * 960, text[0], 1e-3);
			assertEquals(demo.moonlander.getValue("textY") * 540, text[1], 1e-3);
			assertEquals(demo.moonlander.getValue("textRipple") * 540, text[2], 1e-3);
			demo.at(40);
			assertEquals(0, demo.texts.size());
		}
	}

	@Test
	void phase1TriggersTheExplosionOnce() throws InterruptedException {
		synchronized (demo) {
			AudioSample boom = demo.explosion;
			// The AudioSample constructor needs a real output, so one is opened. Only trigger() is
			// counted.
			Counting counting = new Counting(new JSMinim(demo).getAudioOutput(Minim.MONO, 512, 44100, 16));
			demo.explosion = counting;
			try {
				demo.at(113);
				assertEquals(0, counting.triggers);
				// The wait for one more frame checks that the trigger does not repeat on the
				// following frame.
				demo.at(114.2f);
				demo.waitFrames(1);
				assertEquals(1, counting.triggers, "once as phase turns 1");
			} finally {
				demo.explosion = boom;
			}
		}
	}

	/**
	 * Cloning only the outer array would share the rows, so each row is cloned.
	 */
	static float[][] copy(float[][] a) {
		float[][] b = new float[a.length][];
		for (int i = 0; i < a.length; ++i) b[i] = a[i].clone();
		return b;
	}

	/** Counts the triggers of the explosion sample. */
	static class Counting extends AudioSample {
		int triggers;

		Counting(AudioOut out) {
			super(out);
		}

		public void trigger() {
			++triggers;
		}

		/**
		 * The remaining methods return empty values, since only trigger() is exercised.
		 */
		public void stop() {}
		public float[] getChannel(int channel) { return null; }
		public int length() { return 0; }
		public AudioMetaData getMetaData() { return null; }
	}
}
