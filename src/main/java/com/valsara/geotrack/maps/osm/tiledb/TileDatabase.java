/*
 * Defines the SQLite schema of the tile store at version 2: one tiles table with a key, an image
 * blob, an expiry time and a download flag. onCreate builds that table on a new database, and
 * onUpgrade brings a version 1 database up by rebuilding the table and carrying its rows across.
 * Instances come from the nested Companion, which hands TileDatabaseFactory to SingleArgLazy.
 */
package com.valsara.geotrack.maps.osm.tiledb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrifen.lazy.SingleArgLazy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper;

public final class TileDatabase extends ManagedSQLiteOpenHelper {
    public static final Companion Companion = new Companion(null);

    private TileDatabase(Context context) {
        // Opens the file "tiles.db" at version 2; a database at a lower version makes onUpgrade
        // run, which acts only when the old version is 1.
        super(context, "tiles.db", null, 2);
    }

    /**
     * Public entry to the private constructor; the marker argument is ignored, and
     * TileDatabaseFactory calls this with null.
     */
    public TileDatabase(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        // "IF NOT EXISTS" lets this run against a database that already has the table without
        // failing.
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("tiles")
                .append(" (")
                .append("key")
                .append(" PRIMARY KEY NOT NULL, ")
                .append("tile").append(" BLOB, ")
                .append("expires").append(" INTEGER, ")
                .append("download").append(" INTEGER")
                .append(");").toString());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        // Version 1 had no download column: copy the old rows over and mark them as downloaded
        if (oldVersion == 1) {
            // Only the columns both versions share are copied, so the copied rows get NULL in
            // download until the update below.
            String columnString = "key,tile,expires";

            try {
                // Renaming first keeps the old rows reachable while the new table is created under
                // the original name.
                db.execSQL("ALTER TABLE tiles RENAME TO tiles_old;");
                db.execSQL(new StringBuilder()
                        .append("CREATE TABLE IF NOT EXISTS ")
                        .append("tiles")
                        .append(" (")
                        .append("key").append(" PRIMARY KEY NOT NULL, ")
                        .append("tile").append(" BLOB, ")
                        .append("expires").append(" INTEGER, ")
                        .append("download").append(" INTEGER")
                        .append(");").toString());
                db.execSQL(new StringBuilder()
                        .append("INSERT INTO ")
                        .append("tiles").append("(").append(columnString).append(") ")
                        .append("SELECT ").append(columnString).append(" FROM ")
                        .append("tiles_old").append(";").toString());
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("download", 1);
                // A null where clause updates every row, and at this point the table holds only
                // the rows copied from tiles_old.
                db.update("tiles", contentValues, (String) null, (String[]) null);
                // The old table is dropped only after the copy and the update have succeeded; if
                // an earlier step throws, the catch block removes it instead.
                db.execSQL("DROP TABLE tiles_old;");
            } catch (Exception e) {
                // Migration failed: start over with an empty table
                db.execSQL("DROP TABLE IF EXISTS tiles;");
                // tiles_old is still present here when the failure came after the rename.
                db.execSQL("DROP TABLE IF EXISTS tiles_old;");
                db.execSQL(new StringBuilder()
                        .append("CREATE TABLE IF NOT EXISTS ")
                        .append("tiles")
                        .append(" (")
                        .append("key").append(" PRIMARY KEY NOT NULL, ")
                        .append("tile").append(" BLOB, ")
                        .append("expires").append(" INTEGER, ")
                        .append("download").append(" INTEGER")
                        .append(");").toString());
            }
        }

    }

    /**
     * Hands TileDatabaseFactory to SingleArgLazy, so a TileDatabase is produced by invoking that
     * factory with the Context given to getOrCreate.
     */
    public static final class Companion extends SingleArgLazy<TileDatabase, Context> {

        private Companion() {
            super(TileDatabaseFactory.INSTANCE);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
