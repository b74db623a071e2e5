package com.evdetra.api;

import java.io.OutputStream;

/**
 * STAND-IN: no served package encodes WSQ, and an encoder would outgrow its one caller
 * (FpsImageAPI.bConvertRaw2Wsq). This stand-in refuses, so that call returns its documented null.
 */
class WsqEncoder {

	static void encode(OutputStream out, WsqImage image, float bitrate, boolean nistHeader, String comment) {
		throw new UnsupportedOperationException("WSQ encoding is not available");
	}
}
