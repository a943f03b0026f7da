/*
 * Checks doGET's status code, body size and cache-hit flag against a running wiki. Also checks its
 * return for a server that never answers and for a port that refuses.
 */
package benchmark.mediawiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Runs against stubs/start's stand-in wiki on 127.0.0.1:18080, whose cache is the memcached on
 * 11211.
 */
public class MediaWikiTest {

	@Test
	public void getGivesStatusSizeAndHitAfterMiss() throws Exception {
		try (Socket memcached = new Socket("127.0.0.1", 11211)) {
			// flush_all empties the cache so the first request is a miss; reading the reply waits
			// until memcached has handled it.
			memcached.getOutputStream().write("flush_all\r\n".getBytes());
			memcached.getInputStream().read(new byte[16]);
		}
		MediaWiki wiki = new MediaWiki("127.0.0.1", 18080, 2000);
		assertTrue(wiki.doGET("http://127.0.0.1/wiki/Main_Page"));
		assertEquals(200, wiki.lastResponseCode);
		assertEquals(123, wiki.lastResponseSize);
		assertFalse(wiki.squid_hit);
		// A bare path names the same page as the absolute URL above, so this request is a cache
		// hit.
		assertTrue(wiki.doGET("/wiki/Main_Page"));
		assertTrue(wiki.squid_hit);
		assertTrue(wiki.doGET("/wiki/No_such_page"));
		assertEquals(404, wiki.lastResponseCode);
	}

	@Test
	public void silentServerTimesOutAndClosedPortIsAnError() throws Exception {
		// The connect lands in the listen backlog and nothing ever answers, so the read times out
		// after 300 ms and doGET returns false.
		try (ServerSocket silent = new ServerSocket(0)) {
			MediaWiki wiki = new MediaWiki("127.0.0.1", silent.getLocalPort(), 300);
			assertFalse(wiki.doGET("/wiki/Main_Page"));
		}
		int closed;
		// A refused connect is an IOException, not a timeout, so doGET returns true with code -1.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		MediaWiki wiki = new MediaWiki("127.0.0.1", closed, 300);
		assertTrue(wiki.doGET("/wiki/Main_Page"));
		assertEquals(-1, wiki.lastResponseCode);
	}
}
