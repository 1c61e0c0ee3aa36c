/*
 * Shows one car's details and its maintenance history, and can export a single maintenance record
 * as a PDF. The car id arrives as an intent extra. Every resume rebuilds a flat list of rows (the
 * car, then each overhaul by descending mileage followed by its supplies) and hands it to the list
 * adapter, which calls back here for clicks and PDF requests. A PDF request stores the overhaul,
 * passes a storage permission check, and then runs a background task that writes the file to
 * external storage and records its path in destFile. The result dialog then opens or sends that
 * same file through a content URI.
 */
package org.cytaren.carservice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.cytaren.carservice.adapter.CarOverhaulsSuppliesListAdapter;
import org.cytaren.carservice.adapter.CarViewHelper;
import org.cytaren.carservice.db.Car;
import org.cytaren.carservice.db.Overhaul;
import org.cytaren.carservice.db.OverhaulDao;
import org.cytaren.carservice.db.Supplies;
import org.cytaren.carservice.db.SuppliesDao;
import org.cytaren.carservice.model.CarOverhaulSupplies;
import org.cytaren.carservice.permissions.PermissionsCallback;
import org.cytaren.carservice.permissions.StoragePermissionsCallback;
import org.cytaren.carservice.util.DialogUtils;

public class CarInfoActivity extends AbstractCarServiceActivity implements CarOverhaulsSuppliesListAdapter.ClickListener {

    /**
     * Intent extra key for the car id; createIntent writes it and onCreate reads it back as a
     * long.
     */
    private static final String EXTRA_CAR_ID = "carId";

    /**
     * The first placeholder takes the car name built from mark and model, the second the overhaul
     * date formatted with pdfDateSuffixFormat.
     */
    private static final String PDF_FILENAME_TMPL = "CarService_%s_%s.pdf";
    /**
     * Used in the file name, so it gives year, abbreviated month and day separated by hyphens;
     * month names follow the device's default locale.
     */
    private static final SimpleDateFormat pdfDateSuffixFormat = new SimpleDateFormat("yyyy-MMM-dd");
    /**
     * Formats the date line printed inside the PDF.
     */
    private static final SimpleDateFormat pdfMetaFormat = new SimpleDateFormat("MMM dd, yyyy");

    /**
     * The US locale gives comma grouping whatever the device settings are, so a haul of 123456
     * prints as 123,456.
     */
    private final NumberFormat mileageFormat = NumberFormat.getInstance(Locale.US);

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CarOverhaulsSuppliesListAdapter mAdapter;

    /**
     * Id of the shown car; onCreate ends the activity for values of zero or below, so later code
     * can rely on it being positive.
     */
    private long carID;

    /**
     * Builds the intent that opens this screen for one car; callers must pass an id above zero or
     * the screen closes at once.
     */
    public static Intent createIntent(Context context, long carId) {
        Intent intent = new Intent(context, CarInfoActivity.class);
        intent.putExtra(CarInfoActivity.EXTRA_CAR_ID, carId);
        return intent;
    }

    /**
     * Holds the overhaul chosen for export while the permission check runs, because the permission
     * callback takes no arguments and createPdf reads the overhaul from here.
     */
    private Overhaul overhaulForPdf;

    /**
     * Kept so onPause can cancel an export that is still running.
     */
    private CreateMaintenancePdf createPdfTask;
    /**
     * Path of the last PDF written; openPdfFile and sendPdfViaEmail both build their content URI
     * from it.
     */
    private File destFile;

    /**
     * Starts the export once storage permission is granted; a refusal leaves the screen unchanged.
     */
    private final PermissionsCallback storagePermissionsCallback = new StoragePermissionsCallback() {
        @Override
        public void onPermissionsGranted() {
            createPdf();
        }

        @Override
        public void onPermissionsRejectedOrCancelled() {
            //nothing to do
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_info);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra yields the default of -1, which fails the check below like any other
        // non-positive id.
        carID = getIntent().getLongExtra(EXTRA_CAR_ID, -1);
        if (carID <= 0) {
            Toast.makeText(this, R.string.error_load_data_failed, Toast.LENGTH_LONG).show();
            // The return is needed because finish() does not stop onCreate; without it the views
            // below would still be set up for a closing screen.
            finish();
            return;
        }

        mRecyclerView = findViewById(R.id.car_overhaul_supplies_list);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        final FloatingActionButton addFab = findViewById(R.id.fab);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the maintenance editor with only the car id, unlike the context-menu edit
                // action, which also passes a maintenance id.
                startActivity(EditMaintenanceActivity.createIntent(CarInfoActivity.this, carID));

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate makes changes saved in the edit screens appear
        // when the user returns.
        loadData();
    }

