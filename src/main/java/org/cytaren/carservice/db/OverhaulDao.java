package org.cytaren.carservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "OVERHAUL". The date is stored as epoch milliseconds.
 */
public class OverhaulDao extends AbstractDao<Overhaul, Long> {

    public static final String TABLENAME = "OVERHAUL";

    /**
     * Properties of entity Overhaul.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property CarId = new Property(1, long.class, "carId", false, "CAR_ID");
        public static final Property Haul = new Property(2, int.class, "haul", false, "HAUL");
        public static final Property Date = new Property(3, java.util.Date.class, "date", false, "DATE");
    }

    public OverhaulDao(DaoConfig config) {
        super(config);
    }

    public OverhaulDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"OVERHAUL\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CAR_ID\" INTEGER NOT NULL ," + // 1: carId
                "\"HAUL\" INTEGER NOT NULL ," + // 2: haul
                "\"DATE\" INTEGER NOT NULL );"); // 3: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OVERHAUL\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Overhaul entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCarId());
        stmt.bindLong(3, entity.getHaul());
        stmt.bindLong(4, entity.getDate().getTime());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected Overhaul readEntity(Cursor cursor, int offset) {
        return new Overhaul(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // carId
                cursor.getInt(offset + 2), // haul
                new Date(cursor.getLong(offset + 3)) // date
        );
    }

    @Override
    protected void readEntity(Cursor cursor, Overhaul entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCarId(cursor.getLong(offset + 1));
        entity.setHaul(cursor.getInt(offset + 2));
        entity.setDate(new Date(cursor.getLong(offset + 3)));
    }

    @Override
    protected Long updateKeyAfterInsert(Overhaul entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Overhaul entity) {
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
