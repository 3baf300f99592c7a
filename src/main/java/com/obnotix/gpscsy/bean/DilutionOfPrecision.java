/*
 * Immutable holder of the three DOP figures of one fix; the constructor sets the values once with
 * no range check, and they are only read afterwards.
 */
package com.obnotix.gpscsy.bean;

/**
 * Position, horizontal and vertical dilution of precision of a fix.
 */
public class DilutionOfPrecision {
    private final double positionDop;
    private final double horizontalDop;
    private final double verticalDop;

    public DilutionOfPrecision(double positionDop, double horizontalDop, double verticalDop) {
        this.positionDop = positionDop;
        this.horizontalDop = horizontalDop;
        this.verticalDop = verticalDop;
    }

    public double getPositionDop() {
        return positionDop;
    }

    public double getHorizontalDop() {
        return horizontalDop;
    }

    public double getVerticalDop() {
        return verticalDop;
    }
}