    @Override
    protected void onPause() {

        // Only a task that has not finished is cancelled; passing true allows the background
        // thread to be interrupted while it is writing.
        if (createPdfTask != null && (createPdfTask.getStatus() != AsyncTask.Status.FINISHED)) {
            createPdfTask.cancel(true);
        }

        super.onPause();

    }

    /**
     * Builds the rows in display order: the car first, then each overhaul by descending mileage,
     * each followed directly by its supplies. A car with no overhauls yields a single car row. It
     * runs one supplies query per overhaul.
     */
    private void loadData() {

        final List<CarOverhaulSupplies> carOverhaulSuppliesList = new LinkedList<>();

        Car car = getCarDao().load(carID);
        carOverhaulSuppliesList.add(new CarOverhaulSupplies(CarOverhaulSupplies.Type.CAR, car));

        List<Overhaul> overhaulList = getOverhaulDao().queryBuilder()
                .where(OverhaulDao.Properties.CarId.eq(carID))
                .orderDesc(OverhaulDao.Properties.Haul).list();

        for (Overhaul overhaul : overhaulList) {

            carOverhaulSuppliesList.add(new CarOverhaulSupplies(CarOverhaulSupplies.Type.OVERHAUL, overhaul));

            List<Supplies> supplies = getSuppliesDao().queryBuilder()
                    .where(SuppliesDao.Properties.OverhaulId.eq(overhaul.getId())).list();

            for (Supplies currentSupplies : supplies) {
                carOverhaulSuppliesList.add(new CarOverhaulSupplies(CarOverhaulSupplies.Type.SUPPLIES, currentSupplies));
            }

        }

        // A new adapter is created on every load instead of updating the old one, and the
        // application's tracker is passed through to it.
        mAdapter = new CarOverhaulsSuppliesListAdapter(this, carOverhaulSuppliesList, ((CarServiceApplication) getApplication()).getDefaultTracker(), this);
        // Passing false keeps the existing item views so the new adapter can reuse them.
        mRecyclerView.swapAdapter(mAdapter, false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_car_info, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any other item, such as the up arrow, goes to the superclass.
        if (item.getItemId() == R.id.action_edit_car) {

            startActivity(EditCarActivity.createIntent(CarInfoActivity.this, carID));
            return true;

        } else {

            return super.onOptionsItemSelected(item);

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_maintenance_edit: {

                // The adapter records which maintenance row opened the context menu, and that id
                // is used here.
                long currentId = mAdapter.getSelectedMaintenanceId();

                startActivity(EditMaintenanceActivity.createIntent(CarInfoActivity.this, carID, currentId));
                return true;

            }

            case R.id.action_maintenance_delete: {

                // The list is rebuilt right after the delete so the removed rows disappear.
                removeOverhaulAndAllAround(mAdapter.getSelectedMaintenanceId());
                loadData();
                return true;

            }

            default: {
                return super.onContextItemSelected(item);
            }

        }

    }

    /**
     * Supplies are deleted before the overhaul, so no supply row is left pointing at an overhaul
     * id that no longer exists. The bulk delete runs directly in the database and does not detach
     * supply objects already cached in the DAO session.
     */
    private void removeOverhaulAndAllAround(long overhaulId) {

        getSuppliesDao().queryBuilder().where(SuppliesDao.Properties.OverhaulId.eq(overhaulId))
                .buildDelete().executeDeleteWithoutDetachingEntities();

        getOverhaulDao().deleteByKey(overhaulId);

    }

    @Override
    public void onSuppliesClicked(Supplies supplies) {
        startActivity(ViewSuppliesActivity.createIntent(this, supplies.getId()));
    }

    @Override
    public void makeMaintenancePdf(Overhaul overhaul) {

        overhaulForPdf = overhaul;

        // When checkPermission returns true the export starts here directly; otherwise nothing
        // starts in this method.
        if (checkPermission(storagePermissionsCallback)) {
            storagePermissionsCallback.onPermissionsGranted();
        }

    }

    /**
     * Each export uses a new task because an AsyncTask instance can run only once.
     */
    private void createPdf() {
        createPdfTask = new CreateMaintenancePdf();
        createPdfTask.execute(overhaulForPdf);
    }

    /**
     * Writes a PDF for one overhaul: a header with date, car and mileage, then a table of its
     * supplies. It returns false on any exception, and onPostExecute then shows either the result
     * dialog or an error.
     */
    private class CreateMaintenancePdf extends AsyncTask<Overhaul, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            // Cleared before each run so a previous file's path is not reused; doInBackground sets
            // it again once the name is known.
            destFile = null;

            showProgress(R.string.preparing_pdf);

        }

