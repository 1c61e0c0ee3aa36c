/*
 * Checks that the backup agent's file helper keyed "dbs" points at the app's database: a Car is
 * written so the file exists, then the agent is created and its helper's private fields are
 * compared with the database path.
 */
package org.cytaren.carservice;

import android.app.backup.FileBackupHelper;

import org.cytaren.carservice.db.Car;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    @Test
    public void backsUpTheDatabaseFile() {
        BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The insert creates the database file on disk, which the final isFile check needs.
        a.getCarDao().insert(new Car(1L, "M", "N", 2000, "P", null, "V", "C", 1, 0, 1, null));
        CarServiceBackupAgentHelper agent = new CarServiceBackupAgentHelper();
        // Attaching before onCreate gives the agent a context for resolving its files directory.
        agent.attach(RuntimeEnvironment.getApplication());
        agent.onCreate();
        Map<String, ?> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        FileBackupHelper helper = (FileBackupHelper) helpers.get("dbs");
        File dir = ReflectionHelpers.getField(helper, "mFilesDir");
        String[] files = ReflectionHelpers.getField(helper, "mFiles");
        // Passes only if the first file, joined to the helper's directory, equals the database
        // path.
        File db = new File(dir, files[0]);
        assertEquals(RuntimeEnvironment.getApplication().getDatabasePath("carservice-db"), db);
        assertEquals(agent.getFilesDir(), dir);
        assertTrue(db.isFile());
    }
}
