package com.wellebex.common.download.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;

/**
 * The greenDAO master of the app's database: it opens the database and hands out sessions. The
 * schema holds no entity tables yet.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * The master and DevOpenHelper both pass this version; they must agree.
     */
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db);
    }

    /**
     * The identity scope type is ignored: every session is built the same way.
     */
    @Override
    public DaoSession newSession(org.greenrobot.greendao.identityscope.IdentityScopeType type) {
        return new DaoSession(db);
    }

    /** Opens the database; on a schema change it starts it anew. */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        /**
         * Nothing to create: the schema has no entities.
         */
        @Override
        public void onCreate(Database db) {
        }
    }
}
