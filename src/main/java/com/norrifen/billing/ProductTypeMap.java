/*
 * Assigns each ProductType a fixed case number by ordinal, PRODUCT to 1 and SUBSCRIPTION to 2, for
 * switch dispatch over the enum.
 */
package com.norrifen.billing;

public final class ProductTypeMap {
    public static final int[] $SwitchMap$com$norrifen$billing$ProductType = new int[ProductType.values().length];

    static {
        $SwitchMap$com$norrifen$billing$ProductType[ProductType.PRODUCT.ordinal()] = 1;
        $SwitchMap$com$norrifen$billing$ProductType[ProductType.SUBSCRIPTION.ordinal()] = 2;
    }
}
