// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteDatabase (an Android-only
// native library). It keeps only the members SqliteLitePlugin calls and hands the SQL to
// android.database.sqlite, which Robolectric runs on real SQLite. The plugin opens its databases
// without a password, as SQLCipher allows; nothing is encrypted: the files are plain SQLite.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

public final class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openDatabase(
            String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    /**
     * Runs the SQL through to SQLite, rows or none (Android's execSQL refuses statements that give
     * rows). Android's session, not SQLite, holds a connection's transaction, so a ROLLBACK goes to
     * it: an open transaction is rolled back, nested levels too, and with none open it fails as
     * SQLite does.
     */
    public void rawExecSQL(String sql) {
        if (DatabaseUtils.getSqlStatementType(sql) == DatabaseUtils.STATEMENT_ABORT) {
            if (!db.inTransaction()) throw new SQLiteException("cannot rollback - no transaction is active");
            while (db.inTransaction()) db.endTransaction();
            return;
        }
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.getCount();
        }
    }

    /** A query whose arguments are bound with their own types (integer, real, text, blob or null). */
    public Cursor rawQuery(String sql, Object... args) {
        return db.rawQueryWithFactory((database, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) query.bindNull(i + 1);
                else if (arg instanceof byte[]) query.bindBlob(i + 1, (byte[]) arg);
                else if (arg instanceof Double || arg instanceof Float) query.bindDouble(i + 1, ((Number) arg).doubleValue());
                else if (arg instanceof Number) query.bindLong(i + 1, ((Number) arg).longValue());
                else query.bindString(i + 1, arg.toString());
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void beginTransactionNonExclusive() {
        db.beginTransactionNonExclusive();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
