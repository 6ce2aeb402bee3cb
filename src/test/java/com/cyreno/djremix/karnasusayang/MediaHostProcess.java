/*
 * Starts the media host under stubs/ as a separate JVM, using the same java binary as the tests.
 * It blocks until the host prints its first line, then drains the rest of its output into log on a
 * daemon thread. close destroys the process and waits for it to exit. Tests open it in
 * try-with-resources around the steps that need HTTP from the host.
 */
package com.cyreno.djremix.karnasusayang;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the stand-in media host of stubs/ as its own program, and keeps what it logs. */
final class MediaHostProcess implements AutoCloseable {
	/**
	 * A CopyOnWriteArrayList, so tests can read the log while the reader thread is still adding
	 * lines.
	 */
	final List<String> log = new CopyOnWriteArrayList<String>();
	private final Process process;

	MediaHostProcess() throws IOException, InterruptedException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// stderr is merged into stdout so that a single reader sees every line, including startup
		// errors.
		process = new ProcessBuilder(java, "stubs/mediahost/MediaHost.java").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// This blocks until the host prints a line. Nothing continues before it says it is
		// serving.
		String first = out.readLine();
		// null means the host exited before printing anything; the exception message carries the
		// line that was read.
		if (first == null || !first.startsWith("media host on")) {
			process.destroy();
			throw new IOException("media host did not start: " + first);
		}
		// Reading until end of stream stops the host from blocking on a full output pipe. The loop
		// ends when close destroys the process.
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) {
					log.add(line);
				}
			} catch (IOException e) {
				// the host stopped
			}
		});
		// A daemon thread does not keep the test JVM alive if close is never called.
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
