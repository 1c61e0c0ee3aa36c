/*
 * Lists the stored cars in a RecyclerView, filters them by number plate as the user types in the
 * toolbar search, and opens the car detail, backup or car editor screens. Data is reloaded in
 * onResume and after each search change or deletion through loadData, which replaces the adapter
 * each time. An empty list with no filter sends the user to the editor in first-car mode and
 * finishes this activity. Deleting a car from the context menu removes its supplies, then its
 * overhauls, then the car row itself.
 */
package org.cytaren.carservice;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

import org.cytaren.carservice.adapter.CarsListAdapter;
import org.cytaren.carservice.db.Car;
import org.cytaren.carservice.db.Overhaul;
import org.cytaren.carservice.db.OverhaulDao;
import org.cytaren.carservice.db.Supplies;
import org.cytaren.carservice.db.SuppliesDao;

public class MainActivity extends AbstractCarServiceActivity implements CarsListAdapter.CarItemClickListener {


    /**
     * Analytics tracker taken from the application in onCreate; used for the add-car and
     * remove-car events.
     */
    private Tracker tracker;
    /**
     * Current plate filter; null or empty means show all cars. The search view listeners set it
     * and loadData reads it.
     */
    private String searchQuery;

    /**
     * CLEAR_TOP together with NEW_TASK brings an existing MainActivity to the front and closes any
     * activities above it in its task, instead of stacking a second list.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Rebuilt by every loadData call, so it always holds the list currently shown;
     * onContextItemSelected reads the car id to delete from it.
     */
    private CarsListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tracker = ((CarServiceApplication) getApplication()).getDefaultTracker();

        mRecyclerView = findViewById(R.id.cars_list);
        // Tells RecyclerView that changes to the adapter's content do not change its own size, so
        // it can skip full relayouts.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        //check on empty list
        if (getCarDao().loadAll().size() == 0) {
            // With no cars stored there is nothing to list, so the editor opens in first-car mode
            // and this activity finishes; the rest of onCreate still runs on the finishing
            // instance.
            Intent intent = EditCarActivity.createIntent(this, true);
            startActivity(intent);
            finish();
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(EditCarActivity.createIntent(MainActivity.this));
                // Logged right after the editor is launched, with fixed category and action
                // strings.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Add car")
                        .setAction("Pressed 'add' button")
                        .build());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up cars that were added, edited or deleted on other screens when
        // the user comes back.
        loadData();
    }

    private void loadData() {
        List<Car> carList;
        // A null or empty query loads every car; otherwise the plate is matched as a substring, so
        // "12" becomes the LIKE pattern %12% and matches AB123C. The term is passed as a bound
        // argument, not spliced into the SQL.
        if (TextUtils.isEmpty(searchQuery)) {
            carList = getCarDao().loadAll();
        } else {
            carList = getCarDao().queryRaw("WHERE NUMBER_PLATE LIKE ?", "%" + searchQuery + "%");
        }
        // A null list is handled like an empty one and sends the user to add a first car.
        if (carList == null) {
            addFirstCar();
        } else {
            // An empty result leads to the editor only when no filter is active; a search with no
            // matches shows an empty list instead, so typing never leaves this screen.
            if (!TextUtils.isEmpty(searchQuery) || carList.size() != 0) {
                mAdapter = new CarsListAdapter(carList, this);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                addFirstCar();
            }
        }
    }

    /**
     * Opens the editor in first-car mode and finishes the list, so it is removed from the back
     * stack.
     */
    private void addFirstCar() {
        startActivity(EditCarActivity.createIntent(MainActivity.this, true));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search_catalog);
        final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        // Links the search widget to this activity's searchable configuration through
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_by_plate));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to SearchView's default handling; the
                // filtering itself already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change of the text replaces the filter and rebuilds the list.
                searchQuery = s;
                loadData();
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view drops the filter, so the full list comes back.
                searchQuery = null;
                loadData();
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the action view clears both the visible text and the filter; passing
                // false to setQuery sets the text without submitting it. Returning true lets the
                // collapse go ahead.
                searchView.setQuery("", false);
                searchQuery = null;
                loadData();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_backup) {
            startActivity(BackupActivity.createIntent(this));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_car_delete) {
            // The id comes from the adapter's getLongSelectedCarId. The list is reloaded after the
            // delete so the row disappears, and an emptied list with no filter leads to the
            // first-car editor.
            long carId = mAdapter.getLongSelectedCarId();
            removeCarAndAllAround(carId);
            loadData();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Remove car")
                    .setAction("Success")
                    .build());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Rows are deleted children first. Supplies are found through a subquery on the car's OVERHAUL
     * rows, so they must go while those rows still exist; deleting the overhauls first would leave
     * the subquery empty and orphan the supplies. The deletes do not detach entities, so objects
     * already loaded stay in greenDAO's identity scope.
     */
    private void removeCarAndAllAround(long carId) {
        DeleteQuery<Supplies> deleteQueryRelated = getSuppliesDao().queryBuilder()
                .where(new WhereCondition.StringCondition(SuppliesDao.Properties.OverhaulId.columnName +
                                " IN (SELECT " + OverhaulDao.Properties.Id.columnName +
                                " FROM OVERHAUL WHERE " + OverhaulDao.Properties.CarId.columnName +
                                " = " + carId + ")")
                )
                .buildDelete();
        deleteQueryRelated.executeDeleteWithoutDetachingEntities();

        DeleteQuery<Overhaul> deleteQueryOverhaul = getOverhaulDao().queryBuilder()
                .where(OverhaulDao.Properties.CarId.eq(carId))
                .buildDelete();
        deleteQueryOverhaul.executeDeleteWithoutDetachingEntities();

        getCarDao().deleteByKey(carId);
    }



    @Override
    public void onCarItemClick(Car car) {
        // Passes only the car id; the detail screen loads the car itself.
        startActivity(CarInfoActivity.createIntent(this, car.getId()));
    }


}
