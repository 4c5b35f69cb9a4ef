/*
 * Builds SQLite statement strings from classes marked with Table and maps query rows back into
 * instances, using reflection over each class's declared fields. A field's name becomes its
 * backquoted column name unless a Column annotation supplies one, and only String and int fields
 * map to types (VARCHAR(n) and INT). CREATE, INSERT and readRows each repeat the same Column
 * lookup to derive column names, so a change to that mapping in one method needs the same change
 * in the others.
 */
package db.mapper;

import android.database.Cursor;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {
    public String tableName(Class<?> dbRecord) {
        Table table = dbRecord.getAnnotation(Table.class);
        if (table == null) return null;

        String result = table.value();
        return result;
    }

    public String quotedTableName(Class<?> dbRecord) {
        Table table = dbRecord.getAnnotation(Table.class);
        if (table == null) return null;

        String result = String.format("`%s`", table.value());
        return result;
    }

    /**
     * Counts sqlite_master rows of type table with the unquoted name, so column c reads 1 when the
     * table exists and 0 when it does not.
     */
    public String buildTableExistsSql(Class<?> tClazz) {
        String result = StringUtils.format("SELECT COUNT(*) AS c FROM Sqlite_master WHERE TYPE='table' AND NAME='%s'", tableName(tClazz));
        LogUtils.d("sql is "+result);
        return result;
    }

    /**
     * Removes every row but keeps the table and its schema.
     */
    public String buildDeleteSql(Class<?> tClazz) {
        return StringUtils.format("DELETE FROM %s", quotedTableName(tClazz));
    }

    /**
     * Types other than String and int log an error and yield an empty string, so that column is
     * written with no declared type.
     */
    private String sqlType(Class<?> clazz) {
        String result = "";
        if (clazz == String.class) {
            result = "VARCHAR";
        } else if (clazz == int.class) {
            result = "INT";
        } else {
            LogUtils.e("unsupported class type: " + clazz.getSimpleName());
        }
        return result;
    }

    public String columnName(Field field) {
        return String.format("`%s`", field.getName());
    }

    public String buildCreateTableSql(Class<?> tClazz) {
        String result;

        Table tab = tClazz.getAnnotation(Table.class);
        if (tab == null) return null;

        StringBuilder sb = new StringBuilder(String.format("CREATE TABLE %s (", quotedTableName(tClazz)));
        for (Field field : tClazz.getDeclaredFields()) {
            String columnName = columnName(field);
            String columnType = sqlType(field.getType());
            // Used when the field has no Column annotation; a Column without an explicit length
            // also gives 50 through its default.
            int columnLength = 50;

            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                // A Column annotation's value replaces the field name as the column name.
                columnName = String.format("`%s`", column.value());
                columnLength = column.length();
            }

            // Only String columns get a length, e.g. length 20 gives VARCHAR(20); int columns stay
            // plain INT.
            if (field.getType() == String.class) {
                columnType = columnType + "(" + columnLength + ")";
            }

            sb.append("\n\t");
            sb.append(columnName);
            sb.append(" ");
            sb.append(columnType);
            sb.append(",");
        }

        // Drops the comma after the last column. Example: a class with String name and int age
        // yields CREATE TABLE `t` (\n\t`name` VARCHAR(50),\n\t`age` INT\n).
        sb.deleteCharAt(sb.length() - 1);
        sb.append("\n)");
        result = sb.toString();
        return result;
    }

    /**
     * Builds an INSERT from the current field values. Null String fields and fields of other types
     * are left out of both lists.
     */
    public String buildInsertSql(Object rec) {
        String result;
        Class<?> eClazz = rec.getClass();
        Table tab = eClazz.getAnnotation(Table.class);
        if (tab == null) return null;

        StringBuilder sb = new StringBuilder(String.format("INSERT INTO %s", quotedTableName(eClazz)));
        StringBuilder valueNames = new StringBuilder(" (");
        StringBuilder valueValues = new StringBuilder("\nVALUES (");
        for (Field field : eClazz.getDeclaredFields()) {
            String value = fieldValueToSql(field, rec);
            // Names and values are appended in the same iteration, so their positions match
            // whatever order getDeclaredFields returns.
            if (value == null) continue;

            valueValues.append(value);
            valueValues.append(",");

            String valueStr = columnName(field);
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                valueStr = String.format("`%s`", column.value());
            }

            valueNames.append(valueStr);
            valueNames.append(",");
        }
        // Strips trailing commas and closes both lists. Example: name "O'Neil" and age 3 give
        // INSERT INTO `t` (`name`,`age`)\nVALUES ('O''Neil',3).
        valueNames.deleteCharAt(valueNames.length() - 1).append(")");
        valueValues.deleteCharAt(valueValues.length() - 1).append(")");
        result = sb.append(valueNames.toString()).append(valueValues.toString()).toString();
        return result;
    }

    /**
     * Renders one field value as a SQL literal. It returns null when the value is null, when the
     * type is neither String nor int, or when the field cannot be read.
     */
    private String fieldValueToSql(Field field, Object rec) {
        String result = null;

        field.setAccessible(true);
        try {
            Object value = field.get(rec);
            if (value == null) return null;

            Class<?> fClazz = field.getType();
            // Strings are trimmed before quoting, so leading and trailing spaces are not stored.
            if (fClazz == String.class) {
                // single quotes are doubled so the value stays one SQL string literal
                result = String.format("'%s'", value.toString().trim().replace("'", "''"));
            } else if (fClazz == Integer.TYPE) {
                // int values are written unquoted, as decimal text.
                result = String.format("%s", value.toString());
            } else {
                LogUtils.e("unsupported class type: " + fClazz.getSimpleName());
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads from the cursor's current position onward and leaves the cursor open. For each row it
     * creates an instance through the no-argument constructor and sets each String or int field
     * from the column with the same name as the field or its Column value.
     */
    public List readRows(Class<?> tClazz, Cursor cursor) {
        List result = new ArrayList();
        Object t;
        while (cursor.moveToNext()) {
            t = null;
            try {
                t = tClazz.newInstance();
                for (Field field : tClazz.getDeclaredFields()) {
                    field.setAccessible(true);
                    String columnName = field.getName();

                    Column column = field.getAnnotation(Column.class);
                    if (column != null) {
                        columnName = column.value();
                    }

                    if (field.getType() == String.class) {
                        field.set(t, cursor.getString(cursor.getColumnIndex(columnName)));
                    } else if (field.getType() == int.class) {
                        field.set(t, cursor.getInt(cursor.getColumnIndex(columnName)));
                    } else {
                        LogUtils.e("unsupported class type: " + tClazz.getSimpleName());
                    }
                }
            } catch (IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }

            // Only rows whose instance could not be created are skipped; a failure after creation
            // still adds the partly filled object.
            if (t == null) continue;
            result.add(t);
        }
        return result;
    }
}
