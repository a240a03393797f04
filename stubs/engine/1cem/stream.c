/*
 * The engine's plain stand-in: NativeFileInputStream over the engine's file handle, which here is
 * a POSIX file descriptor read with read(2). Handle 0 is a closed stream (NativeFileInputStream
 * zeroes its handle on close), never standard input. Reads follow InputStream: -1 at the end.
 */
#include "engine.h"
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>

static void throw_new(JNIEnv *env, const char *cls, const char *message)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), message);
}

/* Reads up to count bytes into aBuf at offset; answers the count, -1 at the end or on a closed handle. */
static jint read_into(JNIEnv *env, jlong aPtr, jbyteArray aBuf, jint offset, jint count)
{
	if (count == 0)
		return 0;
	if (aPtr == 0)
		return -1;
	char *bytes = malloc(count);
	ssize_t n = read((int)aPtr, bytes, count);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, aBuf, offset, n, (jbyte *)bytes);
	else if (n < 0)
		throw_new(env, "java/io/IOException", strerror(errno));
	free(bytes);
	return n > 0 ? n : -1;
}

JNIEXPORT jint JNICALL Java_com_e1c_mobile_NativeFileInputStream_NativeAvailable(JNIEnv *env, jclass cls, jlong aPtr)
{
	jvalue a[] = {{.j = aPtr}};
	engine_log(env, "NativeAvailable", "J", a);
	int n = 0;
	if (aPtr != 0 && ioctl((int)aPtr, FIONREAD, &n) < 0)
		n = 0;
	return n;
}

NATIVE(NativeFileInputStream_NativeClose)(JNIEnv *env, jclass cls, jlong aPtr)
{
	jvalue a[] = {{.j = aPtr}};
	engine_log(env, "NativeClose", "J", a);
	if (aPtr != 0)
		close((int)aPtr);
}

JNIEXPORT jint JNICALL Java_com_e1c_mobile_NativeFileInputStream_NativeRead(JNIEnv *env, jclass cls, jlong aPtr, jbyteArray aBuf,
		jint aCapacity, jint aByteOffset, jint aAmount)
{
	jvalue a[] = {{.j = aPtr}, {.l = aBuf}, {.i = aCapacity}, {.i = aByteOffset}, {.i = aAmount}};
	engine_log(env, "NativeRead", "JLIII", a);
	if (aByteOffset < 0 || aAmount < 0 || aAmount > aCapacity - aByteOffset) {
		throw_new(env, "java/lang/IndexOutOfBoundsException", "offset and count outside the buffer");
		return -1;
	}
	return read_into(env, aPtr, aBuf, aByteOffset, aAmount);
}

JNIEXPORT jint JNICALL Java_com_e1c_mobile_NativeFileInputStream_NativeReadByte(JNIEnv *env, jclass cls, jlong aPtr)
{
	jvalue a[] = {{.j = aPtr}};
	engine_log(env, "NativeReadByte", "J", a);
	unsigned char b;
	if (aPtr == 0)
		return -1;
	ssize_t n = read((int)aPtr, &b, 1);
	if (n < 0)
		throw_new(env, "java/io/IOException", strerror(errno));
	return n > 0 ? b : -1;
}

JNIEXPORT jint JNICALL Java_com_e1c_mobile_NativeFileInputStream_NativeReadFull(JNIEnv *env, jclass cls, jlong aPtr, jbyteArray aBuf)
{
	jvalue a[] = {{.j = aPtr}, {.l = aBuf}};
	engine_log(env, "NativeReadFull", "JL", a);
	return read_into(env, aPtr, aBuf, 0, (*env)->GetArrayLength(env, aBuf));
}

/* Skips at most to the end of the file and answers how many bytes it skipped. */
JNIEXPORT jlong JNICALL Java_com_e1c_mobile_NativeFileInputStream_NativeSkip(JNIEnv *env, jclass cls, jlong aPtr, jlong aCount)
{
	jvalue a[] = {{.j = aPtr}, {.j = aCount}};
	engine_log(env, "NativeSkip", "JJ", a);
	if (aPtr == 0 || aCount <= 0)
		return 0;
	off_t from = lseek((int)aPtr, 0, SEEK_CUR), end = lseek((int)aPtr, 0, SEEK_END);
	if (from < 0 || end < 0) {
		throw_new(env, "java/io/IOException", strerror(errno));
		return 0;
	}
	off_t to = end - from < aCount ? end : from + aCount;
	lseek((int)aPtr, to, SEEK_SET);
	return to - from;
}
