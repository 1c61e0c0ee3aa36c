/*
 * Lets the user add a new car or edit an existing one through a form of ten text fields plus a
 * spinner for the unit of the service distance. onCreate builds a FormField list whose positions
 * matter: the loading code and saveCar address fields by index 0 to 9, so the order of the add
 * calls fixes which input maps to which Car property. Each field is validated live as its text
 * changes, and validateAndSaveCar repeats validation on trimmed text, checks for another car with
 * the same number plate, then calls saveCar to insert or update through the car DAO and send
 * analytics events. The firstStart flag from the launch intent shows a backup menu item and sends
 * the user on to MainActivity after saving or after a successful backup.
 */
package org.cytaren.carservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.textfield.TextInputLayout;

import java.util.LinkedList;
import java.util.List;

import org.cytaren.carservice.db.Car;
import org.cytaren.carservice.util.DialogUtils;
import org.cytaren.carservice.validator.CarYearValidator;
import org.cytaren.carservice.validator.NonEmptyValidator;
import org.cytaren.carservice.validator.NumberIntValidator;
import org.cytaren.carservice.validator.Validator;

public class EditCarActivity extends AbstractCarServiceActivity {

    /**
     * Request code that lets onActivityResult tell the backup screen's result apart from other
     * results; it only has to be unique among this activity's requests.
     */
    private static final int REQUEST_CODE_BACKUP = 405;

    /**
     * Intent extra keys read back in onCreate; an absent car id defaults to -1, which the code
     * treats as adding a new car.
     */
    private static final String EXTRA_CAR_ID = "carId";
    private static final String EXTRA_FIRST_START = "firstStart";

    /**
     * Form fields in a fixed order; indexes 0 to 9 are used directly by onCreate and saveCar, so
     * inserting or reordering entries shifts every mapping.
     */
    private LinkedList<FormField> fields = new LinkedList<>();
    private boolean firstStart;

    private Spinner haulPeriodUnits;
    /**
     * Car loaded for editing, or null when adding or when the id had no row; its presence decides
     * insert versus update and excludes it from the duplicate check.
     */
    private Car car;


    /**
     * Opens the form to add a car; with no extras, firstStart is false and the car id reads as -1.
     */
    public static Intent createIntent(Context ctx) {
        return new Intent(ctx, EditCarActivity.class);
    }

    /**
     * Used for the first-launch flow; when true the backup item is shown and a saved car leads on
     * to MainActivity.
     */
    public static Intent createIntent(Context ctx, boolean isFirstStart) {

        Intent intent = new Intent(ctx, EditCarActivity.class);
        intent.putExtra(EXTRA_FIRST_START, isFirstStart);
        return intent;
    }

