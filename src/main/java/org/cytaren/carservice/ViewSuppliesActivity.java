/*
 * Shows one supplies record, loaded by the id passed in the launching intent: its picture from
 * internal storage, its name, info and quantity. The views are filled in onResume rather than
 * onCreate, so changes saved in the editor (opened from the toolbar's edit item) appear on return.
 * A record that cannot be loaded closes the screen with an error toast.
 */
package org.cytaren.carservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.cytaren.carservice.db.Supplies;
import org.cytaren.carservice.model.SuppliesCode;
import org.cytaren.carservice.util.BitmapUtils;

public class ViewSuppliesActivity extends AbstractCarServiceActivity {

    /**
     * Intent extra key shared by createIntent and onCreate.
     */
    private static final String EXTRA_SUPPLIES_ID = "suppliesId";

    public static Intent createIntent(Context context, long suppliesId) {
        Intent intent = new Intent(context, ViewSuppliesActivity.class);
        intent.putExtra(EXTRA_SUPPLIES_ID, suppliesId);
        return intent;
    }

    private long suppliesId;
    private BitmapUtils bitmapUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_supplies);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // A missing extra yields 0; if no row loads for that id, initView shows the error and
        // finishes.
        suppliesId = getIntent().getLongExtra(EXTRA_SUPPLIES_ID, 0);

        bitmapUtils = new BitmapUtils(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    private void initView() {
        Supplies supplies = getSuppliesDao().load(suppliesId);
        // Also covers a record that was deleted while this screen was in the background.
        if (supplies == null) {
            Toast.makeText(this, R.string.error_load_data_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Bitmap suppliesBitmap = null;
        final String picture = supplies.getPicture();

        // An empty picture name or a failed load both leave the bitmap null. The image is then
        // cleared, so the view never keeps a picture from an earlier load.
        if (!TextUtils.isEmpty(picture)) {
            suppliesBitmap = bitmapUtils.loadImageFromInternalStorage(picture);
        }

        if (suppliesBitmap != null) {
            ((ImageView) findViewById(R.id.view_supplies_picture)).setImageBitmap(suppliesBitmap);
        } else {
            ((ImageView) findViewById(R.id.view_supplies_picture)).setImageDrawable(null);
        }

        final String customName = supplies.getCustomName();
        // A custom name wins; otherwise the text comes from the string resource that SuppliesCode
        // maps the record's code to.
        if (!TextUtils.isEmpty(customName)) {
            ((TextView) findViewById(R.id.view_supplies_code)).setText(customName);
        } else {
            ((TextView) findViewById(R.id.view_supplies_code)).setText(SuppliesCode.getNameResIdByCode(supplies.getCode()));
        }

        ((TextView) findViewById(R.id.view_supplies_info)).setText(supplies.getInfo());
        ((TextView) findViewById(R.id.view_supplies_quantity)).setText(supplies.getQuantity());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_supplies, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up navigation just closes this screen and returns to whatever launched it.
            finish();
            return true;
        }

        if (id == R.id.action_edit_supplies) {
            // Opens the editor for this record; onResume reloads it, so the changes show when the
            // editor closes.
            startActivity(EditSuppliesActivity.createIntent(this, true, suppliesId));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
