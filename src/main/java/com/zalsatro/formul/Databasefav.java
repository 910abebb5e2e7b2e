package com.zalsatro.formul;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Databasefav extends SQLiteOpenHelper {


    private static final String dataWord = "favformul.db";
    private static final int SURUM = 1;

    public Databasefav(Context con) {

        super(con, dataWord , null, SURUM);

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {


        sqLiteDatabase.execSQL("CREATE TABLE favs (id INTEGER PRIMARY KEY AUTOINCREMENT,fav TEXT);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {


        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS favs");

        onCreate(sqLiteDatabase);

    }
}
