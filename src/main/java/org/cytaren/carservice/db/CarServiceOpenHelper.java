package org.cytaren.carservice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

/**
 * Opens the app's database; tables are created by {@link DaoMaster.OpenHelper#onCreate}.
 */
public class CarServiceOpenHelper extends DaoMaster.OpenHelper {

    public CarServiceOpenHelper(Context context, String name, CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Schema version 1 is the only version so far, so there is nothing to upgrade.
    }
}
