/*
 * Offers three ways to time a page request against the system under test. run goes through
 * MediaWiki for url and then url2; runa writes a raw HTTP/1.0 GET for path over a plain socket;
 * makeConnection sends one HTTP/1.1 GET with Apache HttpCore and returns the status code to its
 * caller instead of reporting it. The timed paths reach CounterThread through addErrors,
 * addSuccess and addTimeouts, taking elapsed time as a System.nanoTime difference divided by
 * 1,000,000 and cast to int.
 */
package benchmark.thread;

import benchmark.mediawiki.MediaWiki;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

/**
 * Daemon thread that requests its one or two pages from the system under test and reports each
 * status and elapsed milliseconds to the CounterThread.
 */
public class ConnectionThread extends Thread {
	
	/**
	 * url is the base address joined with the first page path; url2 is the second path alone,
	 * without the base.
	 */
	String url="", url2="";
	/**
	 * In runa, timeout bounds Socket.connect in milliseconds; run hands it to MediaWiki.
	 */
	int timeout=1,port=80;
	/**
	 * type and type2 label the two requests in the counter; an empty type2 makes run skip the
	 * second request.
	 */
	String type="n",type2="n";
	String sut ="";
	CounterThread counter;
	Socket connection;
	OutputStream out;
	BufferedReader in;
	MediaWiki media;
	/**
	 * path is the first page path without the base; runa puts it in its request line.
	 */
	String path = "";
	
	
	/**
	 * Index 0 of each array is a page path and index 1 its type; an array shorter than two throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	public ConnectionThread(CounterThread counter_in, String url_in,String[] url_and_type,String[] other_url_and_type,int port_in,int timeout_in){
		// As a daemon, this thread does not keep the JVM alive while its requests are pending.
		setDaemon(true);
        this.url=url_in+url_and_type[0];
        this.path = url_and_type[0];
        this.url2 = other_url_and_type[0];
        this.type = url_and_type[1];
        this.type2 = other_url_and_type[1];
        this.timeout = timeout_in;
        this.counter = counter_in;
        this.port = port_in;
        this.sut = url_in;
	}
	
	/**
	 * Only url changes; path, which runa uses, keeps its value.
	 */
	public void setUrl(String url_in){
		this.url=url_in;
	}
	
