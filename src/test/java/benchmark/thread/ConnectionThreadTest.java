/*
 * Drives ConnectionThread and CopyOfConnectionThread against a running wiki and checks the counts
 * they leave in a CounterThread's counter. Requests go out on the test's own thread through runa
 * and makeConnection, and on a started thread that is then joined.
 */
package benchmark.thread;

import static org.junit.Assert.assertEquals;

import benchmark.logic.Curve;
import benchmark.logic.Trace;
import benchmark.main.RunTest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

/**
 * Runs against stubs/start's stand-in wiki on 127.0.0.1:18080.
 */
public class ConnectionThreadTest {

	@Test
	public void oneRequestFlowsReportToTheCounter() throws Exception {
		RunTest tester = new RunTest();
		tester.sut = "http://127.0.0.1";
		tester.port = 18080;
		tester.timeout = 500;
		tester.time = 1;
		// A peak of 0 scales every curve value to a load of 0.
		tester.curve = new Curve(List.of("1"), 0, 1);
		tester.trace = new Trace(List.of("/wiki/Main_Page"), List.of("/wiki/Sandbox"), 50);
		// a one-second run with no load, whose counter the request threads below report to
		CounterThread counter = new CounterThread(tester);
		String[] none = {"", ""};
		ConnectionThread thread = new ConnectionThread(counter, tester.sut, new String[]{"/wiki/Main_Page", "high"}, none, 18080, 500);
		// makeConnection returns the HTTP status.
		assertEquals(200, thread.makeConnection("/wiki/Main_Page"));
		assertEquals(404, thread.makeConnection("/wiki/No_such_page"));
		// runa runs on the test's own thread, so the counts are final when it returns. The
		// expected 1 and 1 show that the two makeConnection calls above were not counted.
		thread.runa();
		new ConnectionThread(counter, tester.sut, new String[]{"/wiki/No_such_page", "low"}, none, 18080, 500).runa();
		assertEquals(1, counter.counter.success);
		assertEquals(1, counter.counter.errors);
		// a server that closes the connection without a response
		try (ServerSocket closing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try {
					closing.accept().close();
				} catch (IOException e) {
				}
			}).start();
			new ConnectionThread(counter, tester.sut, new String[]{"/wiki/Main_Page", "high"}, none, closing.getLocalPort(), 500).runa();
		}
		assertEquals(2, counter.counter.errors);
		CopyOfConnectionThread copy = new CopyOfConnectionThread(counter, tester.sut, new String[]{"/wiki/Main_Page", "high"},
				new String[]{"/wiki/Sandbox", "low"}, 18080, 500);
		// join waits for the run to end before the counts are read. The rise from 1 to 3 successes
		// means both the high and the low page were requested and counted.
		copy.start();
		copy.join();
		assertEquals(3, counter.counter.success);
	}
}
