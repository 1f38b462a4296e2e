/*
 * Stand-in for the game's native library native-lib (Native.kt's external functions). The real
 * library holds the game's keys, which can't be had: every call answers an empty string, so no
 * key is made and the purchase checks that use them stay in force. Built by gcc in pom.xml.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

#define NATIVE(name, ...) \
    JNIEXPORT jstring JNICALL Java_com_talderix_easysudokupro_core_Native_##name(JNIEnv *env, jobject self, __VA_ARGS__) { return empty(env); }

NATIVE(base64enc, jstring c)
NATIVE(base64dec, jstring c)
NATIVE(dec, jobject context, jstring c)
NATIVE(a, jobject context)
NATIVE(b, jobject context)
NATIVE(publicKey, jobject context)
NATIVE(c, jobject context)
