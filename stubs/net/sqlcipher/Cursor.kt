// Stand-in for SQLCipher for Android (net.sqlcipher): its cursor type, here any Android cursor.
package net.sqlcipher

interface Cursor : android.database.Cursor
