/*
 * Robolectric tests for the car editor: they type into its fields, save through the menu or the
 * keyboard's send action, and check field errors, stored cars, toasts, analytics log lines, the
 * duplicate-plate dialog and the first-start backup path. start() runs the whole lifecycle and
 * drains the main looper, and save() clicks the save item and drains it again, so each assertion
 * sees the finished work. Cars are read through the activity's own CarDao. The expected texts are
 * the English resource strings.
 */
package org.cytaren.carservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.cytaren.carservice.db.Car;
import org.cytaren.carservice.db.CarDao;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.Calendar;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditCarActivityTest {

    /**
     * Error texts as they appear under the fields; YEAR states the accepted range, 1900 up to next
     * year.
     */
    private static final String REQUIRED = "Required", YEAR = "Enter a year from 1900 to next year",
            NUMBER = "Enter a whole number";

    private EditCarActivity start(Intent intent) {
        EditCarActivity a = Robolectric.buildActivity(EditCarActivity.class, intent).setup().visible().get();
        // Draining the looper makes sure work posted during startup has run before a test types.
        idle();
        return a;
    }

    private static Intent intent() {
        return EditCarActivity.createIntent(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String error(Activity a, int layoutId) {
        CharSequence error = ((TextInputLayout) a.findViewById(layoutId)).getError();
        // A missing error and an empty one both become "", so an assertEquals on "" means the
        // field has no error.
        return TextUtils.isEmpty(error) ? "" : error.toString();
    }

    private static void fill(Activity a, String plate) {
        type(a, R.id.edit_car_mark, "Skoda");
        type(a, R.id.edit_car_model, "Octavia");
        type(a, R.id.edit_car_year, "2015");
        type(a, R.id.edit_car_number, plate);
    }

    private static void save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_save_car);
        idle();
    }

    private static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Gives null when nothing was started, so tests can assert that no screen opened.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void invalidFormShowsHintsAndSavesNothing() {
        EditCarActivity a = start(intent());
        // Only spaces count as empty, so the mark gets Required just like the untouched model and
        // plate.
        type(a, R.id.edit_car_mark, "  ");
        type(a, R.id.edit_car_service_period_haul, "1.5");
        // 1.5 is not whole and 99999999999 is too big for an int, so both period fields show the
        // number hint.
        type(a, R.id.edit_car_service_period_months, "99999999999");
        save(a);
        int[] layouts = {R.id.edit_car_mark_layout, R.id.edit_car_model_layout, R.id.edit_car_number_layout,
                R.id.edit_car_year_layout, R.id.edit_car_service_period_haul_layout, R.id.edit_car_service_period_months_layout};
        String[] hints = {REQUIRED, REQUIRED, REQUIRED, YEAR, NUMBER, NUMBER};
        for (int i = 0; i < hints.length; i++) {
            assertEquals(hints[i], error(a, layouts[i]));
        }
        // Saving moves focus to the first field in error, here the mark.
        assertTrue(a.findViewById(R.id.edit_car_mark).hasFocus());

        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Pairs of input and expected error, checked as typed without saving: 1899 and the year
        // after next fail, while 1900 and next year pass.
        String[] years = {"1899", YEAR, "1900", "", "" + nextYear, "", "" + (nextYear + 1), YEAR};
        for (int i = 0; i < years.length; i += 2) {
            type(a, R.id.edit_car_year, years[i]);
            assertEquals(years[i], years[i + 1], error(a, R.id.edit_car_year_layout));
        }
        type(a, R.id.edit_car_service_period_haul, "-1");
        assertEquals(NUMBER, error(a, R.id.edit_car_service_period_haul_layout));
        // Every other field is now valid, but the haul period is still -1, so saving must store
        // nothing and keep the screen open.
        fill(a, "AB123");
        save(a);
        assertEquals(0, a.getCarDao().count());
        assertFalse(a.isFinishing());
    }

    @Test
    public void validFormInsertsCarReportsEventAndFinishes() {
        EditCarActivity a = start(intent());
        fill(a, "AB 123");
        type(a, R.id.edit_car_service_period_haul, "10000");
        save(a);
        Car car = a.getCarDao().loadAll().get(0);
        // The plate is stored as typed, with its space, and the empty months field is saved as 0.
        assertEquals("Octavia 2015 AB 123 10000 0", car.getModel() + " " + car.getYear() + " "
                + car.getNumberPlate() + " " + car.getServicePeriodMiles() + " " + car.getServicePeriodMonths());
        assertEquals("Data saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertNull(next(a));
        String events = ShadowLog.getLogsForTag("Analytics").toString();
        // Adding a car and setting a mileage period each write an analytics line under this log
        // tag.
        assertTrue(events, events.contains("Car #1 added") && events.contains("Maintenance(miles) set"));
    }

    @Test
    public void duplicatePlateAsksToContinueOrViewExisting() {
        EditCarActivity a = start(intent());
        // The stored plate "ab 123" and the typed "A B123 " differ only in case and spaces, and
        // the editor treats them as the same plate.
        long id = a.getCarDao().insert(new Car(null, "Audi", "A4", 2010, "ab 123", null, null, null, 0, 0, 0, null));
        fill(a, "A B123 ");
        save(a);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A car with this number plate already exists.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // "Continue editing" closes the dialog, saves nothing and leaves the editor open.
        assertEquals("Continue editing", click(dialog, BUTTON_POSITIVE));
        assertFalse(dialog.isShowing() || a.isFinishing());
        assertEquals(1, a.getCarDao().count());

        save(a);
        // "View existing car" opens the info screen for the stored car's id, finishes the editor
        // and still adds no car.
        assertEquals("View existing car", click((AlertDialog) ShadowDialog.getLatestDialog(), BUTTON_NEGATIVE));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(CarInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getLongExtra("carId", -1));
        assertTrue(a.isFinishing());
        assertEquals(1, a.getCarDao().count());
    }

    /** Clicks the dialog's button and returns its label. */
    private static String click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
        // The label is read after the click; the button can still be queried once the dialog is
        // dismissed.
        return dialog.getButton(button).getText().toString();
    }

    @Test
    public void editUpdatesTheCarWithoutCallingItADuplicate() {
        // A plain editor is started only to get a CarDao on the app's database.
        CarDao dao = start(intent()).getCarDao();
        // Arguments give a period of 15 in haul unit index 1 and 12 months; the update must keep
        // all three.
        long id = dao.insert(new Car(null, "Audi", "A4", 2010, "AB 123", null, null, null, 15, 1, 12, null));
        EditCarActivity a = start(EditCarActivity.createIntent(RuntimeEnvironment.getApplication(), id));
        type(a, R.id.edit_car_model, "A6");
        // the IME send action on the last field saves too
        ((EditText) a.findViewById(R.id.edit_car_service_period_months)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        // No dialog appears, so the car's own plate is not counted as a duplicate of itself.
        assertNull(ShadowDialog.getLatestDialog());
        Car car = dao.load(id);
        assertEquals("A6 AB 123 15 1 12", car.getModel() + " " + car.getNumberPlate() + " "
                + car.getServicePeriodMiles() + " " + car.getServicePeriodHaulUnitIndex() + " " + car.getServicePeriodMonths());
        assertEquals("Data saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("Edit car"));
    }

    @Test
    public void firstStartOffersBackupAndMovesToTheList() {
        // The backup item is hidden in a normal start and shown only when the editor is opened in
        // first-start mode.
        assertFalse(backupItemVisible(start(intent())));
        EditCarActivity a = start(EditCarActivity.createIntent(RuntimeEnvironment.getApplication(), true));
        assertTrue(backupItemVisible(a));
        shadowOf(a).clickMenuItem(R.id.action_backup);
        assertEquals(BackupActivity.class.getName(), next(a));
        // Reads the backup request so a result can be delivered for it.
        Intent backup = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled backup leaves the editor open and starts nothing.
        shadowOf(a).receiveResult(backup, Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing());
        assertNull(next(a));
        // A successful backup moves on to the car list and finishes the editor.
        shadowOf(a).receiveResult(backup, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());

        a = start(EditCarActivity.createIntent(RuntimeEnvironment.getApplication(), true));
        fill(a, "AB123");
        save(a);
        assertEquals(1, a.getCarDao().count());
        // Saving in first-start mode also continues to the car list.
        assertEquals(MainActivity.class.getName(), next(a));
    }

    private static boolean backupItemVisible(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_backup).isVisible();
    }
}
