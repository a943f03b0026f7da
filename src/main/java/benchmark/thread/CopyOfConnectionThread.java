/*
 * Runs the same MediaWiki request sequence as ConnectionThread.run: it fetches url and then url2
 * when type2 is non-empty, reports each outcome to CounterThread as an error, success or timeout
 * in milliseconds, and then calls removeThread. On both requests only UnsupportedEncodingException
 * is caught, so any other exception leaves run before removeThread.
 */
package benchmark.thread;

import benchmark.mediawiki.MediaWiki;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;

public class CopyOfConnectionThread extends Thread {
	
	String url="", url2="";
	int timeout=1,port=80;
	String type="n",type2="n";
	String sut ="";
	CounterThread counter;
	Socket connection;
	OutputStream out;
	BufferedReader in;
	MediaWiki media;
	
	
	/**
	 * Index 0 of each array is a page path and index 1 its type; only the first path gets the base
	 * address prepended.
	 */
	public CopyOfConnectionThread(CounterThread counter_in, String url_in,String[] url_and_type,String[] other_url_and_type,int port_in,int timeout_in){
		setDaemon(true);
        this.url=url_in+url_and_type[0];
        this.url2 = other_url_and_type[0];
        this.type = url_and_type[1];
        this.type2 = other_url_and_type[1];
        this.timeout = timeout_in;
        this.counter = counter_in;
        this.port = port_in;
        this.sut = url_in;
	}
	
	public void setUrl(String url_in){
		this.url=url_in;
	}
	
	@Override
    public synchronized void run(){
		// create mediawiki possibility

		this.media = new MediaWiki(this.sut.replace("http://",""),this.port,this.timeout);
		long time=System.nanoTime();
		
		try{
			// Doubling % into %25 makes the decode keep percent escapes literal while still
			// turning + into a space.
			if(media.doGET(URLDecoder.decode(url.replace("%","%25"),"UTF-8"))){
				int response_time = (int) ((System.nanoTime() - time) / 1000000);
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
		}
		if (!type2.equals("")){
			// The fresh MediaWiki and start time keep the first request's time out of the second
			// measurement.
			this.media = new MediaWiki(this.sut.replace("http://",""),this.port,this.timeout);
			time=System.nanoTime();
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

}
