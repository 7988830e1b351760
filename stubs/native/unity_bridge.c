/* STAND-IN for libunity_bridge, Unity's side of UnityBridge's native methods. */
#include "unity_player.h"

JNIEXPORT void JNICALL Java_com_valvitra_unity_UnityBridge_deliverNotification(
        JNIEnv *env, jobject bridge, jstring id, jint type, jbyte state) {
    char message[256];
    WITH_ID(env, id, message, "%d,%d", type, state);
    send_to_unity(env, "UnityBridge", "deliverNotification", message);
}

JNIEXPORT void JNICALL Java_com_valvitra_unity_UnityBridge_deliverResponse(
        JNIEnv *env, jobject bridge, jstring id, jbyteArray response) {
    char message[2048];
    char hex[1800] = "";
    jsize length = (*env)->GetArrayLength(env, response);
    jbyte *bytes = (*env)->GetByteArrayElements(env, response, NULL);
    jsize shown = length < 590 ? length : 590;
    for (jsize i = 0; i < shown; i++) {
        snprintf(hex + 3 * i, 4, "%02X ", (unsigned char) bytes[i]);
    }
    if (shown > 0) {
        hex[3 * shown - 1] = '\0';
    }
    (*env)->ReleaseByteArrayElements(env, response, bytes, JNI_ABORT);
    WITH_ID(env, id, message, "%s", hex);
    send_to_unity(env, "UnityBridge", "deliverResponse", message);
}

JNIEXPORT void JNICALL Java_com_valvitra_unity_UnityBridge_updateSignalStrength(
        JNIEnv *env, jobject bridge, jstring id, jint type, jint strength) {
    char message[256];
    WITH_ID(env, id, message, "%d,%d", type, strength);
    send_to_unity(env, "UnityBridge", "updateSignalStrength", message);
}

JNIEXPORT void JNICALL Java_com_valvitra_unity_UnityBridge_deliverBluetoothState(
        JNIEnv *env, jobject bridge, jint state) {
    char message[32];
    snprintf(message, sizeof(message), "%d", state);
    send_to_unity(env, "UnityBridge", "deliverBluetoothState", message);
}
