/*
 * Decodes the stream with jnbis's WSQ decoder and copies the bitmap's pixels, size and header
 * fields into a WsqImage. Decode errors propagate to the caller.
 */
package com.evdetra.api;

import java.io.InputStream;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

/**
 * Decodes a WSQ stream with jnbis.
 */
class WsqDecoder {

	static WsqImage readImage(InputStream in) {
		Bitmap bitmap = Jnbis.wsq().decode(in).asBitmap();
		return new WsqImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(),
				bitmap.getPpi(), bitmap.getDepth(), bitmap.getLossyFlag());
	}
}
