/*
 * Stores and reads app settings in the private SharedPreferences file named by KEY, and turns
 * objects, byte arrays and string collections into strings that fit in it. Each Context-based
 * getter opens that file and either reads it directly or hands it to a SharedPreferences overload
 * that does the read, so callers already holding settings can skip the lookup. Every setter writes
 * one key and commits before returning. serialize pairs with deserialize through encodeBytes and
 * decodeBytes, and each collection encoder pairs with its decoder, so a value saved with one half
 * must be read back with the other.
 */
package com.norrolor.android.bca.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/*
 * Thin interface over the Android preferences mechanism,
 * which also offers serialization support on top of it
 */
public class PersistentPreference {
    
	private static final String TAG = "PersistentPref";
	// SharedPrefs namespace
	public static final String KEY = "BCA";

	// Set custom preference
    public static void setPref( Context ctx, String sName, String sValue )
    {
       if ( MyLog.DEBUG ) MyLog.d( TAG, "Calling setPref:" + sName + "=" + sValue );

	    // Any exception from opening, editing or committing is logged at info level and swallowed,
	    // and the method returns normally either way.
	    try {
	        SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString( sName, sValue );
	        // commit writes to storage before returning, so a read straight after this call sees
	        // the new value.
	        editor.commit();
	    } catch(Exception ex) {
	    	if ( MyLog.INFO ) MyLog.i( TAG, "setPref:Failed:ex:" + ex );
	    }
    }

    // Set custom int preference
    public static void setIntPref( Context ctx, String sName, int nValue )
    {
       if ( MyLog.DEBUG ) MyLog.d( TAG, "Calling setIntPref:" + sName + "=" + nValue );
		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt( sName, nValue );
		editor.commit();
    }
    
    // Set long preference
    public static void setLongPref( Context ctx, String sName, long lValue )
    {
       if ( MyLog.DEBUG ) MyLog.d( TAG, "setLongPref:" + sName + "=" + lValue );
		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong( sName, lValue );
		editor.commit();
    }
    
    // Get custom preference
    public static String getPrefAllowNull( Context ctx, String sName )
    {
 		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
		// default value is null
		String sValue = settings.getString(sName, null );

		if ( MyLog.DEBUG ) MyLog.d( TAG, "getPref:" + sValue );
		
		// A null result means the key was never set, which getPref cannot show because it falls
		// back to an empty string.
		return sValue;
    }

    // Get custom preference
    public static String getPref( Context ctx, String sName )
    {
 		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );

