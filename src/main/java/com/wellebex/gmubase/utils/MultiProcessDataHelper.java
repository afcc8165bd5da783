/*
 * Stores string values under string keys in one SQLite table, through a lazily created singleton
 * whose database helper is built from the context that HybridCore returns. Every public operation
 * is synchronized on that singleton. Each one opens the database through the helper, does its work
 * inside a transaction, and in its finally block ends the transaction and closes the database, so
 * no connection is held between calls. Exceptions are caught and logged rather than thrown, and
 * the method then returns its default: null, an empty collection, zero or false. Writes use
 * replace, so writing a key that already exists overwrites its row.
 */
package com.wellebex.gmubase.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.manager.HybridCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiProcessDataHelper {
    private static final String TAG = "MultiProcessDataHelper";
    
    /**
     * Declared volatile so that threads which skip the lock in getInstance's double-checked
     * locking still see a fully constructed object.
     */
    private static volatile MultiProcessDataHelper mInstance;
    /**
     * Assigned only in the constructor; each method first checks it for null and returns its
     * default if it is null.
     */
    private MultiProcessDatabaseHelper multiProcessDatabaseHelper;

    private MultiProcessDataHelper() {
        // HybridCore must already hold a context when getInstance is first called; the database
        // file itself is opened or created only on the first getReadableDatabase or
        // getWritableDatabase call.
        multiProcessDatabaseHelper = new MultiProcessDatabaseHelper(HybridCore.getInstance().getContext());
    }

    public static MultiProcessDataHelper getInstance() {
        // The outer check avoids taking the class lock once the instance exists; the inner check,
        // inside the lock, stops two threads that both saw null from each building an instance.
        if (mInstance == null) {
            synchronized (MultiProcessDataHelper.class) {
                if (mInstance == null) {
                    mInstance = new MultiProcessDataHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取数据
     */
    public synchronized String get(String key) {
        // A null or empty key returns null, the same result as a missing key or a failed query, so
        // callers cannot tell these cases apart.
        if (multiProcessDatabaseHelper == null || TextUtils.isEmpty(key)) {
            return null;
        }
        
        String result = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        
        try {
            db = multiProcessDatabaseHelper.getReadableDatabase();
            // setTransactionSuccessful is reached only if no exception is thrown, and
            // endTransaction in the finally block then commits or rolls back to match.
            db.beginTransaction();
            
            String selection = "resourceindex = ?";
            String[] selectionArgs = {key};
            // The key is bound as an argument rather than spliced into the SQL; only the table
            // name constant is concatenated.
            cursor = db.rawQuery("SELECT resourcedata FROM " + MultiProcessDatabaseHelper.TABLE_NAME +
                    " WHERE " + selection, selectionArgs);
            
            // resourceindex is the primary key, so at most one row can match and only the first is
            // read.
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error getting data for key: " + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs on both success and caught failure; the cursor is closed first, then the
            // transaction is ended before the database is closed.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        
        return result;
    }

    /**
     * 设置数据
     */
    public synchronized void set(final String key, final String value) {
        // Empty values are rejected as well, so set(key, "") leaves any stored value unchanged
        // rather than clearing it.
        if (multiProcessDatabaseHelper == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        
        SQLiteDatabase db = null;
        try {
            db = multiProcessDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            
            ContentValues values = new ContentValues();
            values.put("resourceindex", key);
            values.put("resourcedata", value);
            
            // replace inserts the row, or removes the existing row with the same primary key and
            // inserts the new one; it returns -1 on failure instead of throwing.
            long result = db.replace(MultiProcessDatabaseHelper.TABLE_NAME, null, values);
            if (result != -1) {
                Log.d(TAG, "Successfully set data for key: " + key);
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error setting data for key: " + key, e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * 删除数据
     */
    public synchronized void delete(final String key) {
        if (multiProcessDatabaseHelper == null || TextUtils.isEmpty(key)) {
            return;
        }
        
        SQLiteDatabase db = null;
        try {
            db = multiProcessDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            
            String whereClause = "resourceindex = ?";
            String[] whereArgs = {key};
            // Deleting a key that is not stored affects zero rows and is not treated as an error.
            int deletedRows = db.delete(MultiProcessDatabaseHelper.TABLE_NAME, whereClause, whereArgs);
            
            if (deletedRows > 0) {
                Log.d(TAG, "Deleted " + deletedRows + " rows for key: " + key);
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error deleting data for key: " + key, e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }
    
    /**
     * 批量设置数据
     */
    public synchronized int setBatch(final Map<String, String> dataMap) {
        if (multiProcessDatabaseHelper == null || dataMap == null || dataMap.isEmpty()) {
            return 0;
        }
        
        SQLiteDatabase db = null;
        int successCount = 0;
        
        try {
            db = multiProcessDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                
                // Skipped entries are not counted; for example {a:1, b:"", "":2} performs one
                // write, returns 1 and logs "1/3".
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }
                
                ContentValues values = new ContentValues();
                values.put("resourceindex", key);
                values.put("resourcedata", value);
                
                long result = db.replace(MultiProcessDatabaseHelper.TABLE_NAME, null, values);
                if (result != -1) {
                    successCount++;
                }
            }
            
            // The single commit after the loop means an exception partway through rolls back all
            // writes, and the count reached so far is still returned.
            db.setTransactionSuccessful();
            Log.d(TAG, "Batch set completed: " + successCount + "/" + dataMap.size() + " items");
        } catch (Exception e) {
            Log.e(TAG, "Error in batch set", e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        
        return successCount;
    }
    
    /**
     * 批量获取数据
     */
    public synchronized Map<String, String> getBatch(final List<String> keys) {
        // Created before the guard so that every exit, including null or empty input and caught
        // errors, returns a non-null map.
        Map<String, String> result = new HashMap<>();
        
        if (multiProcessDatabaseHelper == null || keys == null || keys.isEmpty()) {
            return result;
        }
        
        SQLiteDatabase db = null;
        Cursor cursor = null;
        
        try {
            db = multiProcessDatabaseHelper.getReadableDatabase();
            db.beginTransaction();
            
            // 构建IN查询
            List<String> validKeys = new ArrayList<>();
            // Empty keys are dropped, but duplicates stay; each duplicate gets its own
            // placeholder, yet a stored row is returned once, so the map holds each found key
            // once.
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) {
                    validKeys.add(key);
                }
            }
            
            if (!validKeys.isEmpty()) {
                StringBuilder selectionBuilder = new StringBuilder();
                String[] selectionArgs = new String[validKeys.size()];
                
                // Builds one placeholder per key; for example keys [a, b, c] give "?,?,?" with
                // arguments {a, b, c}.
                for (int i = 0; i < validKeys.size(); i++) {
                    if (i > 0) {
                        selectionBuilder.append(",");
                    }
                    selectionBuilder.append("?");
                    selectionArgs[i] = validKeys.get(i);
                }
                
                String selection = "resourceindex IN (" + selectionBuilder.toString() + ")";
                cursor = db.rawQuery(
                    "SELECT resourceindex, resourcedata FROM " + MultiProcessDatabaseHelper.TABLE_NAME +
                    " WHERE " + selection, selectionArgs);
                
                // Keys with no stored row are absent from the map, not mapped to null.
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    String value = cursor.getString(1);
                    result.put(key, value);
                }
            }
            
            db.setTransactionSuccessful();
            // The denominator is the size of the input list, empty and duplicate keys included;
            // for example [a, "", a] with only a stored logs "1/3".
            Log.d(TAG, "Batch get completed: " + result.size() + "/" + keys.size() + " items found");
        } catch (Exception e) {
            Log.e(TAG, "Error in batch get", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        
        return result;
    }
    
    /**
     * 批量删除数据
     */
    public synchronized int deleteBatch(final List<String> keys) {
        if (multiProcessDatabaseHelper == null || keys == null || keys.isEmpty()) {
            return 0;
        }
        
        SQLiteDatabase db = null;
        int successCount = 0;
        
        try {
            db = multiProcessDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                
                String whereClause = "resourceindex = ?";
                String[] whereArgs = {key};
                int deletedRows = db.delete(MultiProcessDatabaseHelper.TABLE_NAME, whereClause, whereArgs);
                
                // A duplicate key counts once, because its second delete finds no row; for example
                // [a, a] with a stored returns 1.
                if (deletedRows > 0) {
                    successCount++;
                }
            }
            
            db.setTransactionSuccessful();
            Log.d(TAG, "Batch delete completed: " + successCount + "/" + keys.size() + " items deleted");
        } catch (Exception e) {
            Log.e(TAG, "Error in batch delete", e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        
        return successCount;
    }
    
    /**
     * 获取所有key的列表
     */
    public synchronized List<String> getAllKeys() {
        List<String> keys = new ArrayList<>();
        if (multiProcessDatabaseHelper == null) {
            return keys;
        }
        
        SQLiteDatabase db = null;
        Cursor cursor = null;
        
        try {
            db = multiProcessDatabaseHelper.getReadableDatabase();
            db.beginTransaction();
            
            // The selection arguments are null because the statement has no placeholders.
            cursor = db.rawQuery("SELECT resourceindex FROM " + MultiProcessDatabaseHelper.TABLE_NAME, null);
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
            
            db.setTransactionSuccessful();
            Log.d(TAG, "Retrieved " + keys.size() + " keys");
        } catch (Exception e) {
            Log.e(TAG, "Error getting all keys", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        
        return keys;
    }
    
    /**
     * 获取数据总量
     */
    public synchronized int getDataCount() {
        if (multiProcessDatabaseHelper == null) {
            return 0;
        }
        
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int count = 0;
        
        try {
            db = multiProcessDatabaseHelper.getReadableDatabase();
            db.beginTransaction();
            
            // COUNT(*) yields one row; count stays 0 only if the query throws.
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + MultiProcessDatabaseHelper.TABLE_NAME, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error getting data count", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        
        return count;
    }
    
    /**
     * 清空所有数据
     */
    public synchronized boolean clearAll() {
        if (multiProcessDatabaseHelper == null) {
            return false;
        }
        
        SQLiteDatabase db = null;
        // Set to true once delete returns without throwing, which includes the case where the
        // table was already empty and zero rows were removed.
        boolean cleared = false;
        try {
            db = multiProcessDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            
            // A null where clause matches every row; the returned count is only logged.
            int deletedRows = db.delete(MultiProcessDatabaseHelper.TABLE_NAME, null, null);
            cleared = true;
            
            db.setTransactionSuccessful();
            Log.d(TAG, "Cleared all data: " + deletedRows + " rows deleted");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing all data", e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        
        return cleared;
    }

    /**
     * SQLite数据库助手类
     */
    private static class MultiProcessDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Passed to SQLiteOpenHelper; raising it makes onUpgrade run against databases that
         * already exist.
         */
        private static final int mVersion = 1;
        /**
         * Concatenated directly into the outer class's SQL strings, so it must stay a plain table
         * identifier.
         */
        private static final String TABLE_NAME = "defaultdata";

        public MultiProcessDatabaseHelper(final Context context) {
            super(context, "hldefault.db", null, mVersion);
        }

        /**
         * Runs when the helper first opens a database file that has no schema version yet; IF NOT
         * EXISTS keeps the statement harmless if the table is already there. Making resourceindex
         * the primary key is what allows replace to overwrite by key.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + 
                           " (resourceindex VARCHAR(100) PRIMARY KEY NOT NULL, " +
                           "resourcedata TEXT NOT NULL)";
                db.execSQL(sql);
            } catch (Exception e) {
                Log.e(TAG, "Error creating database", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs the version change; no schema change or data migration takes place, so
            // rows written under the old version are kept as they were.
            if (oldVersion < newVersion) {
                try {
                    Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
                } catch (Exception e) {
                    Log.e(TAG, "Error upgrading database", e);
                }
            }
        }
    }
}
