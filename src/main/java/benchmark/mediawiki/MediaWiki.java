package benchmark.mediawiki;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The request threads' HTTP client for the wiki: one HTTP/1.0 GET a call, which records the
 * status, the size of the body and whether the caching proxy served it from its cache.
 */
public class MediaWiki {

	String host;
	int port, timeout;

	public int lastResponseCode = -1;
	public int lastResponseSize = 0;
	public boolean squid_hit = false;

	public MediaWiki(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	/**
	 * Requests page, an absolute URL or a bare path, as it is given.
	 * @return false when the connect or a read timed out, else true; lastResponseCode is -1 when
	 * no response could be read
	 */
	public boolean doGET(String page) {
		lastResponseCode = -1;
		lastResponseSize = 0;
		squid_hit = false;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + page + " HTTP/1.0\r\nHost: " + host + (port == 80 ? "" : ":" + port)
					+ "\r\nUser-Agent: WikiBench\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] status = readLine(in).split(" ");
			int code = Integer.parseInt(status[1]);
			boolean hit = false;
			String header;
			while (!(header = readLine(in)).isEmpty()) {
				if (header.toLowerCase().startsWith("x-cache:")) {
					hit = header.substring(8).trim().startsWith("HIT");
				}
			}
			byte[] buffer = new byte[8192];
			int size = 0;
			for (int n; (n = in.read(buffer)) > 0; ) {
				size += n;
			}
			lastResponseSize = size;
			squid_hit = hit;
			lastResponseCode = code;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException | RuntimeException e) {
			// lastResponseCode stays -1: it is set only once a whole response was read
		}
		return true;
	}

	/**
	 * Reads one header line, ISO-8859-1, without its CRLF; the stream's end gives an IOException.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) {
				throw new IOException("Connection closed in the header");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
