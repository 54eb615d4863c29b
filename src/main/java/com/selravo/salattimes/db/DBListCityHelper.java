/*
 * Stores a list of saved cities in a single SQLite table keyed by an autoincrement id and holding
 * a city name and a country name. The open helper creates the table on first use and, on any
 * version change, drops and recreates it. Callers go through insertCity, which first asks
 * isCityExists so the same name and country pair is stored once, listCities, which returns every
 * row as a RawCity, and removeCity; those three close the handle they open before returning.
 */
package com.selravo.salattimes.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.selravo.salattimes.locations.RawCity;

import java.util.ArrayList;

public class DBListCityHelper extends SQLiteOpenHelper {

    public static final String LIST_CITY_TABLE = "listcity";
    public static final String CITY_ID = "id";
    public static final String CITY_NAME = "name";
    public static final String COUNTRY_NAME = "country";

    private static final String DATABASE_NAME = "liveweather.db";
    /**
     * Raising this value makes onUpgrade run on existing installs, which deletes every saved city.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public DBListCityHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder listCityTable = new StringBuilder();
        listCityTable.append("CREATE TABLE ").append(LIST_CITY_TABLE).append(" (");
        listCityTable.append(CITY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        listCityTable.append(CITY_NAME).append(" TEXT,");
        listCityTable.append(COUNTRY_NAME).append(" TEXT);");

        db.execSQL(listCityTable.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: the table is dropped whatever the old and new versions are, then
        // rebuilt empty by onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + LIST_CITY_TABLE + ";");

        onCreate(db);
    }

    /**
     * Check if the city exists or not
     *
     * @param cityName
     * @param countryName
     * @return True if exists
     */
    public boolean isCityExists(String cityName, String countryName) {
        boolean exists = false;

        // A null name or country skips the query and reports false, so null is never bound into
        // the statement.
        if (cityName != null && countryName != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            SQLiteStatement statement = db
                    .compileStatement("select count(*) from " + LIST_CITY_TABLE + " where "
                            + CITY_NAME + " = ? AND " + COUNTRY_NAME + " = ?");
            statement.bindString(1, cityName);
            statement.bindString(2, countryName);

            // count(*) yields exactly one row, so the single long read here is the number of
            // matching rows; any value above zero means present.
            long res = statement.simpleQueryForLong();
            statement.close();

            exists = res > 0;
        }

        return exists;
    }

    /**
     * Insert a new city in the database
     *
     * @param cityName
     * @param countryName
     */
    public void insertCity(String cityName, String countryName) {
        // Duplicates are filtered only here, not by a table constraint; when either name is null
        // the check reports false and the row is inserted with that null.
        if (!isCityExists(cityName, countryName)) {
            ContentValues value = new ContentValues();
            value.put(CITY_NAME, cityName);
            value.put(COUNTRY_NAME, countryName);

            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(LIST_CITY_TABLE, null, value);

            db.close();
        }
    }

    /**
     * Retrieves all cities from db
     *
     * @return the list of stored cities
     */
    public ArrayList<RawCity> listCities() {
        ArrayList<RawCity> resultList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(LIST_CITY_TABLE, new String[]{CITY_NAME, COUNTRY_NAME}, null, null, null, null, null);
        // moveToFirst returns false on an empty table, so the do-while body is skipped and an
        // empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                RawCity rawCity = new RawCity();
                // Column indexes follow the projection order given in the query: 0 is the city
                // name, 1 the country.
                rawCity.name = cursor.getString(0);
                rawCity.country = cursor.getString(1);

                resultList.add(rawCity);
            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();

        return resultList;
    }

    /**
     * Remove a city from database
     *
     * @param cityName
     * @param countryName
     */
    public void removeCity(String cityName, String countryName) {
        // Null arguments are ignored; otherwise every row matching both name and country is
        // deleted, which is at most one when rows come only from insertCity.
        if (cityName != null && countryName != null) {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete(LIST_CITY_TABLE, CITY_NAME + " = ? and " + COUNTRY_NAME + " = ? ",
                    new String[]{cityName, countryName});

            db.close();
        }
    }
}
