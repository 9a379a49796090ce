package com.garmeto.garmeto.hub;

/**
 * This enum lists supported temperature units.
 */

public enum TemperatureUnit {

    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and
     * compareTo results.
     */
    CELSIUS,
    FAHRENHEIT;
}
