/*
 * The engine's plain stand-in: the natives of the engine's views (UIView, UIEdit, UIWeb). Each
 * reports its call; the draw queries answer so that every frame is drawn, and a text field's
 * menu offers copy and paste.
 */
#include "engine.h"

NATIVE(UIView_updateOpaqueFlags)(JNIEnv *env, jobject self, jboolean aOpaque)
{
	jvalue a[] = {{.z = aOpaque}};
	engine_log(env, "updateOpaqueFlags", "Z", a);
}

NATIVE(UIView_NativeOnTouchEvent)(JNIEnv *env, jclass cls, jlong aView, jint aAction, jint aIndex, jint aCount,
		jintArray aId, jfloatArray aX, jfloatArray aY, jboolean aTouch)
{
	jvalue a[] = {{.j = aView}, {.i = aAction}, {.i = aIndex}, {.i = aCount}, {.l = aId}, {.l = aX}, {.l = aY}, {.z = aTouch}};
	engine_log(env, "NativeOnTouchEvent", "JIIILLLZ", a);
}

NATIVE(UIView_NativeOnAnimationEnd)(JNIEnv *env, jclass cls, jlong aView, jboolean aFillAfter)
{
	jvalue a[] = {{.j = aView}, {.z = aFillAfter}};
	engine_log(env, "NativeOnAnimationEnd", "JZ", a);
}

NATIVE(UIView_initAnimation)(JNIEnv *env, jclass cls, jobject aAnimation, jobject aView, jint aWidth, jint aHeight)
{
	jvalue a[] = {{.l = aAnimation}, {.l = aView}, {.i = aWidth}, {.i = aHeight}};
	engine_log(env, "initAnimation", "LLII", a);
}

NATIVE(UIView_NativeActionItemClicked)(JNIEnv *env, jclass cls, jlong aView, jint aItemID)
{
	jvalue a[] = {{.j = aView}, {.i = aItemID}};
	engine_log(env, "NativeActionItemClicked", "JI", a);
}

NATIVE(UIView_clearInvalidateRequiredFlag)(JNIEnv *env, jclass cls, jobject aView)
{
	jvalue a[] = {{.l = aView}};
	engine_log(env, "clearInvalidateRequiredFlag", "L", a);
}

