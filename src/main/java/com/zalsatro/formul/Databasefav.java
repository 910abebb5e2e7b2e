/*
 * Opens the local SQLite database of favourites, which holds one table, favs, with an
 * auto-incremented id and a text column fav for each saved name.
 */
package com.zalsatro.formul;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Databasefav extends SQLiteOpenHelper {


    private static final String DATABASE_NAME = "favformul.db";
    private static final int SURUM = 1;

    public Databasefav(Context con) {

        super(con, DATABASE_NAME , null, SURUM);

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {


        sqLiteDatabase.execSQL("CREATE TABLE favs (id INTEGER PRIMARY KEY AUTOINCREMENT,fav TEXT);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {


        // Any version change drops the table before onCreate rebuilds it, so every saved favourite
        // is lost on upgrade.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS favs");

        onCreate(sqLiteDatabase);

    }
}
