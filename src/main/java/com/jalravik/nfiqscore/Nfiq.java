/*
 * Scores a raw fingerprint-style image with native code from the MorphoNfiq library, which is
 * loaded in the constructor. iGetNfiqValue checks activation and input shape first, and returns
 * either a negative error code or the native result.
 */
package com.jalravik.nfiqscore;

import android.content.Context;
import android.util.Log;

import com.evdetra.api.Setup;

public class Nfiq
{

  public static final int FAILURE = -11;
  public static final int INVALID_IMAGE_DATA = -12;
  public static final int INVALID_IMAGE_INPUTS = -13;
  public static final int INVALID_DEVICE_SDK = -14;
  private Context m_context;
  private Setup gSetup;

  public Nfiq(Context appcontext, Setup setup)
  {
    this.m_context = appcontext;
    this.gSetup = setup;
    System.loadLibrary("MorphoNfiq");
  }

  private native int getNfiq(byte[] image, int width, int height, int bitDepth, int dpi);

  /**
   * Builds the prefix by wrapping padding between copies of itself, so it can overshoot: "7", "0",
   * 3 gives "0007".
   */
  private String padLeft(String string, String padding, int size)
  {
    String prefix;
    for (prefix = ""; (prefix + string).length() < size; prefix = prefix + padding + prefix) {}
    return prefix + string;
  }

  public int iGetNfiqValue(byte[] bRawImage, int iWidth, int iHeight)
  {
    // -2 is only an initial value, because every branch below overwrites it.
    int i = -2;
    if (!this.gSetup.isLibActivated())
    {
      Log.d("Prowess NFIQ", "SDK is NOT activated ");
      i = -14;
    }
    else
    {
      Log.d("Prowess NFIQ", "SDK is activated ");
      // Only 256x400 images pass; a null buffer or any other size returns INVALID_IMAGE_DATA
      // (-12).
      if ((bRawImage == null) || (iWidth != 256) || (iHeight != 400))
    	  i = -12;
    	else
    		try
    		{
    			// The buffer must hold 12 extra bytes, for example 256*400+12 = 102412.
    			if (bRawImage.length - 12 != iWidth * iHeight)
    			  	i = -13;
    			else
    			{
    			    i = getNfiq(bRawImage, iWidth, iHeight, 8, 500);
    			}
    		}
    		catch (Exception e)
    		{
    	        // Exceptions here, such as from the native call, become FAILURE (-11).
    	        Log.e("Nfiq", "Class name :-Nfiq, Method Name:-getNfiqValue", e);
    	        e.printStackTrace();
    	        i = -11;
    	    }
    	}
    return i;
    }
  }
