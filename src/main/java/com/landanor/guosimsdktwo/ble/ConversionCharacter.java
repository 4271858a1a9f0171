/*
 * Turns bytes into lowercase hex, two digits each; the 0xff mask makes byte -1 print as ff.
 */
package com.landanor.guosimsdktwo.ble;

public class ConversionCharacter {

    //每个字节两位小写十六进制
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
