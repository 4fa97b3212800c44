/* Stand-in for SQLCipher's native library (libsqlcipher.so): empty, built with gcc by the build into
 * target/native, which the tests have on java.library.path, so SqliteLitePlugin's
 * System.loadLibrary("sqlcipher") finds a library on any JVM that loads it (Robolectric itself turns
 * that call into a no-op). The SQL runs in the stand-in classes of
 * stubs/main/net/zetetic/database/sqlcipher on Android's SQLite. */
