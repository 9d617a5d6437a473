import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

/**
 * kuutamo started as main starts it, one window for all tests, noting some of the calls that a
 * frame makes. exit() does nothing, so that the test JVM lives on; ExitTest runs the real one.
 */
class Demo extends kuutamo {
	private static Demo demo;

	int frames, colorBlocks, cloudQuads;
	final List<float[]> pumps = new ArrayList<>();
	record Box(float size, int fill) {}
	final List<Box> cubes = new ArrayList<>(); // box(w, h, d), which cube() draws
	final List<Box> blocks = new ArrayList<>(); // box(size), which the grid draws
	final List<Float> spheres = new ArrayList<>();
	final List<float[]> vertices = new ArrayList<>();
	final List<float[]> texts = new ArrayList<>(); // left, top, ripple, text number
	private Runnable task;

	static synchronized Demo started() throws InterruptedException {
		if (demo == null) {
			demo = new Demo();
			PApplet.runSketch(new String[] { "kuutamo" }, demo);
			synchronized (demo) {
				demo.waitFrames(1);
			}
		}
		return demo;
	}

	public synchronized void draw() {
		forget();
		super.draw();
		if (task != null) {
			forget();
			task.run();
			task = null;
		}
		++frames;
		notifyAll();
	}

	/** Each frame, and a task after it, has its own notes. */
	private void forget() {
		pumps.clear();
		cubes.clear();
		blocks.clear();
		spheres.clear();
		vertices.clear();
		texts.clear();
		colorBlocks = 0;
		cloudQuads = 0;
	}

	/** Cues the song to the time, then waits for a frame drawn there, running the task at its end. */
	synchronized void at(float seconds, Runnable task) throws InterruptedException {
		song.cue((int) (seconds * 1000));
		if (!song.isPlaying()) song.play();
		this.task = task;
		waitFrames(1);
	}

	synchronized void at(float seconds) throws InterruptedException {
		at(seconds, null);
	}

	/** Waits, holding the lock, until n more frames have been drawn. */
	void waitFrames(int n) throws InterruptedException {
		int until = frames + n;
		long deadline = System.currentTimeMillis() + 120_000;
		while (frames < until) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("no frame drawn");
			wait(1000);
		}
	}

	float time() {
		return (float) moonlander.getCurrentTime();
	}

	public void exit() {}

	public void pump(float x0, float y0, float rad, float amp) {
		pumps.add(new float[] { x0, y0, rad, amp });
		super.pump(x0, y0, rad, amp);
	}

	public void colorBlocks(int ix, int iy, float x, float y, float bass, float t) {
		++colorBlocks;
		super.colorBlocks(ix, iy, x, y, bass, t);
	}

	public void drawText(float left, float top, float ripple, processing.core.PImage img) {
		texts.add(new float[] { left, top, ripple, java.util.Arrays.asList(text).indexOf(img) });
		super.drawText(left, top, ripple, img);
	}

	public void box(float size) {
		blocks.add(new Box(size, g.fillColor));
		super.box(size);
	}

	public void box(float w, float h, float d) {
		cubes.add(new Box(w, g.fillColor));
		super.box(w, h, d);
	}

	public void sphere(float r) {
		spheres.add(r);
		super.sphere(r);
	}

	public void texture(processing.core.PImage image) {
		if (image == tex) ++cloudQuads;
		super.texture(image);
	}

	public void vertex(float x, float y, float z, float u, float v) {
		vertices.add(new float[] { x, y, u, v });
		super.vertex(x, y, z, u, v);
	}
}
