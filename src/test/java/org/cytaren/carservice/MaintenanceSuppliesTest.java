/*
 * Robolectric tests for the maintenance record editor and the supplies viewer and editor, run on
 * the data from CarInfoActivityTest.seed and using its rows and next helpers. The seed takes
 * record ids 1 and 2 and supply ids 1 to 3, so rows added here are expected to get ids 3 and 4 in
 * turn. ActivityController handles are kept where a test needs to pause and resume a screen, which
 * makes it reload from the database.
 */
package org.cytaren.carservice;

import static org.cytaren.carservice.CarInfoActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import com.google.android.material.textfield.TextInputLayout;

import org.cytaren.carservice.db.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MaintenanceSuppliesTest {

    /**
     * Formats only the day, so stored dates are compared without their time.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> ActivityController<T> go(Class<T> type, Intent intent) {
        // Returns the controller, not the activity, so tests can pause and resume a screen to make
        // it reload.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void addsMaintenanceOnlyWithValidMileage() throws Exception {
        DaoSession s = seed();
        EditMaintenanceActivity a = go(EditMaintenanceActivity.class, EditMaintenanceActivity.createIntent(app, 1)).get();
        TextInputLayout haul = a.findViewById(R.id.edit_maintenance_haul_layout);
        // An empty mileage gets the required hint and 12.5 gets the whole-number hint.
        for (String bad : new String[]{"", "12.5"}) {
            type(a, R.id.edit_maintenance_haul, bad);
            shadowOf(a).clickMenuItem(R.id.action_save_maintenance);
            assertEquals(app.getString(bad.isEmpty() ? R.string.validation_hint_required : R.string.validation_hint_number),
                    haul.getError().toString());
        }
        // Neither failed save added a record.
        assertEquals(2, s.getOverhaulDao().count());
        assertFalse(a.isFinishing());

        type(a, R.id.edit_maintenance_haul, "15000");
        a.findViewById(R.id.edit_maintenance_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month index counts from zero, so 4 is the fifth month, as the displayed
        // text below shows.
        picker.updateDate(2023, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("May 6, 2023", text(a, R.id.edit_maintenance_date));
        shadowOf(a).clickMenuItem(R.id.action_save_maintenance);
        assertTrue(a.isFinishing());
        // The new record takes id 3, the next after the two seeded ones.
        Overhaul saved = s.getOverhaulDao().load(3L);
        assertEquals("1 15000 2023-05-06", saved.getCarId() + " " + saved.getHaul() + " " + DAY.format(saved.getDate()));

        // "add supplies" saves a new record (dated today) first, and only once
        a = go(EditMaintenanceActivity.class, EditMaintenanceActivity.createIntent(app, 1)).get();
        type(a, R.id.edit_maintenance_haul, "7000");
        // Adding supplies before saving stores the record (id 4) and opens the supplies editor in
        // add mode (false) for it.
        shadowOf(a).clickMenuItem(R.id.action_add_supplies);
        assertEquals(EditSuppliesActivity.createIntent(a, false, 4).toUri(0), next(a));
        shadowOf(a).clickMenuItem(R.id.action_add_supplies);
        // A second click reuses the stored record, so there are still 4.
        assertEquals(4, s.getOverhaulDao().count());
        saved = s.getOverhaulDao().load(4L);
        // A record saved without a picked date gets today's date.
        assertEquals("7000 " + DAY.format(new Date()), saved.getHaul() + " " + DAY.format(saved.getDate()));
    }

    @Test
    public void editsMaintenanceWithItsSuppliesAndReordersCarInfo() throws Exception {
        DaoSession s = seed();
        // The info screen is kept open so it can be resumed after the edit and its order checked.
        ActivityController<CarInfoActivity> info = go(CarInfoActivity.class, CarInfoActivity.createIntent(app, 1));
        ActivityController<EditMaintenanceActivity> edit =
                go(EditMaintenanceActivity.class, EditMaintenanceActivity.createIntent(app, 1, 1));
        EditMaintenanceActivity a = edit.get();
        assertEquals("1000", text(a, R.id.edit_maintenance_haul));
        ViewGroup list = a.findViewById(R.id.edit_maintenance_supplies_list);
        // The editor lists record 1's supplies: Engine oil first, then Air filter.
        assertEquals("Air filter", ((TextView) list.getChildAt(1).findViewById(R.id.supplies_code)).getText());
        list.getChildAt(0).performClick();
        // A supply row opens the editor in edit mode (true) for that supply's id.
        assertEquals(EditSuppliesActivity.createIntent(a, true, 1).toUri(0), next(a));

        s.getSuppliesDao().insert(new Supplies(null, 1, "COOLANT", "G12", "Pink", null, null));
        // Pause and resume reload the list, which then shows the supply inserted behind the
        // screen.
        edit.pause().resume();
        assertEquals(3, list.getChildCount());

        type(a, R.id.edit_maintenance_haul, "9000");
        shadowOf(a).clickMenuItem(R.id.action_save_maintenance);
        assertTrue(a.isFinishing());
        assertEquals(9000, s.getOverhaulDao().load(1L).getHaul());
        info.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // At 9,000 km, record 1 now sorts above the 5,000 km record, and the new supply shows its
        // custom name, Pink.
        assertEquals("[Audi, 9,000, Engine oil, Air filter, Pink, 5,000, Mine]", rows(info.get()).toString());
    }

    @Test
    public void viewsEditsAndAddsSupplies() throws Exception {
        DaoSession s = seed();
        ActivityController<ViewSuppliesActivity> view = go(ViewSuppliesActivity.class, ViewSuppliesActivity.createIntent(app, 1));
        ViewSuppliesActivity v = view.get();
        assertEquals("Engine oil|5W30|4 l", text(v, R.id.view_supplies_code) + "|" + text(v, R.id.view_supplies_info)
                + "|" + text(v, R.id.view_supplies_quantity));
        // A width of 3 proves the viewer decoded the picture file that seed wrote.
        assertEquals(3, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.view_supplies_picture)).getDrawable())
                .getBitmap().getWidth());
        shadowOf(v).clickMenuItem(R.id.action_edit_supplies);
        Intent edit = shadowOf(v).getNextStartedActivity();
        assertEquals(EditSuppliesActivity.createIntent(v, true, 1).toUri(0), edit.toUri(0));

        EditSuppliesActivity e = go(EditSuppliesActivity.class, edit).get();
        Spinner code = e.findViewById(R.id.edit_supplies_code);
        // The editor opens with the stored code's label, info and quantity.
        assertEquals("Engine oil|5W30|4 l", code.getSelectedItem() + "|" + text(e, R.id.edit_supplies_info)
                + "|" + text(e, R.id.edit_supplies_quantity));
        // Index 1 is stored as OIL_FILTER, as the check below shows. The picture name is kept, and
        // the count stays at 3 because the save updates the supply.
        code.setSelection(1);
        type(e, R.id.edit_supplies_custom_name, "Castrol");
        type(e, R.id.edit_supplies_info, "5W30");
        shadowOf(e).clickMenuItem(R.id.action_save_supplies);
        assertTrue(e.isFinishing());
        Supplies saved = s.getSuppliesDao().load(1L);
        assertEquals("OIL_FILTER Castrol p.png", saved.getCode() + " " + saved.getCustomName() + " " + saved.getPicture());
        assertEquals(3, s.getSuppliesDao().count());
        view.pause().resume();
        // After reloading, the viewer shows the custom name in place of the code's label.
        assertEquals("Castrol|5W30", text(v, R.id.view_supplies_code) + "|" + text(v, R.id.view_supplies_info));

        s.getSuppliesDao().deleteByKey(1L);
        view.pause().resume();
        // When the viewed supply is gone, the reload toasts the load error and closes the viewer.
        assertTrue(v.isFinishing());
        assertEquals(app.getString(R.string.error_load_data_failed), ShadowToast.getTextOfLatestToast());

        // Add mode (false) for record 2; the new supply takes id 4.
        e = go(EditSuppliesActivity.class, EditSuppliesActivity.createIntent(app, false, 2)).get();
        // Index 6 is stored as BRAKE_PADS.
        e.<Spinner>findViewById(R.id.edit_supplies_code).setSelection(6);
        type(e, R.id.edit_supplies_info, " Brembo ");
        type(e, R.id.edit_supplies_quantity, "4");
        shadowOf(e).clickMenuItem(R.id.action_save_supplies);
        assertTrue(e.isFinishing());
        saved = s.getSuppliesDao().load(4L);
        // The info is stored trimmed: " Brembo " becomes "Brembo".
        assertEquals("2 BRAKE_PADS Brembo 4", saved.getOverhaulId() + " " + saved.getCode() + " "
                + saved.getInfo() + " " + saved.getQuantity());
    }
}
