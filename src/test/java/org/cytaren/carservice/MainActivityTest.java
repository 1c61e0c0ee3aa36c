/*
 * Robolectric tests for the car list screen. A DaoSession field writes cars, records and supplies
 * straight into the same named database the app opens; the list is then launched and read back as
 * plates. The tests cover opening a car, the add button, the backup item, starting with no cars,
 * search filtering and deleting a car together with its records and supplies.
 */
package org.cytaren.carservice;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.cytaren.carservice.db.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * No identity scope, so loads after the activity deletes rows read the database and not cached
     * objects.
     */
    private final DaoSession db = new DaoMaster(new CarServiceOpenHelper(RuntimeEnvironment.getApplication(),
            "carservice-db", null).getWritableDatabase()).newSession(IdentityScopeType.None);

    private long car(String plate) {
        // Returns the row id greenDAO gives the new car, which the tests compare against intent
        // extras.
        return db.getCarDao().insert(new Car(null, "Mark", "Model", 2010, plate, null, null, null, 0, 0, 0, null));
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    private static List<String> plates(MainActivity a) {
        // Draining first makes posted list updates, such as filter results and deletions, visible
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.cars_list);
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            plates.add(((TextView) list.getChildAt(i).findViewById(R.id.car_item_number)).getText().toString());
        }
        return plates;
    }

    private static Intent next(MainActivity a, Class<?> type) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Fails the test unless the next started screen is the given class; the intent is returned
        // so its extras can be checked.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listsCarsAndOpensCarFabAndBackup() {
        car("AB123");
        long id = car("CD456");
        MainActivity a = start();
        // Cars appear in the order they were inserted here.
        assertEquals(Arrays.asList("AB123", "CD456"), plates(a));

        ((RecyclerView) a.findViewById(R.id.cars_list)).getChildAt(1).performClick();
        // Clicking the second row opens the info screen with that car's id in "carId".
        assertEquals(id, next(a, CarInfoActivity.class).getLongExtra("carId", -1));
        a.findViewById(R.id.fab).performClick();
        // The add button opens the editor without first-start mode and logs the press as the first
        // analytics line.
        assertFalse(next(a, EditCarActivity.class).getBooleanExtra("firstStart", false));
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("Pressed 'add' button"));
        shadowOf(a).clickMenuItem(R.id.action_backup);
        next(a, BackupActivity.class);
    }

    @Test
    public void noCarOpensFirstStartEditorAndFinishes() {
        // With an empty database, create alone makes the list finish and open the editor in
        // first-start mode.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertTrue(next(a, EditCarActivity.class).getBooleanExtra("firstStart", false));
    }

    @Test
    public void searchFiltersByPlateUntilClosedOrCollapsed() {
        car("AB123");
        car("XAB12");
        car("CD456");
        MainActivity a = start();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search_catalog);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        search.setQuery("AB1", false);
        // The query matches anywhere in the plate, so "AB1" finds both AB123 and XAB12.
        assertEquals(Arrays.asList("AB123", "XAB12"), plates(a));
        search.setQuery("ZZ", false);
        assertEquals(Arrays.asList(), plates(a));
        // A search with no match empties the list but, unlike an empty database, does not close
        // the screen.
        assertFalse(a.isFinishing());
        // Both the close button and collapsing the search view bring back all three cars.
        search.findViewById(R.id.search_close_btn).performClick();
        assertEquals(3, plates(a).size());
        search.setQuery("CD", false);
        assertEquals(Arrays.asList("CD456"), plates(a));
        item.collapseActionView();
        assertEquals(3, plates(a).size());
    }

    @Test
    public void deleteRemovesCarWithItsRecordsAndSupplies() {
        long gone = car("AB123");
        long kept = car("CD456");
        for (long carId : new long[]{gone, kept}) {
            // Each car gets one record holding one supply, so the delete must take exactly one of
            // each.
            long overhaul = db.getOverhaulDao().insert(new Overhaul(null, carId, 1000, new Date()));
            db.getSuppliesDao().insert(new Supplies(null, overhaul, "ENGINE_OIL", null, null, "4", null));
        }
        MainActivity a = start();
        // Reading the plates first lays out the rows that the long click needs.
        plates(a);
        ((RecyclerView) a.findViewById(R.id.cars_list)).getChildAt(0).performLongClick();
        // true means the context item was handled.
        assertTrue(a.onContextItemSelected(new RoboMenuItem(R.id.action_car_delete)));

        assertEquals(Arrays.asList("CD456"), plates(a));
        assertNull(db.getCarDao().load(gone));
        List<Overhaul> overhauls = db.getOverhaulDao().loadAll();
        assertEquals(1, overhauls.size());
        assertEquals(kept, overhauls.get(0).getCarId());
        List<Supplies> supplies = db.getSuppliesDao().loadAll();
        assertEquals(1, supplies.size());
        // The remaining supply points at the remaining record, which belongs to the kept car.
        assertEquals(overhauls.get(0).getId(), Long.valueOf(supplies.get(0).getOverhaulId()));

        // deleting the last car leaves none stored: the editor opens in first-start mode
        ((RecyclerView) a.findViewById(R.id.cars_list)).getChildAt(0).performLongClick();
        a.onContextItemSelected(new RoboMenuItem(R.id.action_car_delete));
        assertEquals(0, db.getCarDao().count());
        assertTrue(a.isFinishing());
        assertTrue(next(a, EditCarActivity.class).getBooleanExtra("firstStart", false));
    }
}
