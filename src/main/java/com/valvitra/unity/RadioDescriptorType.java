/*
 * Byte codes that UnityBridge.setRadioDescriptor matches to choose an LE radio descriptor.
 */
package com.valvitra.unity;

enum RadioDescriptorType {

    ANYTHING(0),
    OLLIE(1),
    BB8(2),
    WE_BALL(3);

    private byte code;

    RadioDescriptorType(int code) {
        this.code = (byte)code;
    }

    public byte getValue() {
        return code;
    }
}
