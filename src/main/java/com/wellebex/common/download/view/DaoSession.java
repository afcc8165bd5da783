package com.wellebex.common.download.view;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;

/** A greenDAO session on the app's database. */
public class DaoSession extends AbstractDaoSession {
    /**
     * Holds no DAOs, since the schema has no entities.
     */
    public DaoSession(Database db) {
        super(db);
    }
}
