/*
 * Registers the app's database file with Android backup by pointing the file helper at the
 * database folder.
 */
package org.cytaren.carservice;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import java.io.File;

public class CarServiceBackupAgentHelper extends BackupAgentHelper {

    private static final String DATABASE_FILE_NAME = "carservice-db";

    @Override
    public void onCreate() {
        addHelper("dbs", new FileBackupHelper(this, DATABASE_FILE_NAME));
    }

    @Override
    public File getFilesDir () {
        // FileBackupHelper resolves names against getFilesDir, so returning the database folder
        // makes it back up the database file.
        return getDatabasePath(DATABASE_FILE_NAME).getParentFile();
    }

}