 		// The default is the empty string, so an unset key and a stored empty value look the same
 		// to the caller.
 		return getPref( settings, sName, "" );   
    }

    // Get custom preference with a default value
    public static String getPref( Context ctx, String sName, String sDefault )
    {
 		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
		return getPref( settings, sName, sDefault );
    }

    // Get custom preference
    public static String getPref( SharedPreferences settings, String sName, String sDefault )
    {
    	// sValue starts at the default so that a failed read, such as getString throwing
    	// ClassCastException when the key holds a non-string value, still returns sDefault.
    	String sValue = sDefault;
    	try
    	{
    		sValue = settings.getString(sName, sDefault );
    	}
    	catch(Exception ex)
    	{
    		if ( MyLog.ERROR )
    		{
    			MyLog.e(TAG, "getPref:" + MyUtils.STR(sName) + " FAILED!!!" );
    		}
    	}

    	if ( MyLog.DEBUG ) 
		{
    		MyLog.d( TAG, "getPref:" + MyUtils.STR(sValue) + " default=" + MyUtils.STR(sDefault) );
		}

        return sValue;
    }

    // Get custom int preference
    public static int getIntPref( Context ctx, String sName )
    {
		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
		// A missing key reads as 0, so a stored 0 and an unset key cannot be told apart.
		int nValue = settings.getInt(sName,0);

    	if ( MyLog.DEBUG ) MyLog.d( TAG, "getIntPref(" + sName + ")=" + nValue + " default=0" );

		return nValue;
    }

    // Get custom int preference with a default value
    public static int getIntPref( Context ctx, String sName, int iDefault )
    {
		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
		int nValue = settings.getInt(sName, iDefault );

    	if ( MyLog.DEBUG ) MyLog.d( TAG, "getIntPref(" + sName + ")=" + nValue + " default=" + iDefault );

		return nValue;
    }

    // Get custom int preference with a default value
    public static int getIntPref( SharedPreferences settings, String sName, int iDefault )
    {
		int nValue = iDefault;

    	// Same fallback as the string overload: a key stored under another type throws inside the
    	// try and the method returns iDefault.
    	try
    	{
			nValue = settings.getInt(sName, iDefault );

			if ( MyLog.DEBUG ) MyLog.d( TAG, "getIntPref(" + sName + ")=" + nValue + " default=" + iDefault );
    	}
    	catch(Exception ex)
    	{
			if ( MyLog.WARNING ) MyLog.w( TAG, "getIntPref(" + sName + ") default=" + iDefault + " Failed ex:" + ex );
			nValue = iDefault;
    	}
		
		return nValue;
    }

    // Get long preference
    public static long getLongPref( Context ctx, String sName )
    {
    	long lDefault = 0;
    	return getLongPref( ctx, sName, lDefault );
    }

    // Get long preference with a default value
    public static long getLongPref( Context ctx, String sName, long lDefault )
    {
		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
		return getLongPref( settings, sName, lDefault );
    }

    // Get long preference with a default value
    public static long getLongPref( SharedPreferences settings, String sName, long lDefault )
    {
		long lValue = settings.getLong(sName, lDefault );

    	if ( MyLog.DEBUG ) MyLog.d( TAG, "getLongPref(" + sName + ")=" + lValue + " default=" + lDefault );

        return lValue;
    }

    // Get boolean preference with a default value
    public static boolean getBoolPref( Context ctx, String sName, boolean bDefault )
    {
		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
		return getBoolPref( settings, sName, bDefault );
    }

    // Get boolean preference with a default value
    public static boolean getBoolPref( SharedPreferences settings, String sName, boolean bDefault )
    {
		boolean bValue = settings.getBoolean(sName, bDefault );

    	if ( MyLog.DEBUG ) MyLog.d( TAG, "getBoolPref(" + sName + ")=" + bValue + " default=" + bDefault );

        return bValue;
    }

    // Set boolean preference
    public static void setBoolPref( Context ctx, String sName, boolean bValue )
    {
    	if ( MyLog.DEBUG ) MyLog.d( TAG, "setBoolPref(" + sName + ")=" + bValue );

		SharedPreferences settings = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean( sName, bValue );
		editor.commit();
    }

    // Serialize object into a printable String which can be saved as a shared preference
    public static String serialize( Serializable obj ) throws IOException
    {
		String s = "";
		
		// Returns an empty string for null, the encoded bytes on success, and null when writing
		// fails, for example when a field of obj is not serializable, so callers must handle both
		// empty and null.
		if ( obj == null )
		{
			s = "";
		}
		else
		{
			try 
			{
				ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
				ObjectOutputStream objStream = new ObjectOutputStream( serialObj );

				objStream.writeObject( obj );
				// Closing flushes the object stream's buffer into serialObj; calling toByteArray
				// before this could miss the last bytes written.
				objStream.close();

				s = encodeBytes( serialObj.toByteArray() );
			}
			catch(Exception ex) 
			{
				if ( MyLog.ERROR ) MyLog.e( TAG, "PersPref:serialize:error:" + ex );
				s = null;
			}
		}
		
		return s;
    }

    // Deserialize string into Object
    public static Object deserialize( String sSerialized ) throws IOException
    {
    	Object o = null;
    	// Null or empty input, including the empty string that serialize gives for null, returns
    	// null without decoding.
    	if ( sSerialized != null && sSerialized.length() != 0 )
    	{
    		try 
    		{
    			ByteArrayInputStream serialObj = new ByteArrayInputStream( decodeBytes( sSerialized ) );
    			ObjectInputStream objStream = new ObjectInputStream( serialObj );
    			o = objStream.readObject();
    		} 
    		catch(Exception ex) 
    		{
    			// Decoding, stream-header and class-lookup failures all land here, leaving o null.
    			if ( MyLog.ERROR ) MyLog.e( TAG, "PersPref:deserialize:error:" + ex );
    		}
    	}
    	return o;
    }

    // Encode byte array into a string
    public static String encodeBytes( byte[] bytes )
    {
        // Each byte becomes two letters from 'a' to 'p', high nibble first: 0x3C gives "dm", and
        // -1 gives "pp" because the mask strips the sign bits that the shift carries down.
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++)
        {
            strBuf.append( (char)(((bytes[i] >> 4) & 0xF) + ((int) 'a')));
            strBuf.append( (char)(((bytes[i]) & 0xF) + ('a')));
        }

        return strBuf.toString();
    }

    // Decode a string produced by encodeBytes back into a byte array
    public static byte[] decodeBytes( String sEncoded )
    {
        // Expects the even-length form encodeBytes makes, one byte per letter pair: for "dm", 3 <<
        // 4 is 48 and adding 12 gives 60 (0x3C); for "pp", 240 cast to byte is -16 and adding 15
        // gives -1.
        byte[] bytes = new byte[sEncoded.length() / 2];
        
        for (int i = 0; i < sEncoded.length(); i += 2)
        {
            char c = sEncoded.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = sEncoded.charAt(i + 1);
            bytes[i / 2] += (c - 'a');
        }
        
        return bytes;
    }
    
    // Encode ArrayList<String> into a comma separated string
    public static String encodeArrayList( ArrayList<String> arrayList )
    {
    	StringBuffer strBuf = new StringBuffer();
    	// sComma stays null until the first item is written, so separators fall only between
    	// items: ["a","b"] gives "a,b" and an empty list gives "". Items must not hold commas, or
    	// decodeArrayList will split them.
    	String sComma = null;
    	for (String sItem : arrayList ) 
    	{
    		if ( sComma != null )
    		{
    			strBuf.append( sComma );
    		}
    		strBuf.append( sItem );
    		if ( sComma == null )
    		{
    			sComma = ",";
    		}
    	}
    	return strBuf.toString();
    }

    // Decode a comma separated string into an ArrayList<String>
    public static ArrayList<String> decodeArrayList( String sList )
    {
    	// split drops trailing empty pieces, so "a,b," gives [a, b] and "a,,b" keeps an empty
    	// middle item, while "" gives a list with one empty item.
    	String[] arrayStrings = sList.split(",");
    	ArrayList<String> arrayList = new ArrayList<String>();
    	for ( String sTmp : arrayStrings )
    	{
    		arrayList.add( sTmp );
    	}
    	return arrayList;
    }
    

    // Encode HashSet<String> into a comma separated string
    public static String encodeHashSet( HashSet<String> hashSet )
    {
    	StringBuffer strBuf = new StringBuffer();
    	String sComma = null;
    	// HashSet iteration order is unspecified, so equal sets may encode to differently ordered
    	// strings.
    	for (String sItem : hashSet ) 
    	{
    		if ( sComma != null )
    		{
    			strBuf.append( sComma );
    		}
    		strBuf.append( sItem );
    		if ( sComma == null )
    		{
    			sComma = ",";
    		}
    	}
    	return strBuf.toString();
    }

    // Decode a comma separated string into a HashSet<String>, skipping empty items
    public static HashSet<String> decodeHashSet( String sList )
    {
    	// The set also removes repeats, so "a,a" decodes to a single item.
    	String[] arrayStrings = sList.split(",");
    	HashSet<String> hashSet = new HashSet<String>();
    	for ( String sTmp : arrayStrings )
    	{
			if ( MyUtils.notEmpty( sTmp ) )
			{
				hashSet.add( sTmp );
			}
			
    	}
    	return hashSet;
    }
}
