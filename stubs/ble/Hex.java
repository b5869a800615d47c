// Small replacement for the BLE library that is not served by any registry here:
// lowercase hex text of bytes, for logs.
package ble;

public class Hex {
    public static String format(byte[] data, boolean addSpace) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (addSpace && i > 0) {
                text.append(' ');
            }
            text.append(String.format("%02x", data[i] & 0xFF));
        }
        return text.toString();
    }
}
