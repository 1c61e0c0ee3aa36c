package org.cytaren.carservice.model;

import android.text.TextUtils;

import androidx.annotation.StringRes;

import org.cytaren.carservice.R;

/**
 * Kinds of supplies used in a car service. The SUPPLIES.CODE column stores the constant's name(),
 * so renaming a constant breaks existing data.
 */
public enum SuppliesCode {

    ENGINE_OIL(R.string.supplies_engine_oil),
    OIL_FILTER(R.string.supplies_oil_filter),
    AIR_FILTER(R.string.supplies_air_filter),
    CABIN_FILTER(R.string.supplies_cabin_filter),
    FUEL_FILTER(R.string.supplies_fuel_filter),
    SPARK_PLUGS(R.string.supplies_spark_plugs),
    BRAKE_PADS(R.string.supplies_brake_pads),
    BRAKE_FLUID(R.string.supplies_brake_fluid),
    COOLANT(R.string.supplies_coolant);

    @StringRes
    private final int nameResId;

    SuppliesCode(@StringRes int nameResId) {
        this.nameResId = nameResId;
    }

    @StringRes
    public int getNameResId() {
        return nameResId;
    }

    /**
     * Returns the name's string id for a stored code, or 0 for a null, empty or unknown code.
     */
    public static int getNameResIdByCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return 0;
        }
        for (SuppliesCode suppliesCode : values()) {
            if (suppliesCode.name().equals(code)) {
                return suppliesCode.nameResId;
            }
        }
        return 0;
    }
}
