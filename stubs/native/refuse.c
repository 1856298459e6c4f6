/* Stands in for the app's own native library librefuse.so (loaded by com.zenvoza.utils.funna): its strings are not
 * reproduced; each of the three methods returns an empty Java string. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_zenvoza_utils_funna_getPurt(JNIEnv *env, jobject self, jobject context) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_zenvoza_utils_funna_getUser(JNIEnv *env, jobject self, jobject context) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_zenvoza_utils_funna_getShop(JNIEnv *env, jobject self, jobject context) {
    return (*env)->NewStringUTF(env, "");
}
