/*
 * STAND-IN, not part of the program: a wiki behind its caching proxy, the system under test, which
 * can't be run here. Run as: java stubs/WikiStub.java PORT PAGES_DIR [MEMCACHED_HOST:PORT]
 *
 * It answers HTTP on 127.0.0.1:PORT, one thread a connection and one request a connection: 400
 * to a request line that is not METHOD TARGET HTTP/x.y, else 200 with the bytes of
 * PAGES_DIR/path, or 404 when there is no such file. The target may be a bare
 * path or an absolute URL. A page served before is marked X-Cache: HIT, else X-Cache: MISS, as
 * the proxy marks its cache hits. The cache is kept in memcached when one is given (a get of the
 * path decides, a miss sets the page), else in memory.
 */

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WikiStub {

	static Path pages;
	static String memcached;
	static Set<String> served = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		pages = Paths.get(args[1]);
		memcached = args.length > 2 ? args[2] : null;
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 200, InetAddress.getByName("127.0.0.1"));
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	static void serve(Socket client) {
		try (client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			while (!in.readLine().isEmpty()) {
			}
			OutputStream out = client.getOutputStream();
			if (request.length != 3 || !request[2].matches("HTTP/\\d\\.\\d")) {
				out.write("HTTP/1.0 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			String path = request[1].replaceFirst("^[a-z]+://[^/]*", "");
			Path file = pages.resolve(path.replaceFirst("^/+", ""));
			if (!Files.isRegularFile(file)) {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			byte[] body = Files.readAllBytes(file);
			boolean hit = memcached == null ? !served.add(path) : cached(path, body);
			out.write(("HTTP/1.0 200 OK\r\nX-Cache: " + (hit ? "HIT" : "MISS") + "\r\nContent-Length: " + body.length
					+ "\r\nContent-Type: text/html\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
		} catch (IOException | RuntimeException e) {
			System.err.println("WikiStub: " + e);
		}
	}

	/**
	 * Gets the path from memcached and, on a miss, sets the page there.
	 */
	static boolean cached(String path, byte[] body) throws IOException {
		String[] address = memcached.split(":");
		try (Socket socket = new Socket(address[0], Integer.parseInt(address[1]))) {
			OutputStream out = socket.getOutputStream();
			InputStream in = new BufferedInputStream(socket.getInputStream());
			out.write(("get " + path + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			String line = readLine(in);
			if (line.startsWith("VALUE")) {
				in.readNBytes(Integer.parseInt(line.split(" ")[3]) + 2);
				readLine(in);
				return true;
			}
			out.write(("set " + path + " 0 0 " + body.length + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			readLine(in);
			return false;
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) {
				throw new IOException("memcached closed the connection");
			}
			line.append((char) c);
		}
		return line.toString().trim();
	}
}
