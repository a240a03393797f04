/*
 * The engine's plain stand-in: the program's natives (App, Starter, notifications, threads,
 * embedded resources) and the callbacks of the device services, store, ads and calendar. Each
 * reports its call; NativeAppInit also shows a first screen, an empty root view.
 */
#include "engine.h"

NATIVE(App_NativeAppInit)(JNIEnv *env, jclass cls, jstring aPath, jstring aUrl)
{
	jvalue a[] = {{.l = aPath}, {.l = aUrl}};
	engine_log(env, "NativeAppInit", "LL", a);
	jclass view = (*env)->FindClass(env, "com/e1c/mobile/UIView");
	jobject root = (*env)->CallStaticObjectMethod(env, view,
			(*env)->GetStaticMethodID(env, view, "create", "(J)Lcom/e1c/mobile/IView;"), (jlong)1);
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "show", "(Lcom/e1c/mobile/IView;)V"), root);
}

NATIVE(App_NativeAppTerm)(JNIEnv *env, jclass cls)
{
	engine_log(env, "NativeAppTerm", "", NULL);
}

NATIVE(App_NativeOnBack)(JNIEnv *env, jclass cls)
{
	engine_log(env, "NativeOnBack", "", NULL);
}

NATIVE(App_NativeOnOrientationChanged)(JNIEnv *env, jclass cls, jint aOrientation)
{
	jvalue a[] = {{.i = aOrientation}};
	engine_log(env, "NativeOnOrientationChanged", "I", a);
}

NATIVE(App_NativeOnDesktopVisibleAreaChanged)(JNIEnv *env, jclass cls, jint aLeft, jint aTop)
{
	jvalue a[] = {{.i = aLeft}, {.i = aTop}};
	engine_log(env, "NativeOnDesktopVisibleAreaChanged", "II", a);
}

NATIVE(App_NativeOnLowMemory)(JNIEnv *env, jclass cls)
{
	engine_log(env, "NativeOnLowMemory", "", NULL);
}

NATIVE(Starter_startTemplate)(JNIEnv *env, jclass cls, jstring aTemplate, jstring aDebugUrl)
{
	jvalue a[] = {{.l = aTemplate}, {.l = aDebugUrl}};
	engine_log(env, "startTemplate", "LL", a);
}

NATIVE(PushNotificationService_NativeStoreNotification)(JNIEnv *env, jclass cls, jstring aId, jstring aText, jstring aData, jboolean aLocal)
{
	jvalue a[] = {{.l = aId}, {.l = aText}, {.l = aData}, {.z = aLocal}};
	engine_log(env, "NativeStoreNotification", "LLLZ", a);
}

NATIVE(PushNotificationService_NativeProcessNotification)(JNIEnv *env, jclass cls, jstring aId, jstring aText, jstring aData,
		jboolean aLocal, jboolean aActive)
{
	jvalue a[] = {{.l = aId}, {.l = aText}, {.l = aData}, {.z = aLocal}, {.z = aActive}};
	engine_log(env, "NativeProcessNotification", "LLLZZ", a);
}

NATIVE(PushNotificationService_NativeFake)(JNIEnv *env, jclass cls)
{
	engine_log(env, "NativeFake", "", NULL);
}

NATIVE(UIThread_NativeCallback)(JNIEnv *env, jclass cls, jlong aId)
{
	jvalue a[] = {{.j = aId}};
	engine_log(env, "NativeCallback", "J", a);
}

NATIVE(UIThread_timerCallback)(JNIEnv *env, jclass cls, jlong aData)
{
	jvalue a[] = {{.j = aData}};
	engine_log(env, "timerCallback", "J", a);
}

NATIVE(UIThread_workItemCallback)(JNIEnv *env, jclass cls, jlong aData)
{
	jvalue a[] = {{.j = aData}};
	engine_log(env, "workItemCallback", "J", a);
}

NATIVE(UIThread_PerformOnSystemThread)(JNIEnv *env, jclass cls, jlong aData)
{
	jvalue a[] = {{.j = aData}};
	engine_log(env, "PerformOnSystemThread", "J", a);
}

NATIVE(UIThread_NativeHourglassSync)(JNIEnv *env, jclass cls)
{
	engine_log(env, "NativeHourglassSync", "", NULL);
}

/* The stand-in embeds nothing, so the caller falls back to the assets. */
JNIEXPORT jbyteArray JNICALL Java_com_e1c_mobile_Utils_NativeLoadEmbededResource(JNIEnv *env, jclass cls, jstring aFileName)
{
	jvalue a[] = {{.l = aFileName}};
	engine_log(env, "NativeLoadEmbededResource", "L", a);
	return NULL;
}

NATIVE(CaptureActivity_NativeOnResult)(JNIEnv *env, jclass cls, jlong aResult, jstring aFile, jstring aMime, jint aCode)
{
	jvalue a[] = {{.j = aResult}, {.l = aFile}, {.l = aMime}, {.i = aCode}};
	engine_log(env, "NativeOnResult", "JLLI", a);
}

