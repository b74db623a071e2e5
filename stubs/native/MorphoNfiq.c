/*
 * STAND-IN for the native library MorphoNfiq, which cannot be had: the JNI function that
 * com.jalravik.nfiqscore.Nfiq calls. It scores a raw fingerprint image (a 12-byte header, then
 * width x height 8-bit pixels) by one plain rule, contrast: the standard deviation of the pixels.
 * A standard deviation of 60 or more is level 1 (best), 45 or more 2, 30 or more 3, 15 or more 4,
 * anything flatter 5. The header, bit depth and dpi are not scored.
 */
#include <jni.h>
#include <math.h>

JNIEXPORT jint JNICALL Java_com_jalravik_nfiqscore_Nfiq_getNfiq(JNIEnv *env, jobject self, jbyteArray image,
		jint width, jint height, jint bitDepth, jint dpi)
{
	jsize length = (*env)->GetArrayLength(env, image);
	jlong count = (jlong) width * height;
	if (count <= 0 || length < 12 + count) {
		return -12;
	}
	jbyte *bytes = (*env)->GetByteArrayElements(env, image, NULL);
	double sum = 0, squares = 0;
	for (jlong i = 0; i < count; i++) {
		double pixel = (unsigned char) bytes[12 + i];
		sum += pixel;
		squares += pixel * pixel;
	}
	(*env)->ReleaseByteArrayElements(env, image, bytes, JNI_ABORT);
	double mean = sum / count;
	double deviation = sqrt(squares / count - mean * mean);
	return deviation >= 60 ? 1 : deviation >= 45 ? 2 : deviation >= 30 ? 3 : deviation >= 15 ? 4 : 5;
}
