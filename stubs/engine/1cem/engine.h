/*
 * The engine's plain stand-in: the one logging helper every lib1cem native uses to report its call.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>

/* Starts the definition of a void native of a class in com.e1c.mobile, e.g. NATIVE(App_NativeOnBack). */
#define NATIVE(name) JNIEXPORT void JNICALL Java_com_e1c_mobile_##name

/*
 * Logs "name(arg1, arg2, ...)" through android.util.Log.i("Engine", ...). types holds one JNI type
 * letter per argument (Z, I, J, F or L for an object) and args the values in that order.
 */
void engine_log(JNIEnv *env, const char *name, const char *types, const jvalue *args);

#endif
