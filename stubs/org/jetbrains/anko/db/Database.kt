// Stand-in for Anko's SQLite query helpers (org.jetbrains.anko:anko-sqlite is not served here):
// only the members the app calls. Values given to whereArgs and delete are bound as SQL
// parameters: each {name} in the clause becomes a '?'; a number's parameter is cast back to a
// number, so it also matches columns declared without a type.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Turns the app's reads and writes into SQLiteDatabase calls; each builder holds its clause,
 * values and order until exec.
 */
enum class SqlOrderDirection { ASC, DESC }

private val placeholder = Regex("\\{([^}]+)}")

private fun bind(clause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val named = args.toMap()
    val values = ArrayList<String>()
    // Anko writes values into the text as literals; here "_id = {id}" with id to 5L gives "_id =
    // CAST(? AS INTEGER)" and values ["5"].
    val sql = placeholder.replace(clause) { match ->
        val value = named[match.groupValues[1]] ?: throw IllegalArgumentException("No value for ${match.value}")
        values += value.toString()
        when (value) {
            is Long, is Int -> "CAST(? AS INTEGER)"
            is Number -> "CAST(? AS REAL)"
            else -> "?"
        }
    }
    return sql to values.toTypedArray()
}

private fun contentValues(values: Array<out Pair<String, Any?>>) = ContentValues().apply {
    for ((key, value) in values) when (value) {
        null -> putNull(key)
        is Boolean -> put(key, if (value) 1 else 0)
        is Int -> put(key, value)
        is Long -> put(key, value)
        is Float -> put(key, value)
        is Double -> put(key, value)
        is ByteArray -> put(key, value)
        else -> put(key, value.toString())
    }
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val table: String, private val columns: Array<out String>) {
    private var where: String? = null
    private var whereValues: Array<String>? = null
    private var order: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val (sql, values) = bind(select, args)
        where = sql
        whereValues = values
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        // Replaces any earlier order, unlike Anko, which joins each orderBy call into one ORDER
        // BY.
        order = "$value ${direction.name}"
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T = db.query(table, columns, where, whereValues, null, null, order).use { it.f() }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val table: String, private val values: Array<out Pair<String, Any?>>) {
    private var where: String? = null
    private var whereValues: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        val (sql, bound) = bind(select, args)
        where = sql
        whereValues = bound
        return this
    }

    fun exec(): Int = db.update(table, contentValues(values), where, whereValues)
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, contentValues(values))

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (sql, values) = bind(whereClause, args)
    return delete(tableName, sql.ifEmpty { null }, values)
}

/** Runs [code] in a transaction that is committed unless [code] throws. */
fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
