/*
 * The engine's plain stand-in: the raster encoders the two printer drivers call. PCL3 gets three
 * 1-bit planes (red, green, blue) per pixel row, each compressed with TIFF PackBits; ZPL gets a
 * GRF bitmap, one bit per pixel set for a dark pixel. Both pack bits most significant first and
 * pad each row to whole bytes. Pixels are Android ARGB ints, row after row.
 */
#include "engine.h"
#include <stdlib.h>
#include <string.h>

/* TIFF PackBits: a repeat of n bytes is 1 - n and the byte, a literal of n bytes is n - 1 and the bytes. */
static int packbits(const unsigned char *in, int n, unsigned char *out)
{
	int i = 0, o = 0;
	while (i < n) {
		int run = 1;
		while (i + run < n && run < 128 && in[i + run] == in[i])
			run++;
		if (run > 1) {
			out[o++] = (unsigned char)(1 - run);
			out[o++] = in[i];
			i += run;
		} else {
			/* The literal ends where two equal bytes start a repeat. */
			int start = i;
			while (i < n && i - start < 128 && !(i + 1 < n && in[i] == in[i + 1]))
				i++;
			out[o++] = (unsigned char)(i - start - 1);
			memcpy(out + o, in + start, i - start);
			o += i - start;
		}
	}
	return o;
}

/* Answers one byte array per plane, planes 1, 2, 3 (red, green, blue) for each pixel row in turn. */
JNIEXPORT jobjectArray JNICALL Java_com_e1c_mobile_PrinterDriverPCL3_coloredTIFFEncoding(JNIEnv *env, jclass cls,
		jintArray aBitmap, jint aHeight, jint aWidth)
{
	jvalue a[] = {{.l = aBitmap}, {.i = aHeight}, {.i = aWidth}};
	engine_log(env, "coloredTIFFEncoding", "LII", a);
	int n = (aWidth + 7) / 8;
	unsigned char *plane = malloc(n + 1), *packed = malloc(n + n / 128 + 2);
	jobjectArray rows = (*env)->NewObjectArray(env, aHeight * 3, (*env)->FindClass(env, "[B"), NULL);
	jint *pixels = (*env)->GetIntArrayElements(env, aBitmap, NULL);
	for (int y = 0; y < aHeight; y++)
		for (int p = 0; p < 3; p++) {
			/* A bit is set where the plane's component is 128 or more. */
			memset(plane, 0, n);
			for (int x = 0; x < aWidth; x++)
				if (((pixels[y * aWidth + x] >> (16 - 8 * p)) & 0xFF) >= 128)
					plane[x / 8] |= 0x80 >> (x % 8);
			int length = packbits(plane, n, packed);
			jbyteArray row = (*env)->NewByteArray(env, length);
			(*env)->SetByteArrayRegion(env, row, 0, length, (jbyte *)packed);
			(*env)->SetObjectArrayElement(env, rows, y * 3 + p, row);
			(*env)->DeleteLocalRef(env, row);
		}
	(*env)->ReleaseIntArrayElements(env, aBitmap, pixels, JNI_ABORT);
	free(plane);
	free(packed);
	return rows;
}

/* Answers height * ceil(width / 8) bytes; a pixel is dark when its luminance is below half. */
JNIEXPORT jbyteArray JNICALL Java_com_e1c_mobile_PrinterDriverZPL_encodeBitmapToGRF(JNIEnv *env, jclass cls,
		jintArray aBitmap, jint aHeight, jint aWidth)
{
	jvalue a[] = {{.l = aBitmap}, {.i = aHeight}, {.i = aWidth}};
	engine_log(env, "encodeBitmapToGRF", "LII", a);
	int n = (aWidth + 7) / 8;
	unsigned char *bits = calloc(aHeight * n + 1, 1);
	jint *pixels = (*env)->GetIntArrayElements(env, aBitmap, NULL);
	for (int y = 0; y < aHeight; y++)
		for (int x = 0; x < aWidth; x++) {
			jint c = pixels[y * aWidth + x];
			if (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF) < 127500)
				bits[y * n + x / 8] |= 0x80 >> (x % 8);
		}
	(*env)->ReleaseIntArrayElements(env, aBitmap, pixels, JNI_ABORT);
	jbyteArray grf = (*env)->NewByteArray(env, aHeight * n);
	(*env)->SetByteArrayRegion(env, grf, 0, aHeight * n, (jbyte *)bits);
	free(bits);
	return grf;
}
