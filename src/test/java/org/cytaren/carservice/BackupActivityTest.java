package org.cytaren.carservice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nbsp.materialfilepicker.FilePickerActivity;

import org.cytaren.carservice.db.Car;
import org.cytaren.carservice.db.Overhaul;
import org.cytaren.carservice.db.Supplies;
import org.cytaren.carservice.util.BitmapUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File ext = Environment.getExternalStorageDirectory();
    private final File zip = new File(ext, "CarService-backup-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".zip");
    private final File picture = new BitmapUtils(app).getInternalImageFile("p.jpg");

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void exportWritesZipOrShowsError() throws Exception {
        grant();
        BackupActivity a = seed(start());
        a.findViewById(R.id.backup_export_csv).performClick();
        idle();
        TreeSet<String> names = new TreeSet<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                names.add(e.nextElement().getName());
            }
        }
        assertEquals("[cars.csv, maintenance.csv, p.jpg, supplies.csv]", names.toString());
        assertTrue(message().contains(zip.getName()));
        ok();
        assertTrue(a.isFinishing());

        assertTrue(zip.delete() && zip.mkdir());
        start().findViewById(R.id.backup_export_csv).performClick();
        idle();
        assertEquals(app.getString(R.string.export_csv_error), message());
    }

    @Test
    public void restoreReplacesAllDataThroughPicker() throws Exception {
        grant();
        BackupActivity a = seed(start());
        String before = dump(a);
        a.findViewById(R.id.backup_export_csv).performClick();
        idle();
        a.getSuppliesDao().deleteAll();
        a.getCarDao().insert(new Car(9L, "X", "Y", 2001, "P2", null, "V", "C", 1, 0, 1, null));
        assertTrue(picture.delete());

        a.findViewById(R.id.backup_import_csv).performClick();
        assertEquals(app.getString(R.string.dlg_confirm_restore_from_backup_msg), message());
        ok();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(zip.getPath(), result.getStringExtra("result_file_path"));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, result);
        idle();

        assertEquals(app.getString(R.string.import_csv_success), message());
        assertEquals(before, dump(a));
        assertEquals("img", new String(Files.readAllBytes(picture.toPath())));
        ok();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void restoreAsksPermissionAndReportsErrors() throws Exception {
        BackupActivity a = seed(start());
        String before = dump(a);
        a.findViewById(R.id.backup_import_csv).performClick();
        ok();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        grant();
        String header = "\"_id\"\n";
        String car = "\"1\",\"M\",\"N\",\"2000\",\"P\",\"V\",\"C\",\"10\",\"0\",\"%s\"\n";
        restore(a, new File(ext, "none.zip").getPath(), R.string.import_csv_error_missing_zip);
        restore(a, zipOf("cars.csv", header + "\"1\",\"M\"\n"), R.string.import_csv_error_invalid_csv);
        restore(a, zipOf("cars.csv", header + String.format(car, "12")), R.string.import_csv_error_invalid_csv);
        restore(a, zipOf("cars.csv", header + String.format(car, "x"), "maintenance.csv", header,
                "supplies.csv", header), R.string.import_csv_error_general);
        // a repeated maintenance id fails on insert, after the old data is deleted
        String overhaul = "\"1\",\"1\",\"5\",\"0\"\n";
        restore(a, zipOf("cars.csv", header + String.format(car, "12"), "maintenance.csv", header + overhaul + overhaul,
                "supplies.csv", header), R.string.import_csv_error_general);
        assertEquals(before, dump(a));
    }

    private void restore(BackupActivity a, String path, int error) {
        a.findViewById(R.id.backup_import_csv).performClick();
        ok();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result_file_path", path));
        idle();
        assertEquals(app.getString(error), message());
    }

    private String zipOf(String... nameText) throws Exception {
        File f = new File(ext, "b.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < nameText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameText[i]));
                z.write(nameText[i + 1].getBytes());
            }
        }
        return f.getPath();
    }

    private BackupActivity start() {
        return Robolectric.buildActivity(BackupActivity.class, BackupActivity.createIntent(app)).setup().get();
    }

    private BackupActivity seed(BackupActivity a) throws Exception {
        a.getCarDao().insert(new Car(3L, "Mark", "Model", 2010, "AB1", null, "VIN", "Red", 15000, 1, 12, null));
        a.getOverhaulDao().insert(new Overhaul(4L, 3, 52000, new Date(1500000000000L)));
        a.getSuppliesDao().insert(new Supplies(5L, 4, "ENGINE_OIL", "5W30", "Oil", "4 l", "p.jpg"));
        Files.write(picture.toPath(), "img".getBytes());
        return a;
    }

    /** Every row of the three tables. */
    private static String dump(BackupActivity a) {
        StringBuilder out = new StringBuilder();
        for (String table : new String[]{"CAR", "OVERHAUL", "SUPPLIES"}) {
            try (Cursor c = a.getDb().rawQuery("SELECT * FROM " + table, null)) {
                while (c.moveToNext()) {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        out.append(c.getString(i)).append(',');
                    }
                    out.append('\n');
                }
            }
        }
        return out.toString();
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
