/*
 * Performs one HTTP request synchronously over a MIDP HttpConnection and returns the status and
 * body in a Bundle. The connection and its streams live in static fields so that cancel can set
 * the cancelled flag and close them. execute checks that flag between steps and turns it into an
 * IOException, which surfaces as HttpException. A request timeout is set on
 * JGGCMidlet.pollingThread for the duration of the call and reset afterwards.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTransport {
	private static HttpConnection connection = null;
	private static InputStream is = null;
	private static OutputStream os = null;	
	private static boolean cancelled = false;
	
	public HttpTransport() { }
	
	public static final Bundle execute(HttpRequest request) throws HttpException, ConnectionNotFoundException {
		cancelled = false;
		// A timeout of -1 means none, and the polling thread's timeout is reset so an earlier one
		// does not apply.
		if(request.timeout > -1) {
			JGGCMidlet.pollingThread.setTimeout(request.timeout);
		} else {
			JGGCMidlet.pollingThread.resetTimeout();
		}
		
		Bundle b = new Bundle();
		
		try {
			if(cancelled == true) throw new IOException();
			
			connection = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE, true);
			connection.setRequestMethod(request.method);
			connection.setRequestProperty("Connection", "close");
			if(request.contentType!=null) {
				connection.setRequestProperty("Content-Type", request.contentType);
			}
			if(request.host!=null) {
				connection.setRequestProperty("Host", request.host);
			}
			
			if(cancelled == true) throw new IOException();
			
			if(request.body != null) {
				connection.setRequestProperty("Content-Length", "" + request.body.length);
				os = connection.openOutputStream();
				os.write(request.body);
				os.close();
			}
			
			if(cancelled == true) throw new IOException();
			
			int responseCode = connection.getResponseCode();
			b.status = responseCode;
			// Any status other than 200 ends the request with an HttpException carrying the code
			// and message.
			if(responseCode != HttpConnection.HTTP_OK) {
				throw new IOException("" + responseCode + " " + connection.getResponseMessage());				
			}			

			
			if(cancelled == true) throw new IOException();
			
			is = connection.openInputStream();
			// With a known length the body is read byte by byte into an array of exactly that
			// size.
			final int length = (int) connection.getLength();
			if (length != -1) {
				byte [] data = new byte[length];				
				if(cancelled == true) throw new IOException();
				int ch;
				for (int i = 0 ; i < length; i++)
					if ((ch = is.read()) != -1) {
						data[i] = (byte) ch;
					}
				b.body = data;
			} else {
				// With an unknown length the buffer starts at 16384 bytes and grows by 4096 each
				// time it fills, then is trimmed; a 20000-byte body grows it once to 20480 and
				// ends as a 20000-byte array.
				byte [] buffer = new byte[16384];
			    int ch; int i = 0;
				if(cancelled == true) throw new IOException();
			    while ((ch = is.read()) != -1) {
			    	buffer[i] = (byte) ch;
			    	i++;
			    	if(i >= buffer.length) {
			    		byte [] temp = new byte[buffer.length+4096];
			    		System.arraycopy(buffer, 0, temp, 0, buffer.length);
			    		buffer = temp;
			    		MemoryUtil.collectGarbage();
			    	}
			    }
				b.body = new byte[i];
				System.arraycopy(buffer, 0, b.body, 0, i);
				MemoryUtil.collectGarbage();
			}
		
		} catch (ConnectionNotFoundException e) {
			// ConnectionNotFoundException and SecurityException pass through unchanged; every
			// other exception becomes an HttpException with its class and message.
			throw e;
		} catch (IOException e) {
			throw new HttpException(e.getClass() + ", " + e.getMessage());
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new HttpException(e.getClass() + ", " + e.getMessage());
		} finally {
			// Resources are closed and the static fields cleared whether or not the request
			// succeeded; the timeout is reset only if this call set one.
			try {
				if(is!=null) {
					is.close();
				}
				if(os!=null) {
					os.close();
				}
				if(connection!=null) { 
					connection.close();
				}
				
				is = null;
				connection = null;				
				os = null;
				
				if(request.timeout > -1) {
					JGGCMidlet.pollingThread.resetTimeout();
				}
			} catch (IOException e) {
				JGGCMidlet.logger.logLine("[hh] close");
			}
		}
		
		return b;
	}
	
	public static final void cancel() {
		// The flag is set before closing so that execute, if still running, stops at its next
		// check; close errors are ignored.
		cancelled = true;
		try {
			if(connection!=null) { 
				connection.close(); 
			}
			if(is!=null) {
				is.close();				
			}			
			if(os!=null) {
				os.close();				
			}
			
			connection = null;
			is = null;			
			os = null;
		} catch (Exception e) { }
	}
}
