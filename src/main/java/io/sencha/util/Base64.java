/*
 * Encodes and decodes Base64, using android.util.Base64 through reflection when Io reports an
 * Android environment and commons-codec otherwise. The reflected Method objects are looked up on
 * first use and cached in static fields. On Android, a lookup or call failure is logged, and then
 * encode returns an empty string and decode returns null.
 */
package io.sencha.util;

import io.sencha.Io;

import java.lang.reflect.Method;

public class Base64 {

  /**
   * Cached reflective handles, each set by the first call on Android.
   */
  private static Method encodeToString       = null;
  private static Method decodeBase64         = null;

  public static String encodeBase64( byte[] data )
  {
    String  result  = "";

    if(Io.androidEnvironment) {
      try{
        if(encodeToString == null){
          Class       androidBase64Class  = Class.forName("android.util.Base64");
          Class[]     parameterTypes      = { byte[].class, int.class };

          encodeToString = androidBase64Class.getMethod( "encodeToString", parameterTypes );
        }

        Object[]  params  = new Object[2];

        params[0] = data;
        // Flag 0 is Android's default mode, whose output ends with a newline, which the trim below
        // removes.
        params[1] = 0;

        result = (String)encodeToString.invoke(null, params);
        result = result.trim();
      }catch(Exception ex) {
        Io.error("Unable to load android.util.Base64 : ("+ex.toString()+")");
      }

    } else {

      result = org.apache.commons.codec.binary.Base64.encodeBase64String(data);

    }

    return result;
  }

  public static byte[] decodeBase64( String data )
  {
    byte[]  result  = null;

    if(Io.androidEnvironment) {
      try{
        if(decodeBase64 == null){
          Class       androidBase64Class  = Class.forName("android.util.Base64");
          Class[]     parameterTypes      = { String.class, int.class };

          decodeBase64 = androidBase64Class.getMethod( "decode", parameterTypes );
        }

        Object[]  params  = new Object[2];

        params[0] = data;
        params[1] = 0;

        result = (byte[])decodeBase64.invoke(null, params);
      }catch(Exception ex) {
        Io.error("Unable to load android.util.Base64 : ("+ex.toString()+")");
      }

    } else {

      result = org.apache.commons.codec.binary.Base64.decodeBase64(data);

    }

    return result;
  }


}
