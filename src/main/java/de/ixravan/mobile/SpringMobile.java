/*
 * Reports app events to a tracking server as one HTTP GET whose path carries a compact text
 * encoding of a variable map. The constructor checks site and application and captures the device
 * and Android ids. commit adds the application, hashed ids and version to the caller's map, and
 * req, transmission, compress and encode turn that map into text. The tracking flag gates sending,
 * and debug enables request and id logging.
 */
package de.ixravan.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SpringMobile {
	
	public final static String VAR_ACTION = "ac";
	public final static String VAR_VERSION = "v";
	public final static String APP_FOREGROUND = "spring.FOREGROUND";
	public final static String APP_BACKGROUND = "spring.BACKGROUND";
	public final static String APP_STARTED = "spring.STARTED";
	public final static String APP_CLOSED = "spring.CLOSED";
	public final static String EMPTY = "";
	
	private static final String VAR_APPLICATION = "app";
	private static final String VAR_DEVICE_ID = "did";
	private static final String VAR_ANDROID_ID = "aid";
	private static final String DOMAIN = "2cnt.net";
	
	private String site;
	private String application;
	private String deviceId;
	private String androidId;
	private String version;
	/**
	 * Stored in milliseconds while getTimeout and setTimeout work in seconds: setTimeout(5) stores
	 * 5000, and getTimeout divides it back to 5.
	 */
	private int connectionTimeout = 10000;
	private boolean tracking = true;
	private boolean debug = false;
	
	public SpringMobile(String site, String application, Context context) {
		super();
		if(site == null || site.length() == 0)
			throw new IllegalArgumentException("site is null or empty");
		if(application == null || application.length() == 0) 
			throw new IllegalArgumentException("application is null or empty");
		
		
		this.site = site;
		this.application = application;
		this.version = "A 1.0.4";
		
		// With a null context, deviceId and androidId are EMPTY. commit passes them to encrypt,
		// which needs non-null strings.
		if(context != null) {
			// The device id is read only when this process holds the phone-state permission;
			// otherwise, or when the service returns null, it falls back to EMPTY below.
			if(context.checkPermission(Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String tmp = tManager.getDeviceId();
				
				if(tmp != null)
					deviceId = tmp;
			}
			
			if (deviceId == null) deviceId = EMPTY;
			
			androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			if (androidId == null) androidId = EMPTY;
			
		} else {
			deviceId = EMPTY;
			androidId = EMPTY;
		}
	}
	
	public int getTimeout() { return connectionTimeout / 1000;}
	public void setTimeout(int v) { connectionTimeout = v * 1000; }
	private String getApplication() { return application; }
	private String getDeviceId() { return deviceId; }
	private String getAndroidId() { return androidId; }
	
	/**
	 * The host and path arrive without a scheme, and plain http is prefixed here. A socket timeout
	 * is only logged; any other failure propagates to commit, which swallows it.
	 */
	private void sendRequest(final String httpRequest) throws Exception {
		String url = "http://"+ httpRequest;
		
		if(debug) Log.i( "SPRING", "spring ("+this.version+")> sendRequest: "+url);

		DefaultHttpClient httpClient = HttpUtils.getClient(connectionTimeout);
		HttpGet httpGet = new HttpGet(url);
		
		try {
			// The response body is not read; the status code is used only for the debug log.
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			if(debug) Log.i("SPRING", "spring ("+this.version+")> sendRequest: Status: " + httpResponse.getStatusLine().getStatusCode() );
			
		} catch (SocketTimeoutException e) {
			if(debug) Log.i("SPRING", "spring ("+this.version+")> sendRequest: Status: " + e.getMessage() );
		}		
	} 
	
	/**
	 * Hashes the value with MD5, reads the digest as a signed BigInteger, takes its absolute value
	 * in base 16 and keeps the first 16 hex digits. An empty id is returned unchanged rather than
	 * hashed.
	 */
	private final String encrypt(String v)
	{
		if(v.length() != 0) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				BigInteger bi = new BigInteger(md5.digest(v.getBytes()));
				v = bi.abs().toString(16).substring(0, 16);

			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
		
		return v;
	}
	
	private final String getIdent() {
		String ident = getDeviceId();	 	
	 	return encrypt(ident);
	}
	
	private final String getIdentAndroid() {
		String ident = getAndroidId();
		return encrypt(ident);
	}
	
	/**
	 * URL-encodes as UTF-8, then percent-escapes the characters that req and transmission use as
	 * delimiters or back-references. For example "a b" becomes "a+b" from URLEncoder and then
	 * "a%2Bb". If UTF-8 is unsupported, the error is logged and an empty string results.
	 */
	private String encode(String s)
	{
		StringBuffer out = new StringBuffer();
        try {
			String enc = URLEncoder.encode(s, "UTF-8");
			
			for(int i = 0; i < enc.length(); i++)
			{
	            char c = enc.charAt(i);
	            switch(c)
	            {
	                case '+':
	                    out.append("%2B");
	                    break;

	                case ',':
	                    out.append("%2C");
	                    break;

	                case ';':
	                    out.append("%3B");
	                    break;

	                case '=':
	                    out.append("%3D");
	                    break;

	                case '~':
	                    out.append("%7E");
	                    break;

	                default:
	                    out.append(c);
	                    break;
	            }
			}
			
        } catch (UnsupportedEncodingException e) {
			Log.e( "SPRING", "error while encode", e );
		}
         
        return out.toString();
	}
	
	/**
	 * Writes a fixed prefix, then key=value pairs joined by "+" in the map's iteration order, then
	 * ";;;". Passing null gives each value a fresh back-reference stack. A null value shows up as
	 * the text "null" through string concatenation.
	 */
	private String req(Map<String, Object> source)
	{
		boolean isFirst = true;
		String out = ",,,;+,";
		
		for (Map.Entry<String,Object> map : source.entrySet()) {
			if(isFirst) {
				isFirst = false;
			} else {
				out += "+";
			}
			out += encode(map.getKey()) + "=" + transmission(map.getValue(), null);
		}
	
		out += ";;;";
		return out;
	}
	
	/**
	 * Mutates the caller's map, overwriting any entries under the four added keys; with tracking
	 * off, nothing is added or sent. The lt query parameter is the current time in milliseconds
	 * written in base 36.
	 */
	public void commit(Map<String, Object> vars) {
		if(tracking) {
			vars.put(VAR_APPLICATION, this.getApplication());
			vars.put(VAR_DEVICE_ID, this.getIdent());
			vars.put(VAR_ANDROID_ID, this.getIdentAndroid());
			vars.put(VAR_VERSION, this.getVersion());
			
			String url = site + "." + DOMAIN +"/";
			url += "j0=";
			url += req(vars);
			url += "?lt=" + Long.toString(System.currentTimeMillis(),  36);
			
			try {
				sendRequest(url);
			} catch (Exception e) {
				if(debug) Log.e("SPRING", "spring ("+this.version+")> " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Returns a back-reference "~i" when an equal value already sits at index i of the stack;
	 * otherwise it records the value and returns it unchanged. So "a", "b", "a" become "a", "b",
	 * "~0".
	 */
	private String compress(String v, Stack<Object> stack)
	{
		for(int i = 0; i < stack.size(); i++)
		{
			if (stack.get(i).equals(v)) {
				return "~" + i;
			}
		}
		
		stack.add(v);
		return v;
	}
	
	/**
	 * Strings are encoded, booleans and the four number types use their text, and null stays null.
	 * Arrays become "," plus their elements joined by "+" plus ";". Each element is converted
	 * recursively with the shared stack and then compressed, so {"a","b","a"} gives ",a+b+~0;".
	 * Any other object type yields an empty string.
	 */
	private String transmission(Object object, Stack<Object> stack)
	{
		String out = "";
		if(stack == null) {
			stack = new Stack<Object>();
		}
		
		if(object instanceof String) {
			out = encode((String)object);
			out = out.replace("+", "%2B");
			out = out.replace(",", "%2C");
			out = out.replace(";", "%3B");
			out = out.replace("=", "%3D");
			out = out.replace("~", "%7E");
		} else if (object instanceof Boolean) {
		  	out = Boolean.toString(((Boolean) object).booleanValue());
		} else if (object == null) {
		  	out = (String) object;
		} else if (object instanceof Integer || object instanceof Float || object instanceof Double || object instanceof Long) {
		  	out = object + "";	
		} else if (object instanceof Object) {
			Stack<Object> st = new Stack<Object>();
			
			if(object instanceof Object[]) {
				for(int i = 0, l = ((Object[])object).length; i < l; i++) {
					st.add(compress(transmission(((Object[])object)[i], stack), stack));
				}
				
				out = "," + join(st.toArray(), "+") + ";";
			}
		}
		
		return out;
	}
	
	private static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        return join(array, separator, 0, array.length);
    }
	
	/**
	 * Null elements add nothing but still get separators; an empty or reversed range returns
	 * EMPTY.
	 */
	private static String join(Object[] array, String separator, int startIndex, int endIndex) {
        if (array == null) {
            return null;
        }
        if (separator == null) {
            separator = EMPTY;
        }

        // endIndex - startIndex > 0:   Len = NofStrings *(len(firstString) + len(separator))
        //           (Assuming that all Strings are roughly equally long)
        int bufSize = (endIndex - startIndex);
        
        if (bufSize <= 0) {
            return EMPTY;
        }

        // Capacity estimate: element count times the first element's length plus the separator
        // length, assuming 16 for a null first element. Three elements led by "a" with "+" give 3
        // * 2 = 6.
        bufSize *= ((array[startIndex] == null ? 16 : array[startIndex].toString().length())
                        + separator.length());

        StringBuilder buf = new StringBuilder(bufSize);

        for (int i = startIndex; i < endIndex; i++) {
            if (i > startIndex) {
                buf.append(separator);
            }
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }
	public boolean isTracking() {
		return tracking;
	}
	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}
	public boolean isDebug() {
		return debug;
	}
	/**
	 * Enabling debug immediately logs the raw, unhashed device and Android ids.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
		if(this.debug == true) {
			Log.i("SPRING", "spring ("+this.version+")> deviceId: "+deviceId );
		}
		if(this.debug == true) {
			Log.i("SPRING", "spring ("+this.version+")> androidId: "+androidId);
		}
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
}
