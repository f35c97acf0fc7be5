/*
 * Issues one HTTP request with HttpURLConnection and reads the whole response body into a string,
 * either blocking on the caller's thread or on the AsyncTask thread pool. Both paths run through
 * readStringFromNetworkInternal, which calls openInputStreamFromNetwork. Those two methods store
 * the outcome in responseCode and responseMessage, which the getters and the optional
 * ResponseListener then report. Exceptions raised while connecting or reading are caught and
 * turned into codes: 444, 503 or the server's own status. Set the listener and timeouts before a
 * request starts, because the request reads them while it runs.
 */
package app.network;

import android.os.AsyncTask;

import app.core.AppLog;

import org.joda.time.DateTime;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.CRC32;

import javax.net.ssl.SSLHandshakeException;

// HTTP request, synchronous or via AsyncTask
public class NetworkRequest
{
	
	// our HTTP responses
public interface ResponseListener
{
	/**
	 * Gets the HTTP or substitute code, a readable message built by
	 * NetworkManager.httpErrorMessage, and the body text, which is empty when nothing was read.
	 */
	void onResponse( int responseCode, String responseMessage, String result );
}
	
/**
 * Only one listener is held, so a new call replaces the previous one, and null turns notification
 * off.
 */
public void setListener( ResponseListener listener )
	{
	this.listener = listener;
	}
	
	// member vars
	private ResponseListener listener;
	/**
	 * Stays 0 until a request sets it; later requests overwrite it with the server status or a
	 * substitute such as 444 or 503.
	 */
	private int responseCode = 0;
	private String responseMessage = "";
	
	/**
	 * Both timeouts are in milliseconds and are applied when a connection is opened, so changes
	 * made after that affect only later requests.
	 */
	private int readTImeout = 5000;
	private int connectTimeout = 5000;
	
/**
 * Read and written only through the synchronized accessors, because the async path clears it in
 * onPostExecute while callers may poll it from another thread.
 */
private boolean inProgress = false;

/**
 * Carries the request arguments to a pool thread. doInBackground does the blocking read, and
 * onPostExecute, on the UI thread, clears the busy flag and notifies the listener.
 */
private class AsyncRequestTask extends AsyncTask<Void,String,String>
{
	public AsyncRequestTask( String url, String charset, String dataOut, Map<String, String> headers, String method )
	{
		this.url = url;
		this.charset = charset;
		this.dataOut = dataOut;
		this.headers = headers;
		this.method = method;
	}
	
	@Override
	protected String doInBackground( Void... params )
	{
		return NetworkRequest.this.readStringFromNetworkInternal( url, charset, dataOut, headers, method );
	}
	
	@Override
	protected void onPostExecute( String result )
	{
		// Cleared before the listener runs, so isInProgress already returns false inside the
		// listener.
		NetworkRequest.this.setInProgress( false );
		
		if( NetworkRequest.this.listener != null )
			{
			NetworkRequest.this.listener.onResponse( NetworkRequest.this.responseCode, NetworkManager.httpErrorMessage( NetworkRequest.this.responseCode, NetworkRequest.this.responseMessage ), result );
			}
	}
	
