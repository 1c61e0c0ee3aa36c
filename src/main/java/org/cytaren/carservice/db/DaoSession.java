/*
 * Builds the three DAOs for one greenDAO session from the master's config map and registers each
 * under its entity class. greenDAO's generic session calls find a DAO by entity class through that
 * registration, and callers get the typed DAOs from the getters.
 */
package org.cytaren.carservice.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Holds one DAO per entity, all sharing this session's identity scope type.
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final CarDao carDao;
    private final OverhaulDao overhaulDao;
    private final SuppliesDao suppliesDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Each session gets its own copy of the configs, so identity scopes are not shared.
        DaoConfig carDaoConfig = daoConfigMap.get(CarDao.class).clone();
        // The type sets how entities loaded in this session are cached by key; with Session,
        // loading the same id again returns the same object.
        carDaoConfig.initIdentityScope(type);

        DaoConfig overhaulDaoConfig = daoConfigMap.get(OverhaulDao.class).clone();
        overhaulDaoConfig.initIdentityScope(type);

        DaoConfig suppliesDaoConfig = daoConfigMap.get(SuppliesDao.class).clone();
        suppliesDaoConfig.initIdentityScope(type);

        // The DAOs are created only after their configs have their identity scopes set, and each
        // gets this session.
        carDao = new CarDao(carDaoConfig, this);
        overhaulDao = new OverhaulDao(overhaulDaoConfig, this);
        suppliesDao = new SuppliesDao(suppliesDaoConfig, this);

        // Maps each entity class to its DAO, which the session's class-based operations look up.
        registerDao(Car.class, carDao);
        registerDao(Overhaul.class, overhaulDao);
        registerDao(Supplies.class, suppliesDao);
    }

    public CarDao getCarDao() {
        return carDao;
    }

    public OverhaulDao getOverhaulDao() {
        return overhaulDao;
    }

    public SuppliesDao getSuppliesDao() {
        return suppliesDao;
    }
}
