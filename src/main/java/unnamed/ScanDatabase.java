/*
 * Stores scan history and name/value settings in a private SQLite file "scan.db", opening and
 * closing a fresh handle in each public method. Before reading or writing, each of these methods
 * runs a probe query on its table. If the probe throws, the table is dropped and recreated empty
 * through a separate handle, and work continues on the first handle. getResults does not read a
 * stored type; it rebuilds each ScanResult's content type and code format from the scanned text.
 * Errors are printed and swallowed, so reads return whatever rows were collected, possibly none.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ScanDatabase {

    /**
     * Used only to open the database file in each call.
     */
    public Context context;

    public ScanDatabase(Context context) {
        this.context = context;
    }

    public void deleteResult(ScanResult scanResult){
        SQLiteDatabase db = context.openOrCreateDatabase("scan.db", Context.MODE_PRIVATE, null);
        try{
            // Matches on both date and text, so every row sharing that pair is removed.
            db.delete("result", "dt=? and res=?", new String[]{scanResult.date, scanResult.text});
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.close();
        }
    }

    public void saveResult(ScanResult scanResult) {
        SQLiteDatabase db = context.openOrCreateDatabase("scan.db", Context.MODE_PRIVATE, null);
        try {
            // Probe only: because it selects the type column, a result table lacking that column
            // also fails here and is recreated, losing its rows.
            Cursor cursor = db.rawQuery("SELECT res, type FROM result", null);
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            createResultTable();
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("res", scanResult.text);
            cv.put("dt", scanResult.date);
            // Only text and date are stored; type stays null and _id comes from AUTOINCREMENT,
            // which getResults orders by.
            db.insert("result", null, cv);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createResultTable() {
        SQLiteDatabase db = context.openOrCreateDatabase("scan.db", Context.MODE_PRIVATE, null);
        // Dropping first makes recreation unconditional, so any existing rows are wiped.
        db.execSQL("DROP TABLE IF EXISTS result");
        db.execSQL("CREATE TABLE result (_id INTEGER PRIMARY KEY AUTOINCREMENT, res VARCHAR, type VARCHAR, dt VARCHAR)");
        db.close();
    }

    public List<Map<String, String>> getSettings() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        SQLiteDatabase db = context.openOrCreateDatabase("scan.db", Context.MODE_PRIVATE, null);
        try {
            Cursor cursor = db.rawQuery("SELECT name, set_value FROM setting", null);
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            createSettingTable();
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name, set_value FROM setting", null);
            if (cursor.getCount() >= 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    Map<String, String> row = new HashMap<String, String>();
                    // Each row becomes a map keyed "name" and "set_value"; an empty table gives an
                    // empty list.
                    row.put("name", cursor.getString(0));
                    row.put("set_value", cursor.getString(1));
                    result.add(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return result;
    }

    public List<ScanResult> getResults() {
        List<ScanResult> result = new ArrayList<>();
        SQLiteDatabase db = context.openOrCreateDatabase("scan.db", Context.MODE_PRIVATE, null);
        try {
            Cursor cursor = db.rawQuery("SELECT res, type FROM result", null);
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            createResultTable();
        }
        Cursor cursor = null;
        try {
            // Newest first, since _id grows with each insert.
            cursor = db.rawQuery("SELECT res,dt FROM result ORDER BY _id DESC", null);
            if (cursor.getCount() >= 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String text = cursor.getString(0);

                    ScanResult scanResult = new ScanResult();
                    scanResult.text = text;
                    scanResult.date = cursor.getString(1);
                    // Checked in order: text containing "http" is a URI in a QR code, then a
                    // numeric string such as "12345" or "-3.5" is a NUMBER barcode, and anything
                    // else is TEXT in a QR code; "http123" takes the first branch.
                    if(text.contains("http")){
                        scanResult.type = ContentType.URI;
                        scanResult.format = CodeFormat.QRCODE;
                    }else if(isNumeric(text)){
                        scanResult.type = ContentType.NUMBER;
                        scanResult.format = CodeFormat.BARCODE;
                    }else{
                        scanResult.type = ContentType.TEXT;
                        scanResult.format = CodeFormat.QRCODE;
                    }

                    result.add(scanResult);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return result;
    }

    public boolean isNumeric(String str) {
        // Accepts an optional sign then digits with an optional fraction, or a bare fraction like
        // ".5"; because that second alternative is itself optional, an empty string or a lone sign
        // also matches.
        Pattern pattern = Pattern.compile("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
        return pattern.matcher(str).matches();
    }

    public void saveSetting(String name, String value) {
        SQLiteDatabase db = context.openOrCreateDatabase("scan.db", Context.MODE_PRIVATE, null);
        try {
            Cursor cursor = db.rawQuery("SELECT name, set_value FROM setting", null);
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            createSettingTable();
        }
        try {
            // Deleting by name before inserting leaves exactly one row per name, so saving "theme"
            // twice keeps only the latest value.
            db.delete("setting", "name=?", new String[]{name});
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("set_value", value);
            db.insert("setting", null, cv);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same drop-and-recreate step as createResultTable, applied to the settings table with name
     * and set_value columns.
     */
    private void createSettingTable() {
        SQLiteDatabase db = context.openOrCreateDatabase("scan.db", Context.MODE_PRIVATE, null);
        db.execSQL("DROP TABLE IF EXISTS setting");
        db.execSQL("CREATE TABLE setting (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, set_value VARCHAR)");
        db.close();
    }


}
