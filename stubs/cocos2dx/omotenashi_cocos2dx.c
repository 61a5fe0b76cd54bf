/*
 * Stand-in for the Cocos2d-x game's native side of OmotenashiCocos2dx.nativeAdApiCallback: on a
 * device the game's C++ ad class gets the ads here. This one prints each AdInfo's ID and URL and
 * the pointer it was handed back.
 * Build (from the project root; the game loads it with System.loadLibrary("omotenashi_cocos2dx")):
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/libomotenashi_cocos2dx.so stubs/cocos2dx/omotenashi_cocos2dx.c
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_jp_zenvanex_omotenashi_cocos2dx_OmotenashiCocos2dx_nativeAdApiCallback(
		JNIEnv *env, jclass clazz, jobjectArray adInfo, jlong pAdLink)
{
	jsize count = adInfo == NULL ? 0 : (*env)->GetArrayLength(env, adInfo);
	printf("nativeAdApiCallback: %d ads, pointer 0x%llx\n", (int) count, (unsigned long long) pAdLink);
	for (jsize i = 0; i < count; i++) {
		jobject info = (*env)->GetObjectArrayElement(env, adInfo, i);
		jclass infoClass = (*env)->GetObjectClass(env, info);
		jint id = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, infoClass, "ID", "I"));
		jstring url = (jstring) (*env)->GetObjectField(env, info,
				(*env)->GetFieldID(env, infoClass, "URL", "Ljava/lang/String;"));
		const char *chars = url == NULL ? NULL : (*env)->GetStringUTFChars(env, url, NULL);
		printf("  AdInfo ID=%d URL=%s\n", (int) id, chars == NULL ? "(null)" : chars);
		if (chars != NULL) (*env)->ReleaseStringUTFChars(env, url, chars);
		(*env)->DeleteLocalRef(env, url);
		(*env)->DeleteLocalRef(env, infoClass);
		(*env)->DeleteLocalRef(env, info);
	}
	fflush(stdout);
}
