package benchmark.io;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

/**
 * One log file, created or emptied when opened, written a line at a time.
 */
public class LogWriter {

	private final PrintWriter writer;

	public LogWriter(String file) {
		try {
			writer = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized void writeToFile(String line) {
		writer.print(line + "\n");
	}

	public synchronized void closeFile() {
		writer.close();
	}
}