/* The region is the child's area, 0, 0, width, height, mapped through the transformation's matrix. */
NATIVE(UIView_invalidateRegion)(JNIEnv *env, jclass cls, jobject aView, jobject aAnimation, jint aWidth, jint aHeight,
		jobject aRegion, jobject aTransformation)
{
	jvalue a[] = {{.l = aView}, {.l = aAnimation}, {.i = aWidth}, {.i = aHeight}, {.l = aRegion}, {.l = aTransformation}};
	engine_log(env, "invalidateRegion", "LLIILL", a);
	jclass rect = (*env)->FindClass(env, "android/graphics/RectF");
	jclass transformation = (*env)->FindClass(env, "android/view/animation/Transformation");
	jclass matrix = (*env)->FindClass(env, "android/graphics/Matrix");
	(*env)->CallVoidMethod(env, aRegion, (*env)->GetMethodID(env, rect, "set", "(FFFF)V"),
			0.0, 0.0, (jdouble)aWidth, (jdouble)aHeight);
	jobject m = (*env)->CallObjectMethod(env, aTransformation,
			(*env)->GetMethodID(env, transformation, "getMatrix", "()Landroid/graphics/Matrix;"));
	(*env)->CallBooleanMethod(env, m, (*env)->GetMethodID(env, matrix, "mapRect", "(Landroid/graphics/RectF;)Z"), aRegion);
}

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_UIView_isInvalidateRequired(JNIEnv *env, jclass cls, jobject aView)
{
	jvalue a[] = {{.l = aView}};
	engine_log(env, "isInvalidateRequired", "L", a);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_UIView_optimizedInvalidate(JNIEnv *env, jclass cls, jobject aView)
{
	jvalue a[] = {{.l = aView}};
	engine_log(env, "optimizedInvalidate", "L", a);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_UIView_setDrawn(JNIEnv *env, jclass cls, jobject aView)
{
	jvalue a[] = {{.l = aView}};
	engine_log(env, "setDrawn", "L", a);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_UIEdit_NativeOnKeyPressed(JNIEnv *env, jclass cls, jlong aView, jint aAction,
		jint aKeyCode, jint aMetaState)
{
	jvalue a[] = {{.j = aView}, {.i = aAction}, {.i = aKeyCode}, {.i = aMetaState}};
	engine_log(env, "NativeOnKeyPressed", "JIII", a);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_UIEdit_NativeOnFilter(JNIEnv *env, jclass cls, jlong aView, jstring aText,
		jint aStart, jint aEnd)
{
	jvalue a[] = {{.j = aView}, {.l = aText}, {.i = aStart}, {.i = aEnd}};
	engine_log(env, "NativeOnFilter", "JLII", a);
	return JNI_TRUE;
}

NATIVE(UIEdit_NativePostChanges)(JNIEnv *env, jclass cls, jlong aView, jint aVisibleLeft, jint aVisibleTop,
		jint aSelectionStart, jint aSelectionEnd, jint aTextWidth, jint aTextHeight, jfloat aL, jfloat aT, jfloat aR, jfloat aB,
		jint aLineHeightStart, jint aLineHeightEnd)
{
	jvalue a[] = {{.j = aView}, {.i = aVisibleLeft}, {.i = aVisibleTop}, {.i = aSelectionStart}, {.i = aSelectionEnd},
			{.i = aTextWidth}, {.i = aTextHeight}, {.f = aL}, {.f = aT}, {.f = aR}, {.f = aB}, {.i = aLineHeightStart},
			{.i = aLineHeightEnd}};
	engine_log(env, "NativePostChanges", "JIIIIIIFFFFII", a);
}

NATIVE(UIEdit_NativeOnFocusChanged)(JNIEnv *env, jclass cls, jlong aView, jboolean aFocused)
{
	jvalue a[] = {{.j = aView}, {.z = aFocused}};
	engine_log(env, "NativeOnFocusChanged", "JZ", a);
}

/* The menu items and their ids below are parallel arrays of one length. */
JNIEXPORT jobjectArray JNICALL Java_com_e1c_mobile_UIEdit_NativeGetContextMenuItemsText(JNIEnv *env, jclass cls, jlong aView)
{
	jvalue a[] = {{.j = aView}};
	engine_log(env, "NativeGetContextMenuItemsText", "J", a);
	jobjectArray items = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, items, 0, (*env)->NewStringUTF(env, "Copy"));
	(*env)->SetObjectArrayElement(env, items, 1, (*env)->NewStringUTF(env, "Paste"));
	return items;
}

JNIEXPORT jintArray JNICALL Java_com_e1c_mobile_UIEdit_NativeGetContextMenuItemsID(JNIEnv *env, jclass cls, jlong aView)
{
	jvalue a[] = {{.j = aView}};
	engine_log(env, "NativeGetContextMenuItemsID", "J", a);
	jint ids[] = {1, 2};
	jintArray items = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, items, 0, 2, ids);
	return items;
}

NATIVE(UIEdit_NativeActionItemClicked)(JNIEnv *env, jclass cls, jlong aView, jint aItemId)
{
	jvalue a[] = {{.j = aView}, {.i = aItemId}};
	engine_log(env, "NativeActionItemClicked", "JI", a);
}

NATIVE(UIWeb_NativeOnLoadStarting)(JNIEnv *env, jclass cls, jlong aView, jstring aUrl)
{
	jvalue a[] = {{.j = aView}, {.l = aUrl}};
	engine_log(env, "NativeOnLoadStarting", "JL", a);
}

NATIVE(UIWeb_NativeOnLoadComplete)(JNIEnv *env, jclass cls, jlong aView, jstring aUrl)
{
	jvalue a[] = {{.j = aView}, {.l = aUrl}};
	engine_log(env, "NativeOnLoadComplete", "JL", a);
}

NATIVE(UIWeb_NativeOnFocusChanged)(JNIEnv *env, jclass cls, jlong aView, jboolean aFocused)
{
	jvalue a[] = {{.j = aView}, {.z = aFocused}};
	engine_log(env, "NativeOnFocusChanged", "JZ", a);
}