        @Override
        protected Boolean doInBackground(Overhaul... overhauls) {

            // Only the first argument is used; createPdf always passes exactly one overhaul.
            Overhaul overhaul = overhauls[0];

            // The car is read again here, on the background thread, to build the file name and the
            // header line.
            Car car = getCarDao().load(carID);

            // This builder feeds the file name and joins parts with an underscore, while the next
            // one feeds the header and uses a space and a comma. For mark M, model Q and year 2010
            // they become M_Q and M Q, 2010.
            StringBuilder nameStringBuilder = new StringBuilder();
            StringBuilder propertiesStringBuilder = new StringBuilder();

            // true once mark or model has been written, so the next part needs a separator
            boolean hasPrefix = !TextUtils.isEmpty(car.getMark());
            if (hasPrefix) {
                nameStringBuilder.append(car.getMark());
                propertiesStringBuilder.append(car.getMark());
            }

            if (!TextUtils.isEmpty(car.getModel())) {

                if (hasPrefix) {
                    nameStringBuilder.append("_");
                    propertiesStringBuilder.append(" ");
                }

                nameStringBuilder.append(car.getModel());
                propertiesStringBuilder.append(car.getModel());
                hasPrefix = true;

            }
            // The year goes into the header only, not the file name; with no mark or model it is
            // printed alone, without the comma.
            if (car.getYear() > 0) {

                if (hasPrefix) {
                    propertiesStringBuilder.append(", ");
                }

                propertiesStringBuilder.append(car.getYear());
            }

            // With both mark and model empty the name part is empty, which gives CarService__
            // followed by the date.
            String fileName = String.format(PDF_FILENAME_TMPL,
                    nameStringBuilder.toString(),
                    pdfDateSuffixFormat.format(overhaul.getDate()));

            Document doc = new Document();
            FileOutputStream fOut = null;
            try {

                // The file goes to the root of shared external storage, which is why storage
                // permission is requested before the export.
                destFile = new File(Environment.getExternalStorageDirectory(), fileName);

                // Closing the Document closes the writer's stream; on an exception the catch closes
                // it and deletes the partial file.
                fOut = new FileOutputStream(destFile);
                PdfWriter.getInstance(doc, fOut);

                // Open to write
                doc.open();

                // Page settings
                doc.setPageSize(PageSize.A4);
                doc.addCreationDate();

                // The no-argument createFont gives iText's built-in default font, so no font file
                // is needed.
                BaseFont baseFont = BaseFont.createFont();
                Font infoFont = new Font(baseFont, 14, Font.NORMAL, BaseColor.BLACK);
                Font small = new Font(baseFont, 8, Font.NORMAL, BaseColor.DARK_GRAY);
                Font normalFont = new Font(baseFont, 10, Font.NORMAL, BaseColor.BLACK);

                Chunk dateChunk = new Chunk("Date: " + pdfMetaFormat.format(overhaul.getDate()), infoFont);
                Paragraph date = new Paragraph(dateChunk);
                date.setAlignment(Paragraph.ALIGN_RIGHT);
                doc.add(date);

                // The car line is upper-cased and, like the other header lines, right aligned.
                Chunk carInfoChunk = new Chunk(propertiesStringBuilder.toString().toUpperCase(), infoFont);
                Paragraph carInfo = new Paragraph(carInfoChunk);
                carInfo.setAlignment(Paragraph.ALIGN_RIGHT);
                doc.add(carInfo);

                Chunk mileageChunk = new Chunk("Mileage: " + mileageFormat.format(overhaul.getHaul()), infoFont);
                Paragraph mileage = new Paragraph(mileageChunk);
                mileage.setAlignment(Paragraph.ALIGN_RIGHT);
                doc.add(mileage);

                // Adds a blank line between the header block and the table.
                doc.add(Chunk.NEWLINE);

                // 3 columns table
                PdfPTable table = new PdfPTable(3);
                // The table spans the full width between the page margins.
                table.setWidthPercentage(100);

                // Columns header
                PdfPCell cell = new PdfPCell(new Phrase("ITEM", small));
                // Black at alpha 20 of 255, about 8% opacity, renders as a light gray band behind
                // the headers.
                BaseColor grayColor = new BaseColor(0, 0, 0, 20);
                cell.setBackgroundColor(grayColor);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPadding(8);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase("NAME", small));
                cell.setBackgroundColor(grayColor);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPadding(8);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase("QUANTITY", small));
                cell.setBackgroundColor(grayColor);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPadding(8);
                table.addCell(cell);

