// Stand-in for SQLCipher for Android (net.sqlcipher): the default corruption handler, handed on to
// Android's, which deletes the corrupt file.
package net.sqlcipher

import android.database.DatabaseErrorHandler

class DefaultDatabaseErrorHandler : DatabaseErrorHandler by android.database.DefaultDatabaseErrorHandler()
