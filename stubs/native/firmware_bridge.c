/* STAND-IN for libfirmware_bridge, Unity's side of FirmwareBridge's native methods. */
#include "unity_player.h"

JNIEXPORT void JNICALL Java_com_valvitra_firmware_unity_FirmwareBridge_deliverFirmwareNotification(
        JNIEnv *env, jobject bridge, jstring id, jbyte notification) {
    char message[256];
    WITH_ID(env, id, message, "%d", notification);
    send_to_unity(env, "FirmwareBridge", "deliverFirmwareNotification", message);
}

JNIEXPORT void JNICALL Java_com_valvitra_firmware_unity_FirmwareBridge_deliverFirmwareError(
        JNIEnv *env, jobject bridge, jstring id, jbyte error) {
    char message[256];
    WITH_ID(env, id, message, "%d", error);
    send_to_unity(env, "FirmwareBridge", "deliverFirmwareError", message);
}

JNIEXPORT void JNICALL Java_com_valvitra_firmware_unity_FirmwareBridge_deliverFirmwareProgress(
        JNIEnv *env, jobject bridge, jstring id, jfloat percent) {
    char message[256];
    WITH_ID(env, id, message, "%.1f", percent);
    send_to_unity(env, "FirmwareBridge", "deliverFirmwareProgress", message);
}
