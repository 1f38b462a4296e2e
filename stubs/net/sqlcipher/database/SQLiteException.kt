// Stand-in for SQLCipher for Android (net.sqlcipher.database): its SQLite exception. The databases
// of this stand-in throw Android's, which this type extends, so both catch clauses see them.
package net.sqlcipher.database

typealias SQLiteException = android.database.sqlite.SQLiteException
