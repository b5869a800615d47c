/*
 * Names two scan states, idle carrying -1 and scanning carrying 1, each stored as a private int.
 */
package app.scan;

public enum ScanState {
    STATE_IDLE(-1),
    STATE_SCANNING(1);

    private int value;
    ScanState(int i) {
        value = i;
    }
}
