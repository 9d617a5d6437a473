import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/** Phase 2 ends the program: the real exit(), in a child JVM started near the end of the song. */
class ExitTest {
	@Test
	void phase2EndsTheProgram() throws Exception {
		File out = File.createTempFile("kuutamo", ".log");
		out.deleteOnExit();
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ExitTest")
				.redirectErrorStream(true).redirectOutput(out).start();
		try {
			assertTrue(child.waitFor(300, TimeUnit.SECONDS), "the program ends by itself");
		} finally {
			child.destroyForcibly();
		}
		assertEquals(0, child.exitValue());
		List<String> lines = Files.readAllLines(out.toPath());
		assertTrue(lines.contains("ended at phase 2"), String.join("\n", lines.subList(Math.max(0, lines.size() - 20), lines.size())));
	}

	/** Starts the demo and cues the song to 118 s, two seconds before phase 2. */
	public static void main(String[] args) throws InterruptedException {
		kuutamo demo = new kuutamo();
		Runtime.getRuntime().addShutdownHook(new Thread(
				() -> System.out.println("ended at phase " + (int) demo.moonlander.getValue("phase"))));
		PApplet.runSketch(new String[] { "kuutamo" }, demo);
		while (demo.frameCount < 1) Thread.sleep(100);
		demo.song.cue(118_000);
	}
}
