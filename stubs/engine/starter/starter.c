/*
 * The engine's plain stand-in: libstarter, the loader App.run opens first. It only reports each
 * call as one "Engine" log line and lets App go on to load lib1cem.
 */
#include <jni.h>

static void log_line(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_App_NativeLoadLibs(JNIEnv *env, jclass cls)
{
	log_line(env, "NativeLoadLibs()");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_App_NativeUnLoadLibs(JNIEnv *env, jclass cls)
{
	log_line(env, "NativeUnLoadLibs()");
}
