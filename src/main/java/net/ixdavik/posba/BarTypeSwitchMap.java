/*
 * Gives SEMILONG_UP case number 1 and SEMILONG_DOWN case number 2, while every other BarType
 * ordinal keeps the default 0.
 */
package net.ixdavik.posba;

// Ordinal lookup table for switches over BarType.
public final class BarTypeSwitchMap {
    public static final int[] $SwitchMap$net$ixdavik$posba$PostalBarcodeDecoder$BarType = new int[PostalBarcodeDecoder.BarType.values().length];

    static {
        $SwitchMap$net$ixdavik$posba$PostalBarcodeDecoder$BarType[PostalBarcodeDecoder.BarType.SEMILONG_UP.ordinal()] = 1;
        $SwitchMap$net$ixdavik$posba$PostalBarcodeDecoder$BarType[PostalBarcodeDecoder.BarType.SEMILONG_DOWN.ordinal()] = 2;
    }
}
