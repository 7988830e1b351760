/* STAND-IN for Unity's native side: hands a delivery to UnityPlayer.UnitySendMessage. */
#include <jni.h>
#include <stdio.h>

static void send_to_unity(JNIEnv *env, const char *object, const char *method, const char *message) {
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    if (player == NULL) {
        return;
    }
    jmethodID send = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, player, send, (*env)->NewStringUTF(env, object),
            (*env)->NewStringUTF(env, method), (*env)->NewStringUTF(env, message));
}

/* Writes "id," followed by the formatted rest into buffer. */
#define WITH_ID(env, id, buffer, ...) do { \
        const char *chars = (*env)->GetStringUTFChars(env, id, NULL); \
        int n = snprintf(buffer, sizeof(buffer), "%s,", chars); \
        snprintf(buffer + n, sizeof(buffer) - n, __VA_ARGS__); \
        (*env)->ReleaseStringUTFChars(env, id, chars); \
    } while (0)