                // Data rows for table
                List<Supplies> supplies = getSuppliesDao().queryBuilder()
                        .where(SuppliesDao.Properties.OverhaulId.eq(overhaul.getId())).list();

                // Cells fill the three-column table left to right, so each supply must add exactly
                // three cells to keep rows aligned; with no supplies only the header row is
                // printed.
                for (Supplies supply : supplies) {

                    // The first column shows a name that CarViewHelper resolves from the supply,
                    // and the second shows its info text.
                    cell = new PdfPCell(new Phrase(CarViewHelper.getSuppliesResultingName(CarInfoActivity.this, supply), normalFont));
                    cell.setBorder(Rectangle.BOTTOM);
                    cell.setPadding(8);
                    cell.setBorderColor(BaseColor.LIGHT_GRAY);
                    table.addCell(cell);

                    cell = new PdfPCell(new Phrase(supply.getInfo(), normalFont));
                    cell.setBorder(Rectangle.BOTTOM);
                    cell.setBorderColor(BaseColor.LIGHT_GRAY);
                    cell.setPadding(8);
                    table.addCell(cell);

                    cell = new PdfPCell(new Phrase(supply.getQuantity(), normalFont));
                    cell.setBorder(Rectangle.BOTTOM);
                    cell.setBorderColor(BaseColor.LIGHT_GRAY);
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    cell.setPadding(8);
                    table.addCell(cell);

                }

                // Add table to doc
                doc.add(table);

                // Closing finishes the PDF; the file is incomplete until this runs.
                doc.close();

                return true;

            } catch (Exception ex) {
                // Any failure here makes the task return false, and onPostExecute reports it.
                Log.e("PDF", "Could not create the PDF", ex);
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ignored) {
                    }
                    // The file is deleted only when the stream was opened, so a failure before
                    // that leaves nothing to remove.
                    destFile.delete();
                }
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The progress shown in onPreExecute is hidden in both outcomes.
            hideProgress();

            // On failure the progress indicator is hidden and an error is shown.
            if (result) {

                // The negative button opens the file, the neutral one closes the dialog and the
                // positive one sends the file.
                DialogUtils.getDefaultBuilder(CarInfoActivity.this).setTitle(R.string.pdf_ready_title)
                        .setMessage(R.string.pdf_ready_content)
                        .setNegativeButton(R.string.open_pdf, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openPdfFile();
                            }
                        }).setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.send_pdf, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendPdfViaEmail();
                    }
                }).create().show();

            } else {

                DialogUtils.showOkDialog(CarInfoActivity.this, R.string.pdf_error);

            }

        }

    }

    /**
     * Shares destFile through the app's FileProvider as a content URI with a read grant so another
     * app can show it; the authority string must match the one registered for the provider.
     */
    private void openPdfFile() {

        Intent target = new Intent(Intent.ACTION_VIEW);

        Uri uri = FileProvider.getUriForFile(
                this,
                getApplicationContext().getPackageName() + ".provider",
                destFile
        );

        target.setDataAndType(uri, "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(target);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can handle a PDF view intent.
            DialogUtils.showOkDialog(CarInfoActivity.this, R.string.open_pdf_fail);
        }

    }

    /**
     * Sends the same file as an attachment through ACTION_SEND; no chooser is built, so a device
     * without a matching handler gets the error dialog.
     */
    private void sendPdfViaEmail() {

        Uri uri = FileProvider.getUriForFile(
                this,
                getApplicationContext().getPackageName() + ".provider",
                destFile
        );

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            DialogUtils.showOkDialog(this, R.string.send_pdf_fail);
        }

    }

}
