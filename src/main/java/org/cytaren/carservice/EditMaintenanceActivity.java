/*
 * Lets the user enter a car's maintenance date and mileage, stores it through the overhaul DAO,
 * and lists that record's supplies as rows that open the supplies editor. onCreate reads the car
 * id and an optional record id from the intent; a record id above 0 loads the existing record and
 * puts the screen in edit mode. One Calendar holds the date for both the date picker and the save
 * path. The mileage is checked on every keystroke and again on save. After the first save the
 * overhaul field holds the stored record, so later saves update that same row and the add-supplies
 * action can pass its id.
 */
package org.cytaren.carservice;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.cytaren.carservice.adapter.CarViewHelper;
import org.cytaren.carservice.db.Overhaul;
import org.cytaren.carservice.db.Supplies;
import org.cytaren.carservice.db.SuppliesDao;
import org.cytaren.carservice.validator.NonEmptyValidator;
import org.cytaren.carservice.validator.NumberIntValidator;
import org.cytaren.carservice.validator.Validator;

/**
 * Adds a maintenance record to a car, or edits one, together with the list of its supplies.
 */
public class EditMaintenanceActivity extends AbstractCarServiceActivity {

    /**
     * Intent extra keys, written by createIntent and read back in onCreate.
     */
    private static final String EXTRA_CAR_ID = "carId";
    private static final String EXTRA_OVERHAUL_ID = "overhaulId";

    // The mileage is required and must be a whole number: the first failing validator gives the hint.
    private final Validator[] haulValidators = {new NonEmptyValidator(), new NumberIntValidator()};
    /**
     * Shows the month abbreviation, day and year in the device's default locale; it is only used
     * to display the date, never to parse it back.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
    /**
     * Starts at the moment the screen is made, and onCreate replaces it with the record's date
     * when editing. The picker sets only year, month and day, so the time of day carried here is
     * what gets saved.
     */
    private final Calendar date = Calendar.getInstance();

    /**
     * Stays -1 when the intent has no car id extra.
     */
    private long carId;
    /**
     * Null while adding until the first successful save; saveOverhaul inserts when it is null and
     * updates otherwise.
     */
    private Overhaul overhaul;

    private EditText dateEdit;
    private EditText haulEdit;

    public static Intent createIntent(Context context, long carId) {
        Intent intent = new Intent(context, EditMaintenanceActivity.class);
        intent.putExtra(EXTRA_CAR_ID, carId);
        return intent;
    }

    public static Intent createIntent(Context context, long carId, long overhaulId) {
        Intent intent = createIntent(context, carId);
        intent.putExtra(EXTRA_OVERHAUL_ID, overhaulId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_maintenance);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both ids default to -1, and the test below is > 0, so a missing extra or an id of 0 both
        // mean add mode.
        carId = getIntent().getLongExtra(EXTRA_CAR_ID, -1);
        long overhaulId = getIntent().getLongExtra(EXTRA_OVERHAUL_ID, -1);
        if (overhaulId > 0) {
            overhaul = getOverhaulDao().load(overhaulId);
        }

        setTitle(overhaul != null ? R.string.title_edit_maintenance : R.string.title_add_maintenance);

        dateEdit = findViewById(R.id.edit_maintenance_date);
        haulEdit = findViewById(R.id.edit_maintenance_haul);

        // A new record starts with today's date and an empty mileage.
        if (overhaul != null) {
            date.setTime(overhaul.getDate());
            // Concatenating with an empty string turns the int mileage into text for the field.
            haulEdit.setText("" + overhaul.getHaul());
        }
        // Runs in both modes, so the field always shows the Calendar's current date.
        dateEdit.setText(dateFormat.format(date.getTime()));

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date already held, and a chosen date updates both the
                // Calendar and the field.
                new DatePickerDialog(EditMaintenanceActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Year, month and day are passed straight into Calendar. The month is
                        // zero-based in both APIs, so January arrives as 0 and needs no
                        // adjustment.
                        date.set(year, month, dayOfMonth);
                        dateEdit.setText(dateFormat.format(date.getTime()));
                    }
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        haulEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so surrounding spaces do not fail the number check; the error hint shows
                // and clears as the user types.
                validateHaul(s.toString().trim());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Supplies are added and edited in their own screen, so the rows are rebuilt on return.
        loadSupplies();
    }

    /**
     * Rebuilds the supplies rows for the current record from the database.
     */
    private void loadSupplies() {
        LinearLayout suppliesList = findViewById(R.id.edit_maintenance_supplies_list);
        // Cleared first because this runs on every resume, and the rows would otherwise be
        // appended again each time.
        suppliesList.removeAllViews();
        // An unsaved record has no id, so it cannot have supplies yet.
        if (overhaul == null) {
            return;
        }

        for (final Supplies supplies : getSuppliesDao().queryBuilder()
                .where(SuppliesDao.Properties.OverhaulId.eq(overhaul.getId())).list()) {
            // Inflated against the list so the row gets its layout parameters, but not attached,
            // since addView below attaches it.
            View row = LayoutInflater.from(this).inflate(R.layout.list_item_supplies, suppliesList, false);
            ((TextView) row.findViewById(R.id.supplies_code)).setText(CarViewHelper.getSuppliesResultingName(this, supplies));
            ((TextView) row.findViewById(R.id.supplies_info)).setText(supplies.getInfo());
            ((ImageView) row.findViewById(R.id.supplies_more)).setImageResource(R.drawable.ic_more);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the supplies editor in edit mode for this row's supplies id.
                    startActivity(EditSuppliesActivity.createIntent(EditMaintenanceActivity.this, true, supplies.getId()));
                }
            });
            suppliesList.addView(row);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_maintenance, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_save_maintenance) {
            // On failure the hint stays visible and focus moves to the mileage, so the screen
            // stays open.
            if (saveOverhaul()) {
                Toast.makeText(this, R.string.msg_data_saved_success, Toast.LENGTH_LONG).show();
                finish();
            }
            return true;
        }

        if (id == R.id.action_add_supplies) {
            // A new record is saved first, so the supplies have a record id to belong to.
            if (saveOverhaul()) {
                // For a new record the save has just inserted it, and its id becomes the parent of
                // the new supplies.
                startActivity(EditSuppliesActivity.createIntent(this, false, overhaul.getId()));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the validators in array order and reports only the first failure, so empty text gets
     * the required hint rather than the number hint. For example, "12a" passes the empty check and
     * fails the integer one.
     */
    private boolean validateHaul(String text) {
        TextInputLayout layout = findViewById(R.id.edit_maintenance_haul_layout);
        for (Validator validator : haulValidators) {
            if (!validator.isValid(text)) {
                layout.setError(getString(validator.getValidationHintResId()));
                return false;
            }
        }
        layout.setError("");
        return true;
    }

    private boolean saveOverhaul() {
        String haul = haulEdit.getText().toString().trim();
        if (!validateHaul(haul)) {
            haulEdit.requestFocus();
            return false;
        }

        if (overhaul == null) {
            // The text has already passed validateHaul just above. The null id leaves the key to
            // the database.
            overhaul = new Overhaul(null, carId, Integer.parseInt(haul), date.getTime());
            getOverhaulDao().insert(overhaul);
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Add maintenance")
                    .setAction("Success")
                    .build());
        } else {
            // Edit mode changes only the mileage and the date; the car link stays as loaded.
            overhaul.setHaul(Integer.parseInt(haul));
            overhaul.setDate(date.getTime());
            getOverhaulDao().update(overhaul);
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Edit maintenance")
                    .setAction("Success")
                    .build());
        }
        return true;
    }
}
