/*
 * Edits one supplies record through a spinner of every SuppliesCode value plus fields for custom
 * name, info and quantity. The edit extra chooses the mode. In add mode the id is kept as the
 * parent maintenance id and the form starts blank. In edit mode the record is loaded and the form
 * filled, and the screen closes with an error toast if no record is found. Saving inserts or
 * updates through the supplies DAO, stores the code as the enum constant's name, sends an
 * analytics event and closes the screen.
 */
package org.cytaren.carservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;

import org.cytaren.carservice.db.Supplies;
import org.cytaren.carservice.model.SuppliesCode;

/**
 * Adds supplies to a maintenance record, or edits a supplies record. A stored picture is kept as
 * it is.
 */
public class EditSuppliesActivity extends AbstractCarServiceActivity {

    private static final String EXTRA_EDIT = "edit";
    private static final String EXTRA_ID = "id";

    /**
     * Its positions line up with SuppliesCode.values(), which is how saveSupplies turns the
     * selection back into a code.
     */
    private Spinner codeSpinner;
    /**
     * Null in add mode; saveSupplies inserts when it is null and updates otherwise.
     */
    private Supplies supplies;
    /**
     * Set only in add mode and left at 0 when editing, where the loaded record keeps its own link.
     */
    private long overhaulId;

    /**
     * With edit true, id is the supplies record to edit; otherwise it is the maintenance record
     * that the new supplies belong to.
     */
    public static Intent createIntent(Context context, boolean edit, long id) {
        Intent intent = new Intent(context, EditSuppliesActivity.class);
        intent.putExtra(EXTRA_EDIT, edit);
        intent.putExtra(EXTRA_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_supplies);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boolean edit = getIntent().getBooleanExtra(EXTRA_EDIT, false);
        long id = getIntent().getLongExtra(EXTRA_ID, -1);

        setTitle(edit ? R.string.title_edit_supplies : R.string.title_add_supplies);

        // Names are built in enum order, so spinner position i stands for codes[i]; saveSupplies
        // reads values() in the same order.
        SuppliesCode[] codes = SuppliesCode.values();
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            names[i] = getString(codes[i].getNameResId());
        }
        codeSpinner = findViewById(R.id.edit_supplies_code);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        codeSpinner.setAdapter(adapter);

        // Add mode stops here, so the spinner stays on its first item and the text fields stay
        // empty.
        if (!edit) {
            overhaulId = id;
            return;
        }

        supplies = getSuppliesDao().load(id);
        if (supplies == null) {
            Toast.makeText(this, R.string.error_load_data_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Selects the entry whose enum name equals the stored code. If nothing matches, the
        // spinner keeps its first item, and saving would then store that code.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].name().equals(supplies.getCode())) {
                codeSpinner.setSelection(i);
            }
        }
        ((EditText) findViewById(R.id.edit_supplies_custom_name)).setText(supplies.getCustomName());
        ((EditText) findViewById(R.id.edit_supplies_info)).setText(supplies.getInfo());
        ((EditText) findViewById(R.id.edit_supplies_quantity)).setText(supplies.getQuantity());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_supplies, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_save_supplies) {
            saveSupplies();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the trimmed text of the EditText with the given id.
     */
    private String getFieldText(int editResId) {
        return ((EditText) findViewById(editResId)).getText().toString().trim();
    }

    private void saveSupplies() {
        // Maps the selected position back to its enum constant and stores the constant's name.
        String code = SuppliesCode.values()[codeSpinner.getSelectedItemPosition()].name();
        String customName = getFieldText(R.id.edit_supplies_custom_name);
        String info = getFieldText(R.id.edit_supplies_info);
        String quantity = getFieldText(R.id.edit_supplies_quantity);

        if (supplies == null) {
            // The null id leaves the key to the database. No field is checked, so empty name, info
            // and quantity are stored as empty text.
            getSuppliesDao().insert(new Supplies(null, overhaulId, code, info, customName, quantity, null));
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Add supplies")
                    .setAction("Success")
                    .build());
        } else {
            // Only these four fields change; the parent link and every other field of the loaded
            // record are written back as they were loaded.
            supplies.setCode(code);
            supplies.setCustomName(customName);
            supplies.setInfo(info);
            supplies.setQuantity(quantity);
            getSuppliesDao().update(supplies);
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Edit supplies")
                    .setAction("Success")
                    .build());
        }

        // Reached on both paths, so every save reports success and closes the screen.
        Toast.makeText(this, R.string.msg_data_saved_success, Toast.LENGTH_LONG).show();
        finish();
    }
}
