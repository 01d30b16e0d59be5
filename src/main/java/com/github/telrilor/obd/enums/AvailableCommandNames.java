package com.github.telrilor.obd.enums;

/**
 * The name of each command. The app uses a value as a string resource name and as a preference
 * key, so values are lowercase words joined by underscores.
 */
public enum AvailableCommandNames {
    RAW_COMMAND("raw_command"),
    TROUBLE_CODES("trouble_codes"),
    PENDING_TROUBLE_CODES("pending_trouble_codes"),
    PERMANENT_TROUBLE_CODES("permanent_trouble_codes"),
    RESET_TROUBLE_CODES("reset_trouble_codes"),
    VIN("vin"),
    ENGINE_RPM("engine_rpm"),
    SPEED("vehicle_speed"),
    ENGINE_COOLANT_TEMP("engine_coolant_temp");

    private final String value;

    AvailableCommandNames(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
