/*
 * Drops and creates tables in the SQLite database passed in. dropTables removes each table whose
 * name RemoteApi.getTableNames returns. createTables adds seven fixed lookup tables only when they
 * are absent, so the two can run back to back to rebuild the schema.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

import app.sync.RemoteApi;

import java.util.List;

public abstract class DbSchema {

    public static void dropTables(SQLiteDatabase db) {
        List<String> tableNames = RemoteApi.getTableNames();
        for (int i = 0; i < tableNames.size(); i++) {
            // Each name is quoted so that a name with spaces or quotes still forms one identifier,
            // and "if exists" lets the loop pass over tables that were never created.
            db.execSQL("drop table if exists " + quoteIdentifier(tableNames.get(i)));
        }
    }

    private static String quoteIdentifier(String name) {
        // Doubles every embedded double quote and wraps the result in double quotes, the SQL
        // identifier escape; for example a"b becomes "a""b". String.valueOf turns a null name into
        // the text null.
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * "if not exists" makes repeat calls harmless, so this can run after dropTables or on a
     * database that already holds these tables.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists faultdescription ( _id Integer primary key  , mfc varchar (3) , fault_code varchar (5) , fault_description text )");
        db.execSQL("create table if not exists mfgsepc ( _id Integer primary key  , mfg_no varchar (8) ,spec1 varchar (10) , spec varchar (10) , deadline text )");
        db.execSQL("create table if not exists xdrpara ( _id Integer primary key  , unit varchar (8) ,ad varchar (5) , min varchar (10) , max varchar (10) ,name text , parse varchar (2) , tag varchar (2) )");
        db.execSQL("create table if not exists xdrmod ( _id Integer primary key  , mfg_no varchar (8) ,mod_value varchar (5), mod_bus  varchar (5) )");
        db.execSQL("create table if not exists basesm ( _id Integer primary key  , address text ,data text , model text , mfg_no varchar (8) ,readlength varchar (4) )");
        db.execSQL("create table if not exists pda_pwd ( _id integer primary key  , mfg_no varchar (8) ,code_pwd varchar (4) ,code_date text, mark varchar (4) ,code_crc  varchar (4), code_crc_in varchar (4) ,mpu_version  text)");
        db.execSQL("create table if not exists desspec ( _id Integer primary key  , mfg_no varchar (8) , spec_code varchar (10) , spec_value text )");
    }
}