	private String url;
	private String charset;
	private String dataOut;
	private Map<String, String> headers;
	private String method;
}


public synchronized boolean isInProgress()
	{
	return this.inProgress;
	}

private synchronized void setInProgress( boolean inProgress )
	{
	this.inProgress = inProgress;
	}

// add a snag parameter to the url
private String appendSnag( String url )
	{
	try
		{
		// The tag is the hex form of a CRC32 over a string joined from the current day of month,
		// millisecond of day and epoch milliseconds, so it varies with the time of the call; a CRC
		// value of 0x1a2b3c4d gives snag=1a2b3c4d.
		CRC32 snag = new CRC32();
		
		DateTime ds = DateTime.now();
		String s = "543" + ds.getDayOfMonth() + "987" + ds.getMillisOfDay() + "765" + ds.getMillis() + "321";
		snag.update( s.getBytes( "US-ASCII" ) );
		s = Long.toHexString( snag.getValue() );
		
		if( s.length() > 0 )
			{
			// add encoded snag
			if( url.contains( "?" ) )
				{
				// An existing query string gets the tag appended with '&', otherwise it starts one
				// with '?', so a/b?x=1 becomes a/b?x=1&snag=… and a/b becomes a/b?snag=….
				url += "&snag=" + s;
				}
			else
				{
				url += "?snag=" + s;
				}
			}
		}
	catch( Exception e )
		{
		// On failure the url is returned unchanged and the request still goes ahead.
		AppLog.errorTagged( "Speedy", "NetworkRequest.readFromNetworkAsync: error during snag generation." );
		}
	
	return url;
	}

/**
 * The result arrives only through the listener; the default headers and method are used and the
 * time tag is appended.
 */
public void requestAsync( String url, String charset, String dataOut )
	{
	this.requestAsyncFull( url, charset, dataOut, null, true, null );
	}

/**
 * Returns at once. With no network the listener is called synchronously with 444 and responseCode
 * is left as it was, unlike the blocking variant.
 */
public void requestAsyncFull( String url, String charset, String dataOut, Map<String, String> headers, boolean useSnag, String method )
	{
	String _charset = charset == null ? "UTF-8" : charset;
	
	if( NetworkManager.getInstance().isNetworkConnected() )
		{
		if( useSnag == true )
			{
			url = this.appendSnag( url );
			}
		
		// Set before the task is queued, so isInProgress is true as soon as this returns.
		this.setInProgress( true );
		AsyncRequestTask task = new AsyncRequestTask( url, _charset, dataOut, headers, method );
		// THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
		// AsyncTask's default serial executor.
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
	else
		{
		AppLog.warnTagged( "Speedy", "NetworkRequest.readFromNetworkAsync called, but no network available. Do nothing." );
		
		// still simulate response
		if( this.listener != null )
			{
			this.listener.onResponse( 444, NetworkManager.httpErrorMessage( 444, null ), "" );
			}
		}
	}

/**
 * Blocks the calling thread and returns the response body, an empty string on a read failure, or
 * null when there is no network.
 */
public String requestSync( String url, String charset, String dataOut )
	{
	return this.requestSyncFull( url, charset, dataOut, null, true, null );
	}

// blocking
public String requestSyncFull( String url, String charset, String dataOut, Map<String, String> headers, boolean useSnag, String method )
	{
	String _charset = charset == null ? "UTF-8" : charset;

    if( NetworkManager.getInstance().isNetworkConnected() )
		{
		if( useSnag == true )
			{
			url = this.appendSnag( url );
			}

		this.setInProgress( true );
		String result = this.readStringFromNetworkInternal( url, _charset, dataOut, headers, method );
        this.setInProgress( false );
		
		// Unlike the async path, the listener runs on the calling thread before this returns, and
		// it is skipped entirely when there is no network.
		if( this.listener != null )
			{
			this.listener.onResponse( this.responseCode, NetworkManager.httpErrorMessage( this.responseCode, this.responseMessage ), result );
			}
		
        return result;
		}
	else
		{
        // Stored so that getResponseCode reports 444 even though no connection was attempted.
        this.responseCode = 444;
		this.responseMessage = NetworkManager.httpErrorMessage( 444, null );
		
		return null;
		}
	}

// internal helper
private InputStream openInputStreamFromNetwork( String url, String dataOut, Map<String, String> headers, String method )
	{
	// Returns the body stream of a successful or error response, or null after a failure; in that
	// case responseCode and responseMessage describe the failure.
	InputStream is = null;
	HttpURLConnection urlConnection = null;

	try
		{
		URL httpUrl = new URL( url );
		urlConnection = (HttpURLConnection)httpUrl.openConnection();
		urlConnection.setReadTimeout( this.readTImeout );
		urlConnection.setConnectTimeout( this.connectTimeout );
		
		// set method
		if( dataOut != null && dataOut.length() > 0 )
			{
			// With a body the default method is POST and without one it is GET, and a non-empty
			// method argument overrides either; dataOut "{}" with method "PUT" sends a PUT with
			// that body.
			urlConnection.setDoOutput( true );
			if( method == null || method.length() == 0 )
				{
				urlConnection.setRequestMethod( "POST" );
				}
			}
		else
			{
			urlConnection.setDoOutput( false );
			if( method == null || method.length() == 0 )
				{
				urlConnection.setRequestMethod( "GET" );
				}
			}
		
		// explicitely given method?
		if( method != null && method.length() > 0 )
			{
			urlConnection.setRequestMethod( method );
			}
		
		urlConnection.setDoInput( true );
		urlConnection.setRequestProperty( "connection", "close" );
		// Applied to every request, but the extra headers below are set afterwards, so a
		// Content-Type in headers replaces this one.
		urlConnection.setRequestProperty( "Content-Type", "application/json; charset=UTF-8" );
		
		// additional headers
		if( headers != null )
			{
			for( Map.Entry<String, String> entry : headers.entrySet() )
				{
				urlConnection.setRequestProperty( entry.getKey(), entry.getValue() );
				}
			}
		
		if( dataOut != null && dataOut.length() > 0 )
			{
			// The body is written and closed before connect(); getOutputStream has already
			// connected, so that later call has no further effect.
			OutputStream os = urlConnection.getOutputStream();
			try
				{
				os.write( dataOut.getBytes() );
				os.flush();
				}
			finally
				{
				os.close();
				}
			}
		
		urlConnection.connect();
		
		this.responseCode = urlConnection.getResponseCode();
		this.responseMessage = NetworkManager.httpErrorMessage( urlConnection.getResponseCode(), urlConnection.getResponseMessage() );
		
		// read response
		try
			{
			is = urlConnection.getInputStream();
			if( is == null )
				{
				AppLog.warnTagged( "Speedy", "NetworkRequest.readFromNetwork: connect '" + url + "' InputStream is null!!" );
				is = urlConnection.getErrorStream(); // read error
				}
			}
		catch( Exception e )
			{
			is = urlConnection.getErrorStream(); // read error
			// getInputStream throws for status codes of 400 and above, so error bodies are read
			// from getErrorStream here, and the exception reaches the outer handlers only when
			// that stream is null too.
			if( is == null )
				{
				throw e;
				}
			}
		}
	catch( ConnectException ce )
		{
		AppLog.warnTagged( "Speedy", "NetworkRequest.readFromNetwork: connect '" + url + "' connectException " + ce.getMessage() );
		// A refused connection is reported as 444, and the method returns null.
		this.responseCode = 444;
		this.responseMessage = NetworkManager.httpErrorMessage( 444, null ) + " " + ce.getClass().getSimpleName() + ", " +  ( ( ce.getMessage() != null ) ? ce.getMessage() : "" );
		}
	catch( SSLHandshakeException ssle )
		{
		AppLog.warnTagged( "Speedy", "NetworkRequest.readFromNetwork: connect '" + url + "' SSLHandshakeException " + ssle.getMessage() );
		
		// http message
		this.responseCode = HttpURLConnection.HTTP_UNAVAILABLE; // 503
		// A failed TLS handshake becomes 503, with the exception's simple name and text appended.
		this.responseMessage = NetworkManager.httpErrorMessage( 503, null ) + " " + ssle.getClass().getSimpleName() + ", " + ( ( ssle.getMessage() != null ) ? ssle.getMessage() : "" );
		}
	catch( Exception e2 )
		{
		AppLog.warnTagged( "Speedy", "NetworkRequest.readFromNetwork: connect '" + url + "' response code " + this.responseCode + ". Exception " + e2.getClass().toString() + " " + e2.getMessage() );
		// -1 marks that no code is known yet. If the connection already received a status, that
		// status is kept; otherwise 444 is used, so an unknown host yields 444 with
		// "UnknownHostException" appended.
		this.responseCode = -1; // exception, return this

		// last chance to know the response code
		if( urlConnection != null )
			{
			try
				{
				this.responseCode = urlConnection.getResponseCode();
				this.responseMessage = NetworkManager.httpErrorMessage( urlConnection.getResponseCode(), urlConnection.getResponseMessage() );
				}
			catch( Exception e3 )
				{
				// ignore
				}
			}
		
		if( this.responseCode == -1 )
			{
			this.responseCode = 444;
			this.responseMessage = NetworkManager.httpErrorMessage( 444, "" ) + " " + e2.getClass().getSimpleName() + ", " + ( ( e2.getMessage() != null ) ? e2.getMessage() : "" );
			}
		}

	return is;
	}

// synchronously read the response as string, blocking
private String readStringFromNetworkInternal( String url, String charset, String dataOut, Map<String, String> headers, String method )
	{
	InputStream is = null;
	InputStreamReader isr = null;
	StringBuilder sb = null;

	if( charset == null || charset.length() == 0 )
		{
		charset = "UTF-8";
		}

	try
		{
		is = this.openInputStreamFromNetwork( url, dataOut, headers, method ); // blocking
		if( is != null )
			{
			isr = new InputStreamReader( is, charset );

			int read;
			sb = new StringBuilder();
			// Reads in chunks of up to 1024 chars until end of stream, holding the whole body in
			// memory; a 3000-char body needs at least three reads.
			char ch[] = new char[1024];

			while( true )
				{
				read = isr.read( ch );
				if( read < 0 )
					{
					break;
					}
				sb.append( ch, 0, read );
				}
			}
		else
			{
			// sb stays null, so the caller gets an empty string while the codes set by
			// openInputStreamFromNetwork stay as they are.
			AppLog.warnTagged( "Speedy", "NetworkRequest.readStringFromNetworkInternal: readFromNetwork stream = NULL (url: " + url + ")" );
			}
		}
	catch( Exception e )
		{
		// A failure while reading discards any partial body and replaces the HTTP code with 444,
		// even if the server had answered 200.
		sb = null;
		this.responseCode = 444;
		this.responseMessage = NetworkManager.httpErrorMessage( 444, "" ) + " " + e.getClass().getSimpleName() + ", " + ( ( e.getMessage() != null ) ? e.getMessage() : "" );
		AppLog.errorTagged( "Speedy", "NetworkRequest.readStringFromNetworkInternal: " + e.getClass().toString() + " " + e.getMessage() );
		}

	// close
	if( isr != null )
		{
		// The reader is closed before the stream, and failures on close are only logged and never
		// change the result.
		try
			{
			isr.close();
			}
		catch( Exception e2 )
			{
			AppLog.warnTagged( "Speedy", "NetworkRequest.readStringFromNetworkInternal: reader.close failed with " + e2.getClass().toString() + " " + e2.getMessage() );
			}
		}

	if( is != null )
		{
		try
			{
			is.close();
			}
		catch( Exception e2 )
			{
			AppLog.warnTagged( "Speedy", "NetworkRequest.readStringFromNetworkInternal: is.close failed with " + e2.getClass().toString() + " " + e2.getMessage() );
			}
		}

	if( sb != null )
		{
		return sb.toString();
		}
	else
		{
		return "";
		}
	}

public int getResponseCode()
	{
	return this.responseCode;
	}

// if no response reason has been set, derive it from the response code
public String getResponseMessage()
	{
	// A null or empty stored message is replaced by one derived from responseCode alone.
	if( this.responseMessage == null || this.responseMessage.length() == 0 )
		{
		return NetworkManager.httpErrorMessage( this.responseCode, "" );
		}
	else
		{
		return this.responseMessage;
		}
	}

public void setReadTimeout( int millisecs )
	{
	this.readTImeout = millisecs;
	}

public void setReadTimeoutSeconds( int secs )
    {
    // Converts to milliseconds, so 10 becomes 10000; values above 2147483 overflow the int
    // product.
    this.readTImeout = secs * 1000;
    }

public int getReadTimeout()
    {
    return this.readTImeout;
    }

/**
 * Takes milliseconds and is used the next time a connection is opened.
 */
public void setConnectTimeout( int millisecs )
	{
	this.connectTimeout = millisecs;
	}

}
