package com.ralnotor.troposphere.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.ralnotor.troposphere.core.BaseController;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The Class OldRegistrationDBHelper.
 */
public class OldRegistrationDBHelper extends SQLiteOpenHelper {

    /**
     * An identifier of our shared preferences
     */
    private static final String PREFERENCES = "reader_helper";

    /**
     * Opens an old Reader database so we can pull out the registration credentials
     * 
     * @param context
     *            The BaseController calling this service
     * @param name
     *            The name of the database we want to open.
     */
    private OldRegistrationDBHelper(BaseController context, String name) {
        // Version 1 with no cursor factory. onCreate and onUpgrade do nothing.
        super(context, name, null, 1);
    }

    /**
     * Determines whether the app was updated from reader to the full edition of troposphere. This
     * is done by checking if there is a reader database in the app directory
     * 
     * @param bc
     *            The BaseController calling this service
     * @return True if there was a Reader app database, false otherwise.
     */
    public static boolean isFromReader(BaseController bc) {
        // Only the presence of this database file is checked, not its contents.
        return bc.getDatabasePath("CDS_DATABASE").exists();
    }

    /**
     * Registers whether a user had already migrated their old registration data from the Reader
     * app.
     * 
     * @param bc
     *            The BaseController calling this service
     */
    public static void setMigrated(BaseController bc, boolean migrated) {
        SharedPreferences p = bc.prefs(PREFERENCES);
        Editor edit = p.edit();
        // apply writes the preference asynchronously.
        edit.putBoolean("migrated", migrated);
        edit.apply();
    }

    /**
     * Determines whether a user had already migrated their old registration data from the Reader
     * app.
     * 
     * @param bc
     *            The BaseController calling this service
     * @return True if such a registration was already imported, and false if this registration was
     *         not yet imported.
     */
    private static boolean isMigrated(BaseController bc) {
        return bc.prefs(PREFERENCES).getBoolean("migrated", false);
    }

    /**
     * Gets the old Reader app credentials if they are still stored in a database of Reader app.
     * 
     * @param bc
     *            The BaseController calling this service
     * @return An email-password pair from a Reader app. null is none was found.
     */
    public static Pair<String, String> importOldRegistrationData(final BaseController bc) {
        // don't import if it was already done before
        if (isMigrated(bc)) {
            // The flag is never set here; only setMigrated changes it.
            return null;
        }

        // A dummy name is resolved and its last character dropped, which leaves the databases
        // directory with a trailing separator. For example, ".../databases/X" becomes
        // ".../databases/".
        String dbName = bc.getDatabasePath("X").getAbsolutePath();
        String dbPath = dbName.substring(0, dbName.length() - 1);
        File folder = new File(dbPath);
        File[] candidates = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // matches must cover the whole name, so this accepts any file whose name ends in
                // "-Registration".
                return filename.matches(".*?-Registration");
            }
        });
        Pair<String, String> ret = null;
        // listFiles returns null when the directory does not exist.
        if (candidates == null) { // no database folder yet
            return null;
        }
        // Candidates are read in listFiles order. Each file replaces ret, and empty credentials
        // reset it to null, so the last file read decides the result.
        for (File acFile : candidates) {
            OldRegistrationDBHelper acHelper = new OldRegistrationDBHelper(bc, acFile.getName());
            SQLiteDatabase acDb = null;
            Cursor c = null;
            try {
                acDb = acHelper.getReadableDatabase();

                c = acDb.rawQuery("SELECT email, password FROM registration", null);
                // a database without a registration row ends the search
                if (c == null || !c.moveToFirst()) {
                    return null;
                }
                ret = new Pair<>(c.getString(0), c.getString(1));
                if (TextUtils.isEmpty(ret.first) || TextUtils.isEmpty(ret.second)) {
                    ret = null;
                }
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
                if (acDb != null) {
                    try {
                        acDb.close();
                    } catch (Exception e) {
                    }
                }
            }
            acHelper.close();
        }

        return ret;
    }

    /**
     * The database is only accessed, no need to create such
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * We do not create our database and therefore do not need these
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
