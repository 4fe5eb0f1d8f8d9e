/*
 * Defines the SQLite schema for recorded trips and their points, in a database opened through
 * Anko's ManagedSQLiteOpenHelper at schema version 3. A new database runs onCreate, which builds
 * both tables. Older databases go through onUpgrade, which adds what version 1 or 2 lacked. The
 * constructor is private, so instances come only from the Companion, a SingleArgLazy built from
 * the constructor reference.
 */
package com.valsara.geotrack.trip.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrifen.lazy.SingleArgLazy;

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper;

import kotlin.jvm.functions.Function1;

public final class TripDatabase extends ManagedSQLiteOpenHelper {

    public static final Companion companion = new Companion();

    private TripDatabase(Context context) {
        // onUpgrade compares the stored version against its own branches, so raising this number
        // needs a matching branch there.
        super(context, "geotrack.db", null, 3);
    }

    private void createTripsTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS trips "
                + "(KEY INTEGER PRIMARY KEY NOT NULL, "
                + "NAME TEXT NOT NULL, "
                + "DATE_TIME INTEGER NOT NULL, "
                + "DURATION INTEGER, "
                + "RECORDING INTEGER, "
                + "DISTANCE REAL, "
                + "STEPS INTEGER, "
                + "MIN_LAT REAL, "
                + "MAX_LAT REAL, "
                + "MIN_LNG REAL, "
                + "MAX_LNG REAL, "
                + "NB_POINTS INTEGER, "
                + "SELECTED INTEGER "
                + ");");
    }

    private void createPointsTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS points "
                + "(KEY INTEGER PRIMARY KEY NOT NULL, "
                + "TRIP INTEGER NOT NULL, "
                + "DATE_TIME INTEGER NOT NULL, "
                + "LAT REAL, "
                + "LNG REAL, "
                + "ALT REAL, "
                + "NAME TEXT NOT NULL, "
                + "DESC TEXT NOT NULL, "
                + "GUIDE INTEGER, "
                + "WBACK INTEGER"
                + ");");
        // Indexes TRIP so the points of one trip can be found without scanning the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS TRIP ON points (TRIP);");
    }

    private void addPointColumns(SQLiteDatabase db) {

        // The new columns start as NULL on existing rows, so the update with a null where clause
        // then sets both to 0 on every row.
        db.execSQL("ALTER TABLE points ADD COLUMN GUIDE INTEGER;");
        db.execSQL("ALTER TABLE points ADD COLUMN WBACK INTEGER;");
        ContentValues contentValues = new ContentValues(2);
        contentValues.put("WBACK", 0);
        contentValues.put("GUIDE", 0);
        db.update("points", contentValues, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTripsTable(db);
        createPointsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database has no points table, so the table is created whole with GUIDE and
        // WBACK already present. Version 2 only needs the two columns added. Any other old version
        // is left as it is.
        if (oldVersion != 1) {
            if (oldVersion == 2) {
                addPointColumns(db);
                return;
            }
            return;
        }
        createPointsTable(db);
    }

    public static final class Companion extends SingleArgLazy<TripDatabase, Context> {
        private Companion() {
            super((Function1<Context, TripDatabase>) TripDatabase::new);
        }
    }
}