    /**
     * Opens the form for an existing car; only ids above zero are loaded, so an id of 0 or below
     * gives an add form.
     */
    public static Intent createIntent(Context ctx, long carId) {
        Intent intent = new Intent(ctx, EditCarActivity.class);
        intent.putExtra(EXTRA_CAR_ID, carId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_edit_car);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        firstStart = getIntent().getBooleanExtra(EXTRA_FIRST_START, false);
        long carId = getIntent().getLongExtra(EXTRA_CAR_ID, -1);

        // The title depends only on the id, so an id whose row is missing still shows the edit
        // title over an empty form.
        setTitle(carId > 0 ? R.string.title_edit_car : R.string.title_add_car);


        // Fields built without a validator, such as owner, VIN, color and notes, are optional and
        // skip both live and save-time checks.
        fields.add(new FormField(R.id.edit_car_mark, R.id.edit_car_mark_layout, new NonEmptyValidator()));
        fields.add(new FormField(R.id.edit_car_model, R.id.edit_car_model_layout, new NonEmptyValidator()));
        fields.add(new FormField(R.id.edit_car_year, R.id.edit_car_year_layout, new CarYearValidator()));
        fields.add(new FormField(R.id.edit_car_number, R.id.edit_car_number_layout, new NonEmptyValidator()));
        fields.add(new FormField(R.id.edit_car_owner, R.id.edit_car_owner_layout));
        fields.add(new FormField(R.id.edit_car_vim, R.id.edit_car_vim_layout));
        fields.add(new FormField(R.id.edit_car_color, R.id.edit_car_color_layout));
        fields.add(new FormField(R.id.edit_car_service_period_haul, R.id.edit_car_service_period_haul_layout, new NumberIntValidator()));
        fields.add(new FormField(R.id.edit_car_service_period_months, R.id.edit_car_service_period_months_layout,
                new NumberIntValidator()));
        fields.add(new FormField(R.id.edit_car_misc, R.id.edit_car_misc_layout));

        for (final FormField field : fields) {

            EditText editText = findViewById(field.editResId);
            // Each listener captures its own field, so errors land on the matching
            // TextInputLayout.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Clears the previous error on every change; afterTextChanged then sets a
                    // fresh one if the new text still fails.
                    TextInputLayout layout = EditCarActivity.this.findViewById(field.editLayoutResId);
                    layout.setError("");
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Validates the text as typed, untrimmed, whereas validateAndSaveCar trims
                    // before validating.
                    if (field.validator != null && !field.validator.isValid(s.toString())) {
                        TextInputLayout layout = EditCarActivity.this.findViewById(field.editLayoutResId);
                        layout.setError(getString(field.validator.getValidationHintResId()));
                    }
                }
            });
        }

        haulPeriodUnits = findViewById(R.id.edit_car_service_period_units);
        // The spinner position is stored on the car as the haul unit index, so the order of this
        // array is part of the saved data.
        String[] haulPeriodicityValues = getResources().getStringArray(R.array.haul_periodicity_values);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, haulPeriodicityValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        haulPeriodUnits.setAdapter(adapter);

        EditText editText = findViewById(R.id.edit_car_service_period_months);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean isHandled = false;
                // Only the send action from the last field submits the form; other editor actions
                // return false and are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    validateAndSaveCar();
                    isHandled = true;
                }
                return isHandled;
            }
        });

        // Filling fields here triggers the text watchers, so a stored value that fails its
        // validator shows an error as soon as the form opens.
        if (carId > 0) {
            car = getCarDao().load(carId);
            if (car != null) {
                fields.get(0).setValue(this, car.getMark());
                fields.get(1).setValue(this, car.getModel());
                // Numbers become text through string concatenation, so a stored 0 shows as "0"
                // rather than an empty field.
                fields.get(2).setValue(this, "" + car.getYear());
                fields.get(3).setValue(this, car.getNumberPlate());
                fields.get(4).setValue(this, car.getOwner());
                fields.get(5).setValue(this, car.getVim());
                fields.get(6).setValue(this, car.getColor());
                fields.get(7).setValue(this, "" + car.getServicePeriodMiles());
                fields.get(8).setValue(this, "" + car.getServicePeriodMonths());
                fields.get(9).setValue(this, car.getMisc());
                Integer haulPeriodIndex = car.getServicePeriodHaulUnitIndex();
                // A null or out-of-range index, e.g. 5 when the array has 3 entries, falls back to
                // the first unit rather than selecting a position the adapter does not have.
                if (haulPeriodIndex == null || haulPeriodIndex < 0 || haulPeriodIndex >= haulPeriodicityValues.length) {
                    haulPeriodUnits.setSelection(0);
                } else {
                    haulPeriodUnits.setSelection(haulPeriodIndex);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A successful backup replaces this form with the main screen; a cancelled backup leaves
        // the user on the form.
        if (requestCode == REQUEST_CODE_BACKUP) {
            if (resultCode == RESULT_OK) {
                startActivity(MainActivity.createIntent(this));
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_car, menu);
        MenuItem menuItem = menu.findItem(R.id.action_backup);
        // Outside the first start the item keeps whatever visibility the menu resource gives it.
        if (firstStart) {
            menuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Up navigation closes the form without saving.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_save_car) {

            validateAndSaveCar();

            return true;
        }

        if (id == R.id.action_backup) {

            startActivityForResult(BackupActivity.createIntent(this), REQUEST_CODE_BACKUP);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates every field and marks each failing one, but moves focus only to the first failure
     * so the user lands on the topmost error.
     */
    private void validateAndSaveCar() {

        boolean isValid = true;

        for (FormField field : fields) {
            EditText editText = findViewById(field.editResId);
            String text = editText.getText().toString().trim();

            // A field passes when it has no validator or its check on the trimmed text succeeds.
            if (field.validator == null || field.validator.isValid(text)) {
                continue;
            }

            TextInputLayout inputLayout = findViewById(field.editLayoutResId);
            inputLayout.setError(getString(field.validator.getValidationHintResId()));

            if (isValid) {
                isValid = false;
                editText.requestFocus();
            }
        }

        if (isValid) {

            // Plates are compared with spaces removed and in lower case on both sides, so "AB 123"
            // typed in the form matches "ab123" stored in the table.
            String numberPlate = fields.get(3).getStringValue(this).replace(" ", "").toLowerCase();
            final List<Car> existingCarsList = getCarDao()
                    .queryRaw("WHERE LOWER(REPLACE(NUMBER_PLATE,' ','')) = ?", numberPlate);
            // the car being edited does not count as a duplicate of itself
            boolean isSameCar = car != null && existingCarsList != null && existingCarsList.size() > 0
                    && car.getId() != null && car.getId().equals(existingCarsList.get(0).getId());
            // Only the first returned row is compared with the edited car. On a match with another
            // car a dialog offers to keep editing, which saves nothing, or to view the existing
            // car, which opens its info screen and closes this form.
            if (existingCarsList != null && existingCarsList.size() > 0 && !isSameCar) {
                DialogUtils.getDefaultBuilder(this).setMessage(R.string.car_duplicate)
                        .setPositiveButton(R.string.continue_edit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.view_existing_car, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(CarInfoActivity.createIntent(EditCarActivity.this, existingCarsList.get(0).getId()));
                        finish();
                    }
                }).create().show();
            } else {
                saveCar();
            }
        }
    }

    /**
     * Builds a Car from the form, keeping the loaded id when editing so the update targets the
     * same row; a null id lets the insert create a new one.
     */
    private void saveCar() {

        // getIntValue turns blank or unparsable text into 0, so a blank number field is stored as
        // 0.
        Car editedCar = new Car(car == null ? null : car.getId(), fields.get(0).getStringValue(this),
                fields.get(1).getStringValue(this), fields.get(2).getIntValue(this),
                fields.get(3).getStringValue(this), fields.get(4).getStringValue(this),
                fields.get(5).getStringValue(this), fields.get(6).getStringValue(this),
                fields.get(7).getIntValue(this),
                haulPeriodUnits.getSelectedItemPosition(),
                fields.get(8).getIntValue(this),
                fields.get(9).getStringValue(this));



        boolean res = false;
        if (car == null) {
            // Insert success is judged by a positive returned row id.
            res = getCarDao().insert(editedCar) > 0;

            if (res) {

                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Add car")
                        .setAction("Success")
                        .build());

                // The count is read after the insert, so it includes the new car.
                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Add car")
                        .setAction("Car #" + getCarDao().count() + " added")
                        .build());

                if (!TextUtils.isEmpty(editedCar.getVim())) {

                    getTracker().send(new HitBuilders.EventBuilder().setCategory("Add car").setAction("VIN set").build());
                }

                if (!TextUtils.isEmpty(editedCar.getColor())) {

                    getTracker().send(new HitBuilders.EventBuilder().setCategory("Add car").setAction("Color set").build());
                }

                // Service periods count as set only when above zero, matching the 0 that blank
                // fields produce.
                if (editedCar.getServicePeriodMiles() > 0) {

                    getTracker().send(new HitBuilders.EventBuilder().setCategory("Add car").setAction("Maintenance(miles) set").build());
                }

                if (editedCar.getServicePeriodMonths() > 0) {

                    getTracker().send(new HitBuilders.EventBuilder().setCategory("Add car").setAction("Maintenance(months) set").build());
                }

            }
        } else {

            // Records which optional values were set before the update, so the events below fire
            // only when a value goes from unset to set, not on every save.
            boolean vimSet = !TextUtils.isEmpty(car.getVim());
            boolean colorSet = !TextUtils.isEmpty(car.getColor());
            boolean milesSet = car.getServicePeriodMiles() > 0;
            boolean monthsSet = car.getServicePeriodMonths() > 0;

            getCarDao().update(editedCar);
            res = true;

            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Edit car")
                    .setAction("Success")
                    .build());

            if (!vimSet && !TextUtils.isEmpty(editedCar.getVim())) {

                getTracker().send(new HitBuilders.EventBuilder().setCategory("Edit car").setAction("VIN added").build());
            }

            if (!colorSet && !TextUtils.isEmpty(editedCar.getColor())) {

                getTracker().send(new HitBuilders.EventBuilder().setCategory("Edit car").setAction("Color added").build());
            }

            if (!milesSet && editedCar.getServicePeriodMiles() > 0) {

                getTracker().send(new HitBuilders.EventBuilder().setCategory("Edit car").setAction("Maintenance(miles) added").build());
            }

            if (!monthsSet && editedCar.getServicePeriodMonths() > 0) {

                getTracker().send(new HitBuilders.EventBuilder().setCategory("Edit car").setAction("Maintenance(months) added").build());
            }
        }

        // On success the form closes first and, on first start, the main screen is then opened; on
        // failure the form stays open with the entered data.
        if (res) {

            Toast.makeText(this, R.string.msg_data_saved_success, Toast.LENGTH_LONG).show();
            finish();
            if (firstStart) {
                startActivity(MainActivity.createIntent(this));
            }

        } else {
            Toast.makeText(this, R.string.msg_data_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pairs an EditText id with its TextInputLayout id and an optional validator; it holds no view
     * references and looks views up through the activity on each call.
     */
    private static class FormField {

        public final int editResId;
        public final int editLayoutResId;
        public final Validator validator;


        public FormField(int editResId, int editLayoutResId) {
            this(editResId, editLayoutResId, null);
        }

        public FormField(int editResId, int editLayoutResId, Validator validator) {
            this.editResId = editResId;
            this.editLayoutResId = editLayoutResId;
            this.validator = validator;
        }

        public String getStringValue(AppCompatActivity activity) {

            EditText editText = activity.findViewById(editResId);

            // Values are trimmed, so leading or trailing spaces are never saved.
            return editText.getText().toString().trim();
        }

        /**
         * Returns 0 for empty text and for anything Integer.parseInt rejects, e.g. "12a" or a
         * number beyond int range, instead of throwing.
         */
        public int getIntValue(AppCompatActivity activity) {

            String value = getStringValue(activity);
            if (TextUtils.isEmpty(value)) {
                return 0;
            }

            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * setText fires the field's text watcher, which clears the error and re-runs validation on
         * the new value.
         */
        public void setValue(AppCompatActivity activity, String value) {

            EditText editText = activity.findViewById(editResId);
            editText.setText(value);
        }
    }


}
