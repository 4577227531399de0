/* Stand-in for the native game (library "main"): tells through android.util.Log, under the tag
   "PritaNix", which folder EowActivity handed to nativeFolderPicked. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_pritanix_android_EowActivity_nativeFolderPicked(JNIEnv *env,
	jclass cls, jstring folder)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
		"(Ljava/lang/String;Ljava/lang/String;)I");
	jstring msg = folder ? folder : (*env)->NewStringUTF(env, "folder: null");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "PritaNix"), msg);
}
