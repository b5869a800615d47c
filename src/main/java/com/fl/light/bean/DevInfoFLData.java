/*
 * Parses a 14-byte status packet whose first byte is 0xD0 into mode, power and password flags, an
 * RGB line value and three 16-bit counts, each sent as a high and low byte pair.
 */
package com.fl.light.bean;

import java.util.Arrays;

public class DevInfoFLData {

    public int RGB_Line = 0;
    public byte Led_number_H = 0;
    public byte Led_number_L = 0;
    public String pwd;
    public boolean connect_need_pwd = false;
    public boolean mod = false;
    public boolean open = false;
    private byte middle_H = 0;
    private byte middle_L = 0;
    private byte back_H = 0;
    private byte back_L = 0;

    /**
     * Packets of any other length or first byte return early and leave every field at its default;
     * bytes 11 to 13 are never read.
     */
    public DevInfoFLData(byte[] bytes) {
        // 14 字节数据包，首字节为 0xD0
        if (bytes == null || bytes.length != 14)
            return;
        if ((bytes[0] & 0xFF) != 0xD0)
            return;
        mod = bytes[1] != 0x00;
        open = bytes[2] != 0x00;
        RGB_Line = bytes[3];
        Led_number_H = bytes[4];
        Led_number_L = bytes[5];
        middle_H = bytes[6];
        middle_L = bytes[7];
        back_H = bytes[8];
        back_L = bytes[9];
        connect_need_pwd = bytes[10] != 0x00;
        Arrays.toString(getLedNumberNew());


    }


    public DevInfoFLData() {
        RGB_Line = 0;
        Led_number_H = 0;
        Led_number_L = 0;
        connect_need_pwd = false;
        mod = false;
        open = false;
        middle_H = 0;
        middle_L = 0;
        back_H = 0;
        back_L = 0;
    }

    public int getLedNumber() {
        return (Led_number_H & 0xff) * 256 + (Led_number_L & 0xff);
    }

    /**
     * Each count is high*256+low after masking both bytes to 0..255, so 0x01 and 0x2C give 300,
     * and 0xFF 0xFF gives 65535 rather than a negative value.
     */
    public int[] getLedNumberNew() {
        return new int[]{(Led_number_H & 0xff) * 256 + (Led_number_L & 0xff),
                (middle_H & 0xff) * 256 + (middle_L & 0xff),
                (back_H & 0xff) * 256 + (back_L & 0xff)};
    }

}
