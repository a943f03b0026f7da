package benchmark.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Polls a memcached server's statistics and logs its hits, misses and gets since the first poll
 * to memcached.log.
 */
public class CheckMemcache {

	static final List<String> NAMES = List.of("get_hits", "get_misses", "cmd_get");

	String ip;
	int port;
	long timer_start;
	LogWriter log = new LogWriter("memcached.log");
	double[] baseline;
	double[] ratio = {0, 0, 0};

	public CheckMemcache(String ip, int port, long timer_start) {
		this.ip = ip;
		this.port = port;
		this.timer_start = timer_start;
	}

	/**
	 * Reads get_hits, get_misses and cmd_get. The first figures read are the baseline; when the
	 * server can't be reached, the last figures stay.
	 */
	public synchronized void getStats() {
		double[] stats = new double[3];
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, port), 2000);
			socket.setSoTimeout(2000);
			OutputStream out = socket.getOutputStream();
			out.write("stats\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			for (String line; !"END".equals(line = in.readLine()); ) {
				if (line == null) {
					throw new IOException("no END in the answer to stats");
				}
				String[] stat = line.split(" ");
				int i = NAMES.indexOf(stat[1]);
				if (i >= 0) {
					stats[i] = Double.parseDouble(stat[2]);
				}
			}
			if (baseline == null) {
				baseline = stats;
			}
			for (int i = 0; i < 3; i++) {
				ratio[i] = stats[i] - baseline[i];
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("Cannot read the statistics of memcached at " + ip + ":" + port + ": " + e);
		}
		log.writeToFile(String.format("%.3f %.0f %.0f %.0f", (System.currentTimeMillis() - timer_start) / 1000.0,
				ratio[0], ratio[1], ratio[2]));
	}

	/**
	 * @return hits, misses and gets since the baseline
	 */
	public synchronized double[] getHitRatio() {
		return ratio.clone();
	}

	public void closeFile() {
		log.closeFile();
	}
}
