package org.cytaren.carservice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs of the app and opens sessions on a database.
 */
public class DaoMaster extends AbstractDaoMaster {

    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database tables using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        CarDao.createTable(db, ifNotExists);
        OverhaulDao.createTable(db, ifNotExists);
        SuppliesDao.createTable(db, ifNotExists);
    }

    /**
     * Opens the database at {@link #SCHEMA_VERSION} and creates all tables when it is new.
     * Subclasses decide how to upgrade.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CarDao.class);
        registerDaoClass(OverhaulDao.class);
        registerDaoClass(SuppliesDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
