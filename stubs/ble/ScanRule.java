// Small replacement for the BLE library that is not served by any registry here:
// how long a scan lasts and whether connections use autoConnect.
package ble;

public class ScanRule {
    public final boolean autoConnect;
    public final long scanTimeout;

    public ScanRule(boolean autoConnect, long scanTimeout) {
        this.autoConnect = autoConnect;
        this.scanTimeout = scanTimeout;
    }

    public static class Builder {
        public boolean autoConnect = false;
        public long scanTimeout = 10000L;

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeout(long scanTimeout) {
            this.scanTimeout = scanTimeout;
            return this;
        }

        public ScanRule build() {
            return new ScanRule(autoConnect, scanTimeout);
        }
    }
}
