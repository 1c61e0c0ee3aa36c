/*
 * Robolectric tests for the car info screen, driven by a shared seed that stores one car with two
 * maintenance records, three supplies and a small picture file, then opens the screen for car 1.
 * The helpers read the list back as one string per row and turn the next started intent into a URI
 * string, so expected intents compare as plain strings. The first test covers copying, row clicks,
 * the menu, the add button and the record context menu. The second covers the PDF export's
 * permission flow, the file's text and its open and send dialog. MaintenanceSuppliesTest reuses
 * seed, rows and next through a static import.
 */
package org.cytaren.carservice;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.Bitmap;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import org.cytaren.carservice.db.*;
import org.cytaren.carservice.util.BitmapUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CarInfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call opens a new session on the same named database the app uses.
     * IdentityScopeType.None keeps no cached entities, so counts and loads after the activity has
     * changed the data read the stored rows.
     */
    static DaoSession db() {
        return new DaoMaster(new CarServiceOpenHelper(RuntimeEnvironment.getApplication(), "carservice-db", null)
                .getWritableDatabase()).newSession(IdentityScopeType.None);
    }

    /** Car 1 with records 1 (1,000 km: two supplies, one with a picture) and 2 (5,000 km: one). */
    static DaoSession seed() throws Exception {
        DaoSession s = db();
        s.getCarDao().insert(new Car(1L, "Audi", "A4", 2015, "AB123", null, "VIN123", null, 0, null, 0, null));
        // The deprecated Date constructor counts years from 1900 and months from zero; this
        // record's date is the one that later appears in the PDF file name.
        s.getOverhaulDao().insert(new Overhaul(1L, 1, 1000, new Date(124, 2, 5)));
        s.getOverhaulDao().insert(new Overhaul(2L, 1, 5000, new Date(124, 6, 1)));
        // Supply 1 has a quantity and the picture p.png, supply 2 (record 2) has only the custom
        // name "Mine", and supply 3 belongs to record 1 with a quantity.
        s.getSuppliesDao().insert(new Supplies(1L, 1, "ENGINE_OIL", "5W30", null, "4 l", "p.png"));
        s.getSuppliesDao().insert(new Supplies(2L, 2, "OIL_FILTER", "Bosch", "Mine", null, null));
        s.getSuppliesDao().insert(new Supplies(3L, 1, "AIR_FILTER", "Mann", null, "1", null));
        // A real 3x2 PNG is written under the picture's name so that the supplies viewer has an
        // image to decode. MaintenanceSuppliesTest checks its width of 3.
        try (FileOutputStream out = new FileOutputStream(new BitmapUtils(RuntimeEnvironment.getApplication())
                .getInternalImageFile("p.png"))) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return s;
    }

    private CarInfoActivity seedAndLaunch() throws Exception {
        seed();
        // setup() runs the activity through create, start and resume, so the list is filled before
        // the test reads it.
        return Robolectric.buildActivity(CarInfoActivity.class, CarInfoActivity.createIntent(app, 1)).setup().get();
    }

    private static View row(CarInfoActivity a, int i) {
        // The index runs over laid-out children: 0 is the car header, and each record row is
        // followed by its supplies rows.
        return ((RecyclerView) a.findViewById(R.id.car_overhaul_supplies_list)).getChildAt(i);
    }

    /** Each row's car mark, mileage or supplies name. */
    static List<String> rows(CarInfoActivity a) {
        RecyclerView list = a.findViewById(R.id.car_overhaul_supplies_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row holds exactly one of these ids, so each row adds one string: the mark for
            // the header, the mileage for a record and the name for a supply.
            for (int id : new int[]{R.id.car_info_mark, R.id.overhaul_mileage, R.id.supplies_code}) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null) out.add(t.getText().toString());
            }
        }
        return out;
    }

    static String next(Activity a) {
        // toUri(0) flattens the component and the extras into one string, so equal strings mean
        // the same target and arguments.
        return shadowOf(a).getNextStartedActivity().toUri(0);
    }

    @Test
    public void showsCarRecordsAndSuppliesAndActsOnThem() throws Exception {
        CarInfoActivity a = seedAndLaunch();
        // Records run from the highest mileage down, each followed by its supplies; a custom name
        // ("Mine") replaces the code's label, and mileage is shown with a thousands separator.
        assertEquals("[Audi, 5,000, Mine, 1,000, Engine oil, Air filter]", rows(a).toString());

        row(a, 0).findViewById(R.id.car_info_vim).performClick();
        assertEquals("VIN123", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // Row 4 is supply 1, which has a quantity and a picture, so clicking it opens the viewer
        // for id 1.
        row(a, 4).performClick();
        assertEquals(ViewSuppliesActivity.createIntent(a, 1).toUri(0), next(a));
        assertFalse(row(a, 2).hasOnClickListeners()); // nothing more to view: no quantity, no picture

        shadowOf(a).clickMenuItem(R.id.action_edit_car);
        assertEquals(EditCarActivity.createIntent(a, 1L).toUri(0), next(a));
        a.findViewById(R.id.fab).performClick();
        assertEquals(EditMaintenanceActivity.createIntent(a, 1).toUri(0), next(a));

        // Row 1 is the 5,000 km record, id 2. Deleting it also removes its one supply, so the
        // count drops from 3 to 2.
        row(a, 1).performLongClick();
        a.onContextItemSelected(new RoboMenuItem(R.id.action_maintenance_edit));
        assertEquals(EditMaintenanceActivity.createIntent(a, 1, 2).toUri(0), next(a));
        a.onContextItemSelected(new RoboMenuItem(R.id.action_maintenance_delete));
        // Draining the main looper lets the posted list refresh run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Audi, 1,000, Engine oil, Air filter]", rows(a).toString());
        assertEquals(2, db().getSuppliesDao().count());

        // No car has id 0, so create alone is enough for the screen to toast the load error and
        // finish.
        a = Robolectric.buildActivity(CarInfoActivity.class, CarInfoActivity.createIntent(app, 0)).create().get();
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.error_load_data_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfAsksPermissionWritesFileAndOffersOpenAndSend() throws Exception {
        // AsyncTask work runs at once on the calling thread, so the PDF exists by the time the
        // following lines read it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CarInfoActivity a = seedAndLaunch();
        View pdf = row(a, 3).findViewById(R.id.overhaul_pdf); // the 1,000 km record
        // Without the permission, the first click asks for it.
        pdf.performClick();
        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // When a rationale should be shown, a click shows a snackbar and no request; assertSame
        // proves the last request is still the old one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pdf.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(request, shadowOf(a).getLastRequestedPermission());
        TextView action = a.findViewById(R.id.container).findViewById(R.id.snackbar_action);
        action.performClick();
        request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Granting the permission and delivering the result starts the export that was asked for.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The file name is built from the mark, the model and the record's date.
        File file = new File(Environment.getExternalStorageDirectory(), "CarService_Audi_A4_2024-Mar-05.pdf");
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(file.getPath()), 1);
        // Each supply of the 1,000 km record is printed as name, info and quantity; Bosch belongs
        // to the 5,000 km record and must not appear.
        assertTrue(text, text.contains("Engine oil 5W30 4 l") && text.contains("Air filter Mann 1"));
        assertFalse(text.contains("Bosch"));

        // Clearing the queue means the next started activity read below comes from the dialog
        // buttons.
        shadowOf(a).clearNextStartedActivities(); // the permission requests
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button opens the file and the positive button sends it; both use the same
        // content URI from the app's provider.
        click(dialog, BUTTON_NEGATIVE);
        Intent open = shadowOf(a).getNextStartedActivity();
        Uri uri = open.getData();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://org.cytaren.carservice.provider", uri.getScheme() + "://" + uri.getAuthority());
        click(dialog, BUTTON_POSITIVE);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // From here on, started intents must resolve to a known activity. None matches, so each
        // action fails and the dialog's message reports it.
        shadowOf(app).checkActivities(true);
        click(dialog, BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.open_pdf_fail), message());
        click(dialog, BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.send_pdf_fail), message());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Reads the message of whatever dialog was shown last, here the failure notice.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
