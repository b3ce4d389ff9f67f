/*
 * Owns the local SQLite database named ADESUITE at schema version 1. On a fresh install onCreate
 * builds every table and index, and the constructor then opens the database and adds the
 * M_UDC_PRODUCTS table and four columns to any existing store that lacks them. The private
 * tableExists and columnExists probes drive those additions, and onUpgrade does nothing, so schema
 * changes are applied only through the constructor checks.
 */
package com.prireria.ipvpack.Classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    public static final String DBNAME = "ADESUITE";

    public DBHelper(Context context){
        // Version 1 with no cursor factory. The first getReadableDatabase call below runs onCreate
        // on a new install, so on such a database every check finds its table or column and
        // nothing is altered.
        super(context, DBNAME, null, 1);
        // Bring databases created with an older schema up to date
        if (!tableExists(this.getReadableDatabase(), "M_UDC_PRODUCTS")) {
            Log.d("DBHelper", "M_UDC_PRODUCTS Table does not exist! Creating...");
            // Same definition as in onCreate; the composite key allows one row per combination of
            // UDC, product, attribute set instance and locator.
            this.getWritableDatabase().execSQL("CREATE TABLE M_UDC_PRODUCTS(M_UDC_ID INT, M_PRODUCT_ID INT, VALUE TEXT, DESCRIPTION TEXT, M_ATTRIBUTESETINSTANCE_ID INT,LOT TEXT, M_LOCATOR_ID INT, LOCATION TEXT, QTY TEXT, PRIMARY KEY(M_UDC_ID, M_PRODUCT_ID, M_ATTRIBUTESETINSTANCE_ID, M_LOCATOR_ID))");
        }
        if (!columnExists(this.getReadableDatabase(), "M_PRODUCT", "PICKING_TYPE")) {
            // ALTER TABLE ADD COLUMN leaves existing rows with NULL in the new column.
            this.getWritableDatabase().execSQL("ALTER TABLE M_PRODUCT ADD COLUMN PICKING_TYPE TEXT");
            Log.d("DBHelper", "Added column PICKING_TYPE");
        }
        if (!columnExists(this.getReadableDatabase(), "M_PRODUCT", "PREDEF_PICKING_QTY")) {
            this.getWritableDatabase().execSQL("ALTER TABLE M_PRODUCT ADD COLUMN PREDEF_PICKING_QTY TEXT");
            Log.d("DBHelper", "Added column PREDEF_PICKING_QTY");
        }
        if (!columnExists(this.getReadableDatabase(), "M_WAREHOUSE", "IS_AUTOMATIC_WAREHOUSE")) {
            this.getWritableDatabase().execSQL("ALTER TABLE M_WAREHOUSE ADD COLUMN IS_AUTOMATIC_WAREHOUSE TEXT");
            Log.d("DBHelper", "Added column IS_AUTOMATIC_WAREHOUSE");
        }
        if (!columnExists(this.getReadableDatabase(), "M_LOCATOR", "REMAPPED_NAMES")) {
            this.getWritableDatabase().execSQL("ALTER TABLE M_LOCATOR ADD COLUMN REMAPPED_NAMES TEXT");
            Log.d("DBHelper", "Added column REMAPPED_NAMES");
        }
    }


    @Override
    public void onCreate(SQLiteDatabase MyDatabase) {
        Log.d("DBHelper", "onCreate!!!");

        // PICKING_TYPE and PREDEF_PICKING_QTY are created here directly, matching what the
        // constructor adds to stores that lack them.
        MyDatabase.execSQL("CREATE TABLE M_PRODUCT(M_PRODUCT_ID INT PRIMARY KEY,VALUE TEXT,DESCRIPTION TEXT,UM TEXT,UMSECONDARY TEXT,ISLOT TEXT, ATTRIBUTEUSE TEXT, PICKING_TYPE TEXT, PREDEF_PICKING_QTY TEXT)");
        MyDatabase.execSQL("CREATE TABLE M_UDC_PRODUCTS(M_UDC_ID INT, M_PRODUCT_ID INT, VALUE TEXT, DESCRIPTION TEXT, M_ATTRIBUTESETINSTANCE_ID INT,LOT TEXT, M_LOCATOR_ID INT, LOCATION TEXT, QTY TEXT, PRIMARY KEY(M_UDC_ID, M_PRODUCT_ID, M_ATTRIBUTESETINSTANCE_ID, M_LOCATOR_ID))");
        MyDatabase.execSQL("CREATE INDEX product_values_idx ON M_PRODUCT(VALUE)");
        MyDatabase.execSQL("CREATE INDEX product_description_idx ON M_PRODUCT(DESCRIPTION)");
        MyDatabase.execSQL("CREATE TABLE M_LOCATOR(M_LOCATOR_ID INT PRIMARY KEY,LOCATOR TEXT,WAREHOUSE TEXT, ISDEFAULT TEXT, REMAPPED_NAMES TEXT)");
        MyDatabase.execSQL("CREATE INDEX locator_values_idx ON M_LOCATOR(LOCATOR)");
        MyDatabase.execSQL("CREATE INDEX locator_warehouse_idx ON M_LOCATOR(WAREHOUSE)");
        MyDatabase.execSQL("CREATE TABLE M_WAREHOUSE(M_WAREHOUSE_ID INT PRIMARY KEY,NAME TEXT, COLOR TEXT, IS_AUTOMATIC_WAREHOUSE TEXT)");
        MyDatabase.execSQL("CREATE INDEX warehouse_value_idx ON M_WAREHOUSE(NAME)");
        MyDatabase.execSQL("CREATE TABLE C_BPARTNER(C_BPARTNER_ID INT PRIMARY KEY,NAME TEXT)");
        MyDatabase.execSQL("CREATE INDEX bpartner_value_idx ON C_BPARTNER(NAME)");
        MyDatabase.execSQL("CREATE TABLE C_BPARTNER_LOCATION(C_BPARTNER_LOCATION_ID INT PRIMARY KEY,C_BPARTNER_ID INT,ADDRESS TEXT)");
        MyDatabase.execSQL("CREATE INDEX bpartnerlocation_value_idx ON C_BPARTNER_LOCATION(ADDRESS)");
        MyDatabase.execSQL("CREATE INDEX bpartnerlocation_idbpartner_idx ON C_BPARTNER_LOCATION(C_BPARTNER_ID)");
        MyDatabase.execSQL("CREATE TABLE M_LOT(M_LOT_ID INT PRIMARY KEY,NAME TEXT, M_PRODUCT_ID INT, DATETO TEXT)");
        MyDatabase.execSQL("CREATE INDEX lot_value_idx ON M_LOT(NAME)");
        MyDatabase.execSQL("CREATE INDEX lot_product_idx ON M_LOT(M_PRODUCT_ID)");
        MyDatabase.execSQL("CREATE TABLE M_ATTRIBUTE(M_ATTRIBUTE_ID INT PRIMARY KEY,NAME TEXT)");
        // No primary key here, so the same attribute id can carry many KEYS/VALUE rows, looked up
        // through the index on M_ATTRIBUTE_ID.
        MyDatabase.execSQL("CREATE TABLE M_ATTRIBUTE_VALUE(M_ATTRIBUTE_ID INT,KEYS TEXT,VALUE TEXT)");
        MyDatabase.execSQL("CREATE INDEX m_attributevalue_idx ON M_ATTRIBUTE_VALUE(M_ATTRIBUTE_ID)");
        MyDatabase.execSQL("CREATE TABLE ASPETTI(VALUE TEXT PRIMARY KEY,NAME TEXT)");
        MyDatabase.execSQL("CREATE INDEX aspetti_name_idx ON ASPETTI(NAME)");
        // FAST_MOVEMENT is keyed by NAME, so a plain insert of a second entry with the same name
        // fails.
        MyDatabase.execSQL("CREATE TABLE FAST_MOVEMENT(NAME TEXT PRIMARY KEY, C_DOCTYPE_ID INT, DESCRIPTION TEXT,M_WAREHOUSE_ID_FROM INT, M_LOCATOR_ID_FROM INT, M_WAREHOUSE_ID_TO INT, M_LOCATOR_ID_TO INT)");

    }

    /**
     * Empty: with the version fixed at 1 this never runs, and schema changes rely on the
     * constructor checks instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        if (db == null || !db.isOpen() || tableName == null) {
            return false;
        }

        // sqlite_master lists every schema object; filtering by type table and the given name
        // yields 1 when the table exists and 0 otherwise.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type=? AND name=?", new String[]{"table", tableName});
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return (count > 0);
    }

    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        if (db == null || !db.isOpen() || columnName == null) {
            return false;
        }
        // The cursor's column names come from the query itself, so this works even on an empty
        // table; a table name that does not exist makes rawQuery throw.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
        int columnIndex = cursor.getColumnIndex(columnName);
        cursor.close();

        return columnIndex >= 0;
    }
}
