/*
 * Holds a scan code fixed at construction and an enabled flag that starts false until set.
 */
package app.scan;

public class ScanRecord {

    private int code;
    private boolean enabled;
    public ScanRecord(int code){
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }
}
