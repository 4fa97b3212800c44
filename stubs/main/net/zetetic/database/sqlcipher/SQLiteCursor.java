// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteCursor: Android's
// SQLiteCursor (real SQLite under Robolectric) whose window holds setCursorWindowSize bytes.
package net.zetetic.database.sqlcipher;

import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

public class SQLiteCursor extends android.database.sqlite.SQLiteCursor {
    private static volatile long cursorWindowSize = -1;

    public static void setCursorWindowSize(int size) {
        cursorWindowSize = size;
    }

    SQLiteCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(driver, editTable, query);
        if (cursorWindowSize > 0) setWindow(new CursorWindow(query.toString(), cursorWindowSize));
    }
}
