/*
 * The engine's plain stand-in: formats a call as one line (strings as they are, numbers in
 * decimal, floats with %g, arrays by type, length and first three items, a Location by latitude
 * and longitude, any other object by toString) and hands it to android.util.Log.
 */
#include "engine.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	char *s;
	size_t len, cap;
} Line;

static void put(Line *line, const char *s)
{
	size_t n = strlen(s);
	if (line->len + n + 1 > line->cap) {
		line->cap = (line->len + n + 1) * 2;
		line->s = realloc(line->s, line->cap);
	}
	memcpy(line->s + line->len, s, n + 1);
	line->len += n;
}

static jobject call(JNIEnv *env, jobject o, const char *cls, const char *name, const char *sig)
{
	jclass c = (*env)->FindClass(env, cls);
	return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, c, name, sig));
}

static void put_string(JNIEnv *env, Line *line, jstring s)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	put(line, c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static int is(JNIEnv *env, jobject o, const char *cls)
{
	return (*env)->IsInstanceOf(env, o, (*env)->FindClass(env, cls));
}

static double get_double(JNIEnv *env, jobject o, const char *cls, const char *name)
{
	jclass c = (*env)->FindClass(env, cls);
	return (*env)->CallDoubleMethod(env, o, (*env)->GetMethodID(env, c, name, "()D"));
}

static void put_object(JNIEnv *env, Line *line, jobject o)
{
	char text[80];
	if (o == NULL) {
		put(line, "null");
	} else if (is(env, o, "java/lang/String")) {
		put_string(env, line, o);
	} else if (is(env, o, "java/lang/Float")) {
		snprintf(text, sizeof text, "%g", get_double(env, o, "java/lang/Float", "doubleValue"));
		put(line, text);
	} else if (is(env, o, "android/location/Location")) {
		snprintf(text, sizeof text, "Location(%g, %g)", get_double(env, o, "android/location/Location", "getLatitude"),
				get_double(env, o, "android/location/Location", "getLongitude"));
		put(line, text);
	} else {
		jclass cls = (*env)->FindClass(env, "java/lang/Class");
		jobject type = (*env)->GetObjectClass(env, o);
		if (!(*env)->CallBooleanMethod(env, type, (*env)->GetMethodID(env, cls, "isArray", "()Z"))) {
			put_string(env, line, call(env, o, "java/lang/Object", "toString", "()Ljava/lang/String;"));
			return;
		}
		jobject item = call(env, type, "java/lang/Class", "getComponentType", "()Ljava/lang/Class;");
		put_string(env, line, call(env, item, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;"));
		jsize n = (*env)->GetArrayLength(env, o);
		snprintf(text, sizeof text, "[%d]{", (int)n);
		put(line, text);
		jclass array = (*env)->FindClass(env, "java/lang/reflect/Array");
		jmethodID get = (*env)->GetStaticMethodID(env, array, "get", "(Ljava/lang/Object;I)Ljava/lang/Object;");
		for (jsize i = 0; i < n && i < 3; i++) {
			if (i > 0)
				put(line, ", ");
			put_object(env, line, (*env)->CallStaticObjectMethod(env, array, get, o, i));
		}
		put(line, n > 3 ? "...}" : "}");
	}
}

void engine_log(JNIEnv *env, const char *name, const char *types, const jvalue *args)
{
	Line line = {NULL, 0, 0};
	char text[40];
	(*env)->PushLocalFrame(env, 64);
	put(&line, name);
	put(&line, "(");
	for (int i = 0; types[i]; i++) {
		if (i > 0)
			put(&line, ", ");
		switch (types[i]) {
		case 'Z': put(&line, args[i].z ? "true" : "false"); break;
		case 'I': snprintf(text, sizeof text, "%d", (int)args[i].i); put(&line, text); break;
		case 'J': snprintf(text, sizeof text, "%lld", (long long)args[i].j); put(&line, text); break;
		case 'F': snprintf(text, sizeof text, "%g", (double)args[i].f); put(&line, text); break;
		default: put_object(env, &line, args[i].l);
		}
	}
	put(&line, ")");
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, line.s));
	(*env)->PopLocalFrame(env, NULL);
	free(line.s);
}
