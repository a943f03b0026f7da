/*
 * Tests CheckMemcache against a running memcached. The figures it reports are counted from its
 * first poll. A port with nothing listening leaves them at zero.
 */
package benchmark.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Runs against the memcached that stubs/start runs on 127.0.0.1:11211.
 */
public class CheckMemcacheTest {

	@Test
	public void hitsMissesAndGetsCountFromTheBaseline() throws Exception {
		CheckMemcache memcache = new CheckMemcache("127.0.0.1", 11211, System.currentTimeMillis());
		memcache.getStats();
		try (Socket memcached = new Socket("127.0.0.1", 11211)) {
			// The set stores the key, get check_key is one hit and get check_absent one miss, so
			// cmd_get rises by 2, giving {1, 1, 2}.
			memcached.getOutputStream().write("set check_key 0 0 1\r\nx\r\nget check_key\r\nget check_absent\r\n".getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(memcached.getInputStream()));
			// Each get's answer ends in END. Waiting for both makes memcached count them before
			// the second poll.
			for (int ends = 0; ends < 2; ) {
				ends += in.readLine().equals("END") ? 1 : 0;
			}
		}
		memcache.getStats();
		memcache.closeFile();
		assertArrayEquals(new double[]{1, 1, 2}, memcache.getHitRatio(), 0);
		// getStats writes one line on each call, and it was called twice.
		assertEquals(2, Files.readAllLines(Paths.get("memcached.log")).size());
	}

	@Test
	public void unreachableServerKeepsTheFigures() throws Exception {
		int closed;
		// Binding port 0 and closing it again yields a port that most likely refuses the connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		CheckMemcache memcache = new CheckMemcache("127.0.0.1", closed, System.currentTimeMillis());
		memcache.getStats();
		memcache.closeFile();
		// The only poll failed, so no baseline was set and ratio keeps its initial zeros.
		assertArrayEquals(new double[]{0, 0, 0}, memcache.getHitRatio(), 0);
	}
}
