package org.cytaren.carservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SUPPLIES".
 */
public class SuppliesDao extends AbstractDao<Supplies, Long> {

    public static final String TABLENAME = "SUPPLIES";

    /**
     * Properties of entity Supplies.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property OverhaulId = new Property(1, long.class, "overhaulId", false, "OVERHAUL_ID");
        public static final Property Code = new Property(2, String.class, "code", false, "CODE");
        public static final Property Info = new Property(3, String.class, "info", false, "INFO");
        public static final Property CustomName = new Property(4, String.class, "customName", false, "CUSTOM_NAME");
        public static final Property Quantity = new Property(5, String.class, "quantity", false, "QUANTITY");
        public static final Property Picture = new Property(6, String.class, "picture", false, "PICTURE");
    }

    public SuppliesDao(DaoConfig config) {
        super(config);
    }

    public SuppliesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"SUPPLIES\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OVERHAUL_ID\" INTEGER NOT NULL ," + // 1: overhaulId
                "\"CODE\" TEXT," + // 2: code
                "\"INFO\" TEXT," + // 3: info
                "\"CUSTOM_NAME\" TEXT," + // 4: customName
                "\"QUANTITY\" TEXT," + // 5: quantity
                "\"PICTURE\" TEXT);"); // 6: picture
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUPPLIES\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Supplies entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getOverhaulId());

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(3, code);
        }

        String info = entity.getInfo();
        if (info != null) {
            stmt.bindString(4, info);
        }

        String customName = entity.getCustomName();
        if (customName != null) {
            stmt.bindString(5, customName);
        }

        String quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindString(6, quantity);
        }

        String picture = entity.getPicture();
        if (picture != null) {
            stmt.bindString(7, picture);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected Supplies readEntity(Cursor cursor, int offset) {
        return new Supplies(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // overhaulId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // info
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // customName
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // quantity
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // picture
        );
    }

    @Override
    protected void readEntity(Cursor cursor, Supplies entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOverhaulId(cursor.getLong(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setInfo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCustomName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setQuantity(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPicture(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(Supplies entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Supplies entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