	/**
	 * Requests path alone over a raw socket with HTTP/1.0, reading to the end of the stream, and
	 * reports it as a success of size 1 with no squid hit, or as an error.
	 */
    public synchronized void runa(){
		long time;
		
		
		time=System.nanoTime();
		// A new socket is opened for every request, and closed however the request ends.
		try (Socket socket = new Socket()) {
			// Only the connect is bounded by timeout; setSoTimeout is not called, so reads wait
			// with the socket's default.
			socket.connect(new InetSocketAddress(sut.replace("http://",""), port), timeout);
			PrintWriter out = new PrintWriter(socket.getOutputStream(),true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// An HTTP/1.0 request without keep-alive has the server close the connection after its
			// reply, which lets the drain loop below end.
			String out_go = "GET "+this.path+" HTTP/1.0\r\n";
			out_go += "Host: "+sut.replace("http://","")+":"+port+"\r\n";
			out_go += "User-Agent: WikiBench\r\n\r\n";
			out.write(out_go);
			// PrintWriter's auto-flush covers println but not write, so without this flush the
			// request would stay buffered.
			out.flush();
			String line = in.readLine();
			if (line == null){
				throw new IOException("Connection closed before the status line");
			}
			String col[] = line.split(" ");
			// Drain the rest of the response.
			while ((line = in.readLine()) != null)
			{
			}
			// The measured time covers connect, send and reading the whole response.
			int response_time = (int) ((System.nanoTime() - time) / 1000000);
			// A status line such as "HTTP/1.1 200 OK" splits into three parts and yields 200; a
			// line with two or fewer parts is taken as 499.
			int response = Integer.parseInt((col.length > 2) ? col[1] : "499");
			if (response != 200){
				this.counter.addErrors(response,url, response_time,type);
			}else{
				// The body is never measured here, so a size of 1 and a squid hit of false are
				// passed.
				this.counter.addSuccess(response,url,1,response_time,false,type);
			}
			
			socket.close();
			
		}catch (UnknownHostException e){
			// Connect and I/O failures, and a connection closed with no response, are all reported
			// with code -1.
			counter.addErrors(-1,url,(int)((System.nanoTime()-time)/1000000), type);
		}catch (IOException e){
			counter.addErrors(-1,url,(int)((System.nanoTime()-time)/1000000), type);
		}
	}
	
	/**
	 * The thread's body: fetches url through MediaWiki, then url2 as well when type2 is non-empty,
	 * and finally tells the counter the thread is done.
	 */
	@Override
	public synchronized void run(){
		// create mediawiki possibility

		this.media = new MediaWiki(this.sut.replace("http://",""),this.port,this.timeout);
		long time=System.nanoTime();
		
		try{
			// Every % becomes %25 before decoding, so percent escapes stay literal and only +
			// turns into a space; for example, "a%20b+c" becomes "a%20b c".
			if(media.doGET(URLDecoder.decode(url.replace("%","%25"),"UTF-8"))){
				int response_time = (int) ((System.nanoTime() - time) / 1000000);
				// When doGET returns true, a non-200 code counts as an error and 200 as a success
				// with the size and squid-hit flag MediaWiki recorded; false is reported as a
				// timeout.
				if (media.lastResponseCode != 200){
					counter.addErrors(media.lastResponseCode,url, response_time,type);
				}else{
					counter.addSuccess(media.lastResponseCode,url,media.lastResponseSize,response_time,media.squid_hit,type);
				}
			}else{
				counter.addTimeouts((int)((System.nanoTime()-time)/1000000),type);
			}
		}catch (UnsupportedEncodingException e){
			counter.addErrors(-1,url,(int)((System.nanoTime()-time)/1000000),type);
		}catch (Exception e){
			// Any other exception on the first request is also reported with code -1, so run still
			// goes on to the second request.
			counter.addErrors(-1,url,(int)((System.nanoTime()-time)/1000000),type);
		}
		if (!type2.equals("")){
			// A fresh MediaWiki and start time keep the second measurement apart from the first.
			this.media = new MediaWiki(this.sut.replace("http://",""),this.port,this.timeout);
			time=System.nanoTime();
			// For the second request only UnsupportedEncodingException is caught; any other
			// exception propagates out of run.
			try{
				if(media.doGET(URLDecoder.decode(url2.replace("%","%25"),"UTF-8"))){
					int response_time = (int) ((System.nanoTime() - time) / 1000000);
					if (media.lastResponseCode != 200){
						counter.addErrors(media.lastResponseCode,url2, response_time,type2);
					}else{
						counter.addSuccess(media.lastResponseCode,url2,media.lastResponseSize,response_time,media.squid_hit,type2);
					}
				}else{
					counter.addTimeouts((int)((System.nanoTime()-time)/1000000),type2);
				}
			}catch (UnsupportedEncodingException e){
				counter.addErrors(-1,url2,(int)((System.nanoTime()-time)/1000000),type2);
			}
		}
		counter.removeThread();

	}
	
	/**
	 * Exceptions from opening the socket or executing the request propagate to the caller.
	 */
	public int makeConnection(String page) throws Exception{
		
		int response_code = -1;
		
		HttpParams params = new SyncBasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // These interceptors fill in the standard request headers, such as Host, Connection and
        // User-Agent, before each request goes out.
        HttpProcessor httpproc = new ImmutableHttpProcessor(
                new HttpRequestInterceptor[] {
                        new RequestContent(),
                        new RequestTargetHost(),
                        new RequestConnControl(),
                        new RequestUserAgent(),
                        new RequestExpectContinue()});

        HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
        HttpContext context = new BasicHttpContext(null);
        HttpHost host = new HttpHost(this.sut.replace("http://",""), this.port);

        DefaultHttpClientConnection conn = new DefaultHttpClientConnection();
        ConnectionReuseStrategy connStrategy = new DefaultConnectionReuseStrategy();

        // The executor and interceptors look up the connection and target host under these context
        // keys.
        context.setAttribute("http.connection", conn);
        context.setAttribute("http.target_host", host);

        try {

            String[] targets = {page};

            for (int i = 0; i < targets.length; i++) {
                // A socket is bound only when the connection is not already open; with the single
                // target this happens once.
                if (!conn.isOpen())  {
                    Socket socket = new Socket(host.getHostName(), host.getPort());
                    conn.bind(socket, params);
                }
                BasicHttpRequest request = new BasicHttpRequest("GET", targets[i]);
                request.setParams(params);
                httpexecutor.preProcess(request, httpproc, context);
                HttpResponse response = httpexecutor.execute(request, conn, context);
                response.setParams(params);
                httpexecutor.postProcess(response, httpproc, context);

				// A response that does not allow keep-alive closes the connection at once; the
				// finally block closes it in every case.
				if (!connStrategy.keepAlive(response, context)) {
                    conn.close();
                }
                
                // A status line such as "HTTP/1.1 404 Not Found" splits on spaces, so parts[1]
                // gives 404.
                String full 		= response.getStatusLine().toString();
                String[] parts 		= full.split(" ");
                response_code 		= Integer.parseInt(parts[1]);
            }
        } finally {
            conn.close();
        }
        
        return response_code; // -1 means error
	}
	
	

}
