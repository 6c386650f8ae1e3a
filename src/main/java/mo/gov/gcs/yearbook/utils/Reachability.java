/*
 * An AsyncTask that checks in the background whether a host and port can be used. It checks for an
 * active connected network, then resolves the host name, then tries a TCP connect with a
 * one-second timeout. doInBackground returns either the network type code or a fault code.
 * onPostExecute sends type codes to Callback.reachable and all others to Callback.unreachable.
 * Network info is written into AppContext both in isConnected and on success in onPostExecute.
 */
package mo.gov.gcs.yearbook.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import mo.gov.gcs.yearbook.AppContext;

public class Reachability extends AsyncTask<Void, Void, Byte> {
	
    private Context mContext;
    private Callback mCallback;
    private String mHostname;
    private int mServicePort;
    
    /**
     * Codes 1 to 4 name the network kind and mean reachable; 0 and 125 to 127 are fault codes.
     */
    public static final byte TYPE_NONE = 0,
    		TYPE_ETHERNET = 1,
    		TYPE_WIFI = 2,
    		TYPE_MOBILE = 3,
    		TYPE_UNKNOWN = 4,
    		UNLINKABLE = 125, 
    		UNRESOLVABLE = 126,
    		UNREACHABLE = 127;
    /**
     * Connect timeout, in milliseconds.
     */
    public static final int SOCKET_TIME_OUT = 1000;
    
    public Reachability(Context context, String hostname, int servicePort, Callback callback) {
    	// Only the application context is kept, so no Activity is held while the task runs;
    	// onPostExecute casts it to AppContext.
    	mContext = context.getApplicationContext();

    	mHostname = hostname;
    	mServicePort = servicePort;
    	mCallback = callback;
    }

	@Override
	protected Byte doInBackground(Void... params) {
		// Checks run in order and stop at the first failure, e.g. with no network TYPE_NONE is
		// returned without any DNS lookup.
		byte typeNetwork = isConnected (mContext);
		
		if (typeNetwork == TYPE_NONE) {
			return TYPE_NONE;
		}

		InetAddress iAddr = isResolvable (mHostname);
		
		if (iAddr == null) {
			return UNRESOLVABLE;
		}

        if (canConnect (iAddr, mServicePort) == false) {
        	return UNLINKABLE;
        }

        return typeNetwork;
	}
	
	@Override
	protected void onPostExecute(Byte result) {

		super.onPostExecute(result);
		
		if (mCallback == null) {
    		return ;
    	}
		
		// Only the four network types count as reachable; every other code goes to unreachable.
		if (result == TYPE_ETHERNET || result == TYPE_MOBILE || result == TYPE_WIFI || result == TYPE_UNKNOWN) {
			mCallback.reachable(result);
			((AppContext)mContext).setNetworkInfo (result);
			return ;
		}
		mCallback.unreachable(result);
		
		return ;
	}

	/***
	 * Return the type of the active network, or TYPE_NONE if not connected
	 * 
	 * Currently support: TYPE_ETHERNET, TYPE_WIFI, TYPE_MOBILE, TYPE_UNKNOWN
	 * 
	 * @param context
	 * @return 
	 */
	public static byte isConnected (Context context)
	{
		ConnectivityManager connMgr = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// A null active network, such as when none is up, is treated as TYPE_NONE.
		NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();

		if (nwInfo == null) return TYPE_NONE;
		if (nwInfo.isConnected() == false) return TYPE_NONE;
		
		((AppContext)context.getApplicationContext()).setNetworkInfo (nwInfo.getType());
		
		// Maps platform network types onto this class's codes; any other type becomes
		// TYPE_UNKNOWN, which still counts as reachable.
		switch (nwInfo.getType())
		{
		case ConnectivityManager.TYPE_ETHERNET: return TYPE_ETHERNET;
		case ConnectivityManager.TYPE_WIFI: return TYPE_WIFI;
		case ConnectivityManager.TYPE_MOBILE: return TYPE_MOBILE;
		default: return TYPE_UNKNOWN;
		}
	}
	
	/***
	 * Check if the hostname is resolvable
	 * 
	 * @param hostname
	 * @return
	 */
	private InetAddress isResolvable (String hostname)
	{
		InetAddress address = null;
		
		try {
			// Blocking lookup; on failure the exception is logged and null is returned.
			address = InetAddress.getByName (hostname);
		} catch (UnknownHostException e) {
			SimpleLog.mark(e.getLocalizedMessage());
		}
		
		return address;
	}
	
	/***
	 * Try to connect service by socket
	 * 
	 * @param iAddr
	 * @param port
	 * @return
	 */
	private boolean canConnect (InetAddress iAddr, int port)
	{
		Socket s = new Socket ();
		InetSocketAddress sockAddr = new InetSocketAddress(iAddr, port);
		
		try {
			// Any IOException, including a timeout after SOCKET_TIME_OUT ms or a refused
			// connection, means the service cannot be reached.
			s.connect(sockAddr, SOCKET_TIME_OUT);
			
		} catch (IOException e) {
			SimpleLog.mark(e.getLocalizedMessage());
			return false;
		}
		finally {
			// The socket is only a probe, so once connected it is closed straight away.
			if (s.isConnected ()) {
				try {
					s.close();
				} catch (IOException e) {
					SimpleLog.mark(e.getLocalizedMessage());
				}
			}
		}
		
		return true;
	}
	
	/**
	 * onPostExecute calls this on the main thread; no method is called when the callback is null.
	 */
	public interface Callback
	{
		public void reachable (byte type);
		public void unreachable (byte faultCode);
	}
}