NATIVE(LocationTools_NativeOnLocationChanged)(JNIEnv *env, jclass cls, jlong aHandler, jlong aId, jobject aLocation)
{
	jvalue a[] = {{.j = aHandler}, {.j = aId}, {.l = aLocation}};
	engine_log(env, "NativeOnLocationChanged", "JJL", a);
}

NATIVE(MapImpl_NativeOnFinish)(JNIEnv *env, jclass cls, jlong aObject)
{
	jvalue a[] = {{.j = aObject}};
	engine_log(env, "NativeOnFinish", "J", a);
}

NATIVE(TelephonyToolsImpl_NativePhoneStateChanged)(JNIEnv *env, jclass cls, jlong aParent, jstring aNumber, jlong aTime,
		jint aState, jint aType)
{
	jvalue a[] = {{.j = aParent}, {.l = aNumber}, {.j = aTime}, {.i = aState}, {.i = aType}};
	engine_log(env, "NativePhoneStateChanged", "JLJII", a);
}

NATIVE(TelephonyToolsImpl_NativeOnSmsReceive)(JNIEnv *env, jclass cls, jlong aParent, jstring aNumber, jstring aMessage, jlong aTime)
{
	jvalue a[] = {{.j = aParent}, {.l = aNumber}, {.l = aMessage}, {.j = aTime}};
	engine_log(env, "NativeOnSmsReceive", "JLLJ", a);
}

NATIVE(MultimediaToolsImpl_NativePlayAudioComplete)(JNIEnv *env, jclass cls, jlong aClass, jint aPosition)
{
	jvalue a[] = {{.j = aClass}, {.i = aPosition}};
	engine_log(env, "NativePlayAudioComplete", "JI", a);
}

NATIVE(MultimediaToolsImpl_NativeOnPlayTextComplete)(JNIEnv *env, jclass cls, jlong aClass)
{
	jvalue a[] = {{.j = aClass}};
	engine_log(env, "NativeOnPlayTextComplete", "J", a);
}

NATIVE(MultimediaToolsImpl_NativeTtsInitialized)(JNIEnv *env, jclass cls, jlong aClass)
{
	jvalue a[] = {{.j = aClass}};
	engine_log(env, "NativeTtsInitialized", "J", a);
}

NATIVE(InAppPurchaseManagerImpl_NativeTaskFinish)(JNIEnv *env, jclass cls, jlong aId)
{
	jvalue a[] = {{.j = aId}};
	engine_log(env, "NativeTaskFinish", "J", a);
}

NATIVE(InAppPurchaseManagerImpl_NativeQueryPurchases)(JNIEnv *env, jclass cls, jlong aId, jobjectArray aPurchases)
{
	jvalue a[] = {{.j = aId}, {.l = aPurchases}};
	engine_log(env, "NativeQueryPurchases", "JL", a);
}

NATIVE(InAppPurchaseManagerImpl_NativeFinishPurchase)(JNIEnv *env, jclass cls, jlong aId, jboolean aPurchased, jstring aSku, jstring aMessage)
{
	jvalue a[] = {{.j = aId}, {.z = aPurchased}, {.l = aSku}, {.l = aMessage}};
	engine_log(env, "NativeFinishPurchase", "JZLL", a);
}

NATIVE(InAppPurchaseManagerImpl_NativeFinishConsume)(JNIEnv *env, jclass cls, jlong aId, jboolean aConsumed)
{
	jvalue a[] = {{.j = aId}, {.z = aConsumed}};
	engine_log(env, "NativeFinishConsume", "JZ", a);
}

NATIVE(AdvertisingManagerImpl_NativeOnInterstitialAdClosed)(JNIEnv *env, jclass cls, jlong aObject, jstring aUnitId)
{
	jvalue a[] = {{.j = aObject}, {.l = aUnitId}};
	engine_log(env, "NativeOnInterstitialAdClosed", "JL", a);
}

NATIVE(EventImpl_setRecurrence)(JNIEnv *env, jclass cls, jlong aEvent, jint aRecurrence, jstring aResult)
{
	jvalue a[] = {{.j = aEvent}, {.i = aRecurrence}, {.l = aResult}};
	engine_log(env, "setRecurrence", "JIL", a);
}

NATIVE(BluetoothConnection_NativeOnDeviceFound)(JNIEnv *env, jclass cls, jlong aCallback, jstring aName, jstring aAddress)
{
	jvalue a[] = {{.j = aCallback}, {.l = aName}, {.l = aAddress}};
	engine_log(env, "NativeOnDeviceFound", "JLL", a);
}

NATIVE(BluetoothConnection_NativeOnSearchFinished)(JNIEnv *env, jclass cls, jlong aCallback)
{
	jvalue a[] = {{.j = aCallback}};
	engine_log(env, "NativeOnSearchFinished", "J", a);
}
