/*
 * Maps Car objects to and from rows of the CAR table for greenDAO. createTable and dropTable run
 * the schema SQL. bindValues fills an insert or update statement, and the two readEntity methods
 * build or refill a Car from a cursor. readKey, getKey and updateKeyAfterInsert handle the _id
 * primary key. Statement parameters are 1-based, so the property with index n is bound at n + 1,
 * while cursor reads use offset + n. A null object field is left unbound and so stored as NULL.
 */
package org.cytaren.carservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CAR". Column indexes follow the order of {@link Properties}, which is also the
 * column order of the table.
 */
public class CarDao extends AbstractDao<Car, Long> {

    public static final String TABLENAME = "CAR";

    /**
     * Properties of entity Car.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key, kept in the column _id.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Mark = new Property(1, String.class, "mark", false, "MARK");
        public static final Property Model = new Property(2, String.class, "model", false, "MODEL");
        public static final Property Year = new Property(3, int.class, "year", false, "YEAR");
        public static final Property NumberPlate = new Property(4, String.class, "numberPlate", false, "NUMBER_PLATE");
        public static final Property Vim = new Property(5, String.class, "vim", false, "VIM");
        public static final Property Color = new Property(6, String.class, "color", false, "COLOR");
        public static final Property ServicePeriodMiles = new Property(7, int.class, "servicePeriodMiles", false, "SERVICE_PERIOD_MILES");
        public static final Property ServicePeriodHaulUnitIndex = new Property(8, Integer.class, "servicePeriodHaulUnitIndex", false, "SERVICE_PERIOD_HAUL_UNIT_INDEX");
        public static final Property ServicePeriodMonths = new Property(9, int.class, "servicePeriodMonths", false, "SERVICE_PERIOD_MONTHS");
        public static final Property Owner = new Property(10, String.class, "owner", false, "OWNER");
        public static final Property Misc = new Property(11, String.class, "misc", false, "MISC");
    }

    public CarDao(DaoConfig config) {
        super(config);
    }

    public CarDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing CAR table is left alone instead of failing the
        // statement.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // INTEGER PRIMARY KEY makes _id SQLite's rowid, so a row inserted with no id gets a fresh
        // one.
        db.execSQL("CREATE TABLE " + constraint + "\"CAR\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MARK\" TEXT," + // 1: mark
                "\"MODEL\" TEXT," + // 2: model
                "\"YEAR\" INTEGER NOT NULL ," + // 3: year
                "\"NUMBER_PLATE\" TEXT," + // 4: numberPlate
                "\"VIM\" TEXT," + // 5: vim
                "\"COLOR\" TEXT," + // 6: color
                "\"SERVICE_PERIOD_MILES\" INTEGER NOT NULL ," + // 7: servicePeriodMiles
                "\"SERVICE_PERIOD_HAUL_UNIT_INDEX\" INTEGER," + // 8: servicePeriodHaulUnitIndex
                "\"SERVICE_PERIOD_MONTHS\" INTEGER NOT NULL ," + // 9: servicePeriodMonths
                "\"OWNER\" TEXT," + // 10: owner
                "\"MISC\" TEXT);"); // 11: misc
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CAR\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Car entity) {
        // Statements are reused across entities, and clearing resets every parameter to NULL.
        // Without it, a field that is null now would keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Id is property 0, so it binds at parameter 1; each later field binds one past its
            // property index.
            stmt.bindLong(1, id);
        }

        String mark = entity.getMark();
        if (mark != null) {
            stmt.bindString(2, mark);
        }

        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(3, model);
        }
        // Primitive fields are always bound, matching their NOT NULL columns.
        stmt.bindLong(4, entity.getYear());

        String numberPlate = entity.getNumberPlate();
        if (numberPlate != null) {
            stmt.bindString(5, numberPlate);
        }

        String vim = entity.getVim();
        if (vim != null) {
            stmt.bindString(6, vim);
        }

        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(7, color);
        }
        stmt.bindLong(8, entity.getServicePeriodMiles());

        Integer servicePeriodHaulUnitIndex = entity.getServicePeriodHaulUnitIndex();
        if (servicePeriodHaulUnitIndex != null) {
            // A null unit index stays unbound and is stored as NULL, not as 0.
            stmt.bindLong(9, servicePeriodHaulUnitIndex);
        }
        stmt.bindLong(10, entity.getServicePeriodMonths());

        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(11, owner);
        }

        String misc = entity.getMisc();
        if (misc != null) {
            stmt.bindString(12, misc);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of the entity's block; offset is where that block
        // starts in the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Reads each column at offset plus its property index. For example, with offset 0 misc comes
     * from column 11, and owner is read from column 10 but passed sixth.
     */
    @Override
    protected Car readEntity(Cursor cursor, int offset) {
        // The constructor takes owner right after the number plate, unlike the column order.
        return new Car(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mark
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // model
                cursor.getInt(offset + 3), // year
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // numberPlate
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // owner
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // vim
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // color
                cursor.getInt(offset + 7), // servicePeriodMiles
                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // servicePeriodHaulUnitIndex
                cursor.getInt(offset + 9), // servicePeriodMonths
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // misc
        );
    }

    @Override
    protected void readEntity(Cursor cursor, Car entity, int offset) {
        // Refills an existing Car in column order through its setters, so the constructor's
        // argument order plays no part here.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMark(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setModel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setYear(cursor.getInt(offset + 3));
        entity.setNumberPlate(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVim(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setColor(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setServicePeriodMiles(cursor.getInt(offset + 7));
        entity.setServicePeriodHaulUnitIndex(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setServicePeriodMonths(cursor.getInt(offset + 9));
        entity.setOwner(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMisc(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    /**
     * The rowid that SQLite returned becomes the car's id, so an insert returning 7 leaves the Car
     * with id 7.
     */
    @Override
    protected Long updateKeyAfterInsert(Car entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Car entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets greenDAO update existing rows of this table.
        return true;
    }
}
