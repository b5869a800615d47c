/*
 * Abstract serializable error value pairing an integer code with a text description; subclasses
 * pass both to this constructor and extend toString with their own fields.
 */
package app.ble.exception;

import java.io.Serializable;

public abstract class BleException implements Serializable {
    private static final long serialVersionUID = 8004414918500865564L;

    private int code;
    private String      description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { " +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }
}
