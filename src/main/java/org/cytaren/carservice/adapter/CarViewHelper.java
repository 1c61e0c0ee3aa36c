/*
 * Builds the display title of a supplies record: its custom name if one is set, otherwise the
 * string for the resource id mapped from its code, or an empty string when that id is not
 * positive.
 */
package org.cytaren.carservice.adapter;

import android.content.Context;
import android.text.TextUtils;

import org.cytaren.carservice.db.Supplies;
import org.cytaren.carservice.model.SuppliesCode;

public class CarViewHelper {

    public static String getSuppliesResultingName(Context context, Supplies supplies) {
        String title;
        if (!TextUtils.isEmpty(supplies.getCustomName())) {
            title = supplies.getCustomName();
        } else {
            int resId = SuppliesCode.getNameResIdByCode(supplies.getCode());
            if (resId > 0) {
                title = context.getString(resId);
            } else {
                title = "";
            }
        }
        return title;
    }
}
