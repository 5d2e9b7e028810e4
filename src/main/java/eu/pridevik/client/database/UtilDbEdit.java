/*
 * Keeps past trips in one SQLite table whose columns mirror TripObj, with the trip id as primary
 * key. writeCurrentTrip inserts or replaces a row, getTrips reads every row back into TripObj
 * objects, and clearTrips deletes them all. Each method closes the helper when it is done, so the
 * next call opens the database again. The schema is version 1; onCreate builds the table the first
 * time the file is opened.
 */
package eu.pridevik.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.pridevik.client.model.TripObj;

import java.util.ArrayList;

/**
 * The trips of the history, kept in PRIDEVIK.sqlite.
 */
public class UtilDbEdit extends SQLiteOpenHelper {
    private static final String DB_NAME = "PRIDEVIK.sqlite";
    private static final String TABLE_TRIPS = "trips";

    public UtilDbEdit(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates are INTEGER columns holding seconds, as in TripObj. Because id is the primary key,
        // a second write with the same id conflicts instead of adding a row.
        db.execSQL("CREATE TABLE " + TABLE_TRIPS + " (id TEXT PRIMARY KEY, date_start INTEGER, date_end INTEGER,"
                + " departure_country INTEGER, destination_country INTEGER, flight_number TEXT, city TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes the trip, replacing the one stored with the same id.
     */
    public void writeCurrentTrip(TripObj trip) {
        ContentValues values = new ContentValues();
        values.put("id", trip.id);
        values.put("date_start", trip.dateStart);
        values.put("date_end", trip.dateEnd);
        values.put("departure_country", trip.departureCountry);
        values.put("destination_country", trip.destinationCountry);
        values.put("flight_number", trip.flightNumber);
        values.put("city", trip.city);
        // CONFLICT_REPLACE removes the old row and inserts the new one, so writing trip "a" twice
        // leaves a single row with the later values.
        getWritableDatabase().insertWithOnConflict(TABLE_TRIPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Closing after every call means no connection stays open between calls; the next
        // getWritableDatabase or getReadableDatabase reopens it.
        close();
    }

    public ArrayList<TripObj> getTrips() {
        ArrayList<TripObj> trips = new ArrayList<>();
        // No selection and no ORDER BY, so every row comes back in whatever order SQLite returns
        // them.
        Cursor cursor = getReadableDatabase().query(TABLE_TRIPS, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            TripObj trip = new TripObj();
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, which
            // would mean the table was built differently from onCreate.
            trip.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            trip.dateStart = cursor.getLong(cursor.getColumnIndexOrThrow("date_start"));
            trip.dateEnd = cursor.getLong(cursor.getColumnIndexOrThrow("date_end"));
            trip.departureCountry = cursor.getInt(cursor.getColumnIndexOrThrow("departure_country"));
            trip.destinationCountry = cursor.getInt(cursor.getColumnIndexOrThrow("destination_country"));
            trip.flightNumber = cursor.getString(cursor.getColumnIndexOrThrow("flight_number"));
            trip.city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
            trips.add(trip);
        }
        // The cursor is closed before the helper, because it reads from the open database.
        cursor.close();
        close();
        return trips;
    }

    public void clearTrips() {
        getWritableDatabase().delete(TABLE_TRIPS, null, null);
        close();
    }
}
