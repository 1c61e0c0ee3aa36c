/*
 * Backs up and restores the car, maintenance and supplies tables through a ZIP file on external
 * storage. Both buttons first go through checkPermission. When storage access is already granted,
 * the matching callback runs at once; otherwise the callback is stored by request code and run
 * from onRequestPermissionsResult. Export runs in ExportCsvTask, which writes three CSV files plus
 * copies of supply pictures into a scratch directory, zips them and deletes the directory. Import
 * lets the user pick a ZIP, and ImportCsvTask then unzips it into the same scratch directory,
 * parses every file into memory and only then replaces all three tables in one transaction.
 */
package org.cytaren.carservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.snackbar.Snackbar;
import com.nbsp.materialfilepicker.MaterialFilePicker;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.cytaren.carservice.db.Car;
import org.cytaren.carservice.db.Overhaul;
import org.cytaren.carservice.db.Supplies;
import org.cytaren.carservice.permissions.PermissionsCallback;
import org.cytaren.carservice.permissions.StoragePermissionsCallback;
import org.cytaren.carservice.util.BitmapUtils;
import org.cytaren.carservice.util.DialogUtils;
import org.cytaren.carservice.util.ZipUtils;

import timber.log.Timber;

/**
 * Relies on inherited getDb, the DAO getters, getTracker, showProgress and hideProgress, none of
 * which are defined here.
 */
public class BackupActivity extends AbstractCarServiceActivity {

  /**
   * The %s receives the current date as eight digits, year then month then day, so all exports
   * made on the same day share one file name.
   */
  private static final String FILENAME_ZIP = "CarService-backup-%s.zip";
  /**
   * Scratch directory used by both import and export; createTmpBackupDir wipes it before each use.
   */
  private static final String FILENAME_EXPORT_TMP_DIR = "CarService-backup.tmp";
  /**
   * Entry names inside the ZIP. Import looks for exactly these names in the unpacked directory and
   * treats a missing one as an invalid backup.
   */
  private static final String FILENAME_CAR_CSV = "cars.csv";
  private static final String FILENAME_OVERHAUL_CSV = "maintenance.csv";
  private static final String FILENAME_SUPPLIES_CSV = "supplies.csv";

  /**
   * Resolves supply picture names to files in internal image storage, on both export and import.
   */
  private BitmapUtils bitmapUtils;

  //TODO use ViewModel to preserve references
  private ExportCsvTask exportCsvTask;
  /**
   * Kept so onPause can cancel a task that is still running; each start replaces the previous
   * reference.
   */
  private ImportCsvTask importCsvTask;

  /**
   * Callbacks waiting for a permission answer, keyed by request code; a new request with the same
   * code replaces the earlier entry.
   */
  private HashMap<Integer, PermissionsCallback> permissionCallbacks = new HashMap<>();

  /**
   * Marks results from the file picker; any other request code is passed to the superclass in
   * onActivityResult.
   */
  private static final int REQUEST_CODE_PICK_BACKUP = 504;

  /**
   * The import success path sets RESULT_OK before finishing, so a caller that started this screen
   * for a result can tell a restore happened.
   */
  public static Intent createIntent(@NonNull final Context context) {
    return new Intent(context, BackupActivity.class);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_backup);

    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    bitmapUtils = new BitmapUtils(getApplicationContext());

    ((TextView) findViewById(R.id.backup_descr_part1)).setText(Html.fromHtml(getString(R.string.backup_descr_part1)));
    ((TextView) findViewById(R.id.backup_descr_part2)).setText(Html.fromHtml(getString(R.string.backup_descr_part2)));

    // Send data of CAR to CSV file and save it to SDcard
    findViewById(R.id.backup_export_csv).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // checkPermission returns true only when access is already granted; otherwise it asks the
        // user, and the export starts later from onRequestPermissionsResult if access is granted.
        if (checkPermission(storagePermissionsCallback4Export)) {
          storagePermissionsCallback4Export.onPermissionsGranted();
        }
        // Sent on every press, whether or not the export actually starts.
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Download Backup pressed")
                .build());
      }
    });

    // Import data of CAR from SDcard (CSV file) to database
    findViewById(R.id.backup_import_csv).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A restore replaces all stored data, so the user confirms first, and the picker opens
        // only from the positive button.
        DialogUtils.getDefaultBuilder(BackupActivity.this)
                .setMessage(R.string.dlg_confirm_restore_from_backup_msg)
                .setPositiveButton(R.string.dlg_confirm_restore_from_backup_yes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    if (checkPermission(storagePermissionsCallback4Import)) {
                      storagePermissionsCallback4Import.onPermissionsGranted();
                    }
                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Restore from Backup confirmed")
                            .build());
                  }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Restore from Backup cancelled")
                            .build());
                  }
                }).create().show();
        // Sent as soon as the dialog is shown, before the user answers it.
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Restore from Backup pressed")
                .build());
      }
    });
  }

  // Cancel running tasks when the activity is paused
  @Override
  protected void onPause() {
    // A cancelled AsyncTask calls onCancelled rather than onPostExecute, so no result dialog
    // follows a cancelled task.
    if (importCsvTask != null && importCsvTask.getStatus() != AsyncTask.Status.FINISHED) {
      importCsvTask.cancel(true);
    }
    if (exportCsvTask != null && exportCsvTask.getStatus() != AsyncTask.Status.FINISHED) {
      exportCsvTask.cancel(true);
    }
    super.onPause();
  }

  // Pick a backup ZIP file to import into the database
  private void importCsv() {
    // The filter lists only names ending in .zip; the chosen path comes back through
    // onActivityResult.
    new MaterialFilePicker()
            .withActivity(this)
            .withRequestCode(REQUEST_CODE_PICK_BACKUP)
            .withFilter(Pattern.compile(".*\\.zip$"))
            .start();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_PICK_BACKUP) {
      if (resultCode == RESULT_OK) {
        importCsvTask = new ImportCsvTask();
        // The picker returns the chosen path under the result_file_path extra. A cancelled pick
        // gives another result code, and nothing runs.
        importCsvTask.execute(data.getStringExtra("result_file_path"));
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  // ASYNC task for import data of CAR from SDcard (CSV file) to database
  private class ImportCsvTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Each flag is set just before its exception is thrown so onPostExecute can choose the
     * message. When neither is set, for example after a NumberFormatException from a bad number,
     * the general error is shown.
     */
    private boolean isBackupMissing;
    private boolean isInvalidBackup;

    @Override
    protected void onPreExecute() {
      showProgress(R.string.processing);
    }

    @Override
    protected Boolean doInBackground(String... params) {
      // Only creates the storage root if it is missing; the returned directory is not needed here.
      getRootStorageDir();
      File zipFile = new File(params[0]);
      // Starts from an empty scratch directory, so files left by an earlier run cannot be read as
      // part of this backup.
      File tmpDir = createTmpBackupDir();
      CSVReader carReader = null;
      CSVReader reader = null;
      try {
        if (!zipFile.exists()) {
          isBackupMissing = true;
          throw new IllegalArgumentException("ZIP file not found on SDcard");
        }

        // Unpacks the archive into the scratch directory; the following steps look up files there
        // by name.
        ZipUtils.unzip(zipFile.getAbsolutePath(), tmpDir.getAbsolutePath());

        // All rows are parsed into memory first, so a bad file aborts the import before anything
        // in the database is touched.
        ArrayList<Car> cars = new ArrayList<>();
        ArrayList<Overhaul> overhauls = new ArrayList<>();
        ArrayList<Supplies> supplies = new ArrayList<>();

        File carsFile = new File(tmpDir, FILENAME_CAR_CSV);
        if (carsFile.exists()) {
          carReader = new CSVReader(new FileReader(carsFile));
          // Export writes the cursor column names as the first row. A file with only that row
          // yields zero cars, and the restore then leaves the table empty.
          carReader.readNext(); // skip header
          String[] nextLine;
          while ((nextLine = carReader.readNext()) != null) {
            // Each row must have exactly the ten fields export writes, read back by position from
            // index 0 to 9.
            if (nextLine.length != 10) {
              isInvalidBackup = true;
              throw new IllegalArgumentException("Not valid cars backup file");
            }
            Car car = new Car();
            car.setId(Long.parseLong(nextLine[0]));
            car.setMark(nextLine[1]);
            car.setModel(nextLine[2]);
            car.setYear(Integer.parseInt(nextLine[3]));
            car.setNumberPlate(nextLine[4]);
            car.setVim(nextLine[5]);
            car.setColor(nextLine[6]);
            car.setServicePeriodMiles(Integer.parseInt(nextLine[7]));
            car.setServicePeriodHaulUnitIndex(Integer.parseInt(nextLine[8]));
            car.setServicePeriodMonths(Integer.parseInt(nextLine[9]));
            cars.add(car);
          }
          carReader.close();
        } else {
          isInvalidBackup = true;
          throw new IllegalArgumentException("Not valid cars backup file");
        }

        File maintenanceFile = new File(tmpDir, FILENAME_OVERHAUL_CSV);
        if (maintenanceFile.exists()) {
          reader = new CSVReader(new FileReader(maintenanceFile));
          reader.readNext(); // skip header
          String[] nextLine;
          while ((nextLine = reader.readNext()) != null) {
            // Four fields: id, car id, haul and date. The date is parsed as milliseconds for
            // java.util.Date, so a non-numeric value throws and ends in the general error.
            if (nextLine.length != 4) {
              isInvalidBackup = true;
              throw new IllegalArgumentException("Not valid maintenance backup file");
            }
            Overhaul overhaul = new Overhaul();
            overhaul.setId(Long.parseLong(nextLine[0]));
            overhaul.setCarId(Integer.parseInt(nextLine[1]));
            overhaul.setHaul(Integer.parseInt(nextLine[2]));
            overhaul.setDate(new Date(Long.parseLong(nextLine[3])));
            overhauls.add(overhaul);
          }
          reader.close();
        } else {
          isInvalidBackup = true;
          throw new IllegalArgumentException("Not valid maintenance backup file");
        }

        File suppliesFile = new File(tmpDir, FILENAME_SUPPLIES_CSV);
        if (suppliesFile.exists()) {
          reader = new CSVReader(new FileReader(suppliesFile));
          reader.readNext(); // skip header
          String[] nextLine;
          while ((nextLine = reader.readNext()) != null) {
            // Seven fields; the last holds an optional picture file name and may be empty.
            if (nextLine.length != 7) {
              isInvalidBackup = true;
              throw new IllegalArgumentException("Not valid supplies backup file");
            }
            Supplies supply = new Supplies();
            supply.setId(Long.parseLong(nextLine[0]));
            supply.setOverhaulId(Integer.parseInt(nextLine[1]));
            supply.setCode(nextLine[2]);
            supply.setInfo(nextLine[3]);
            supply.setCustomName(nextLine[4]);
            supply.setQuantity(nextLine[5]);
            // We assign a name of the image after checking that image exists on card
            String pictureFileName = nextLine[6];
            // The picture name comes from the file, so it is resolved against the scratch
            // directory and used only if the result stays inside it. A name of ../x.jpg resolves
            // outside and is skipped, which leaves the supply without a picture while the supply
            // itself is still restored.
            if (!TextUtils.isEmpty(pictureFileName)) {
              File supplyPictureTmpFile = new File(tmpDir, pictureFileName);
              if (isInsideDir(tmpDir, supplyPictureTmpFile) && supplyPictureTmpFile.exists()) {
                File supplyPicture = bitmapUtils.getInternalImageFile(pictureFileName);
                // The picture name is set only when copyFile returned true for the copy into
                // internal image storage.
                if (copyFile(supplyPictureTmpFile, supplyPicture)) {
                  supply.setPicture(pictureFileName);
                }
              }
            }
            supplies.add(supply);
          }
          reader.close();
        } else {
          isInvalidBackup = true;
          throw new IllegalArgumentException("Not valid supplies backup file");
        }

        // WE ARE OK! Let's apply changes! In one transaction, so a failed insert keeps the old data.
        getDb().beginTransaction();
        // Removes supplies, then maintenance, then cars, and inserts in the reverse order. Rows
        // holding another table's id (supplies hold an overhaul id, overhauls hold a car id) are
        // therefore removed before, and added after, the rows they refer to.
        getSuppliesDao().deleteAll();
        getOverhaulDao().deleteAll();
        getCarDao().deleteAll();

        for (Car car : cars) {
          // Each parsed object carries the id from its file, the same number the other files use
          // to refer to it.
          getCarDao().insert(car);
        }
        for (Overhaul overhaul : overhauls) {
          getOverhaulDao().insert(overhaul);
        }
        for (Supplies supply : supplies) {
          getSuppliesDao().insert(supply);
        }
        getDb().setTransactionSuccessful();

        // Everything Ok
        return true;
      } catch (Exception ex) {
        // Any failure, including a parse error, ends here and yields false once the finally block
        // has run.
        Timber.e(ex);
      } finally {
        // Unless marked successful, ending the transaction rolls back the deletes and inserts.
        if (getDb().inTransaction()) getDb().endTransaction();
        // On failure this is the only place the readers get closed; on success they were closed
        // already.
        closeQuietly(carReader);
        closeQuietly(reader);
        // The scratch directory, including the unpacked pictures, is removed whatever the outcome.
        deleteDir(tmpDir);
      }
      // something went wrong
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      hideProgress();
      // On success the screen waits for OK before returning RESULT_OK and closing.
      if (result) {
        DialogUtils.getDefaultBuilder(BackupActivity.this)
                .setTitle(R.string.restore_from_backup_success)
                .setMessage(R.string.import_csv_success)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    setResult(RESULT_OK);
                    finish();
                  }
                }).create().show();
      } else {
        // A missing file is reported before an invalid one. If neither flag is set, the error was
        // unexpected, such as a bad number.
        if (isBackupMissing) {
          DialogUtils.showOkDialog(BackupActivity.this, R.string.import_csv_error_missing_zip);
        } else
        if (isInvalidBackup) {
          DialogUtils.showOkDialog(BackupActivity.this, R.string.import_csv_error_invalid_csv);
        } else {
          DialogUtils.showOkDialog(BackupActivity.this, R.string.import_csv_error_general);
        }
      }
    }
  }

  // Start export of data from database to SDcard (ZIP with CSV files)
  private void exportCsv() {
    // A new task is made each time, since an AsyncTask can be executed only once.
    exportCsvTask = new ExportCsvTask();
    exportCsvTask.execute();
  }

  // ASYNC task for export data of CAR from database to SDcard (CSV file)
  private class ExportCsvTask extends AsyncTask<Void, Void, String> {

    /**
     * Target ZIP in the external storage root.
     */
    private File zipFile;

    @Override
    protected void onPreExecute() {
      showProgress(R.string.processing);
    }

    @Override
    protected String doInBackground(Void... params) {
      File root = getRootStorageDir();

      // SimpleDateFormat uses the device's default time zone to choose the date digits in the
      // name.
      String fileName = String.format(FILENAME_ZIP, new SimpleDateFormat("yyyyMMdd").format(new Date()));
      zipFile = new File(root, fileName);
      // Fresh scratch directory that collects the CSV files and picture copies before zipping.
      File tmpDir = createTmpBackupDir();
      File carsFile = new File(tmpDir, FILENAME_CAR_CSV);
      File overhaulFile = new File(tmpDir, FILENAME_OVERHAUL_CSV);
      File suppliesFile = new File(tmpDir, FILENAME_SUPPLIES_CSV);

      Cursor curCSV = null;
      Cursor curCSV2 = null;
      Cursor curCSV3 = null;
      CSVWriter csvWrite1 = null;
      CSVWriter csvWrite2 = null;
      CSVWriter csvWrite3 = null;
      try {
        // CAR
        carsFile.createNewFile();
        csvWrite1 = new CSVWriter(new FileWriter(carsFile));
        curCSV = getDb().rawQuery("SELECT * FROM CAR", null);
        // The header row is the cursor's column names, which import skips. The data rows take the
        // first ten columns by position, matching the ten-field check on import.
        csvWrite1.writeNext(curCSV.getColumnNames());
        while (curCSV.moveToNext()) {
          String arrStr[] = {Long.toString(curCSV.getLong(0)),
              curCSV.getString(1), curCSV.getString(2),
              Integer.toString(curCSV.getInt(3)), curCSV.getString(4),
              curCSV.getString(5), curCSV.getString(6),
              Integer.toString(curCSV.getInt(7)), Integer.toString(curCSV.getInt(8)),
              Integer.toString(curCSV.getInt(9))};
          // add single row to CSV file
          csvWrite1.writeNext(arrStr);
        }
        csvWrite1.close();

        // OVERHAUL
        overhaulFile.createNewFile();
        csvWrite2 = new CSVWriter(new FileWriter(overhaulFile));
        curCSV2 = getDb().rawQuery("SELECT * FROM OVERHAUL", null);
        csvWrite2.writeNext(curCSV2.getColumnNames());
        while (curCSV2.moveToNext()) {
          // Columns 1 and 3 are the fields import reads as car id and date. The date is written in
          // its stored text form, and import parses it back as a long.
          String arrStr[] = {Long.toString(curCSV2.getLong(0)),
              Long.toString(curCSV2.getLong(1)),
              Integer.toString(curCSV2.getInt(2)), curCSV2.getString(3)};
          // add single row to CSV file
          csvWrite2.writeNext(arrStr);
        }
        csvWrite2.close();

        // Supplies
        suppliesFile.createNewFile();
        csvWrite3 = new CSVWriter(new FileWriter(suppliesFile));
        curCSV3 = getDb().rawQuery("SELECT * FROM SUPPLIES", null);
        csvWrite3.writeNext(curCSV3.getColumnNames());
        // Holds only picture copies for which copyFile returned true, so each listed path was
        // written.
        List<File> supplyPictures = new ArrayList<>();
        while (curCSV3.moveToNext()) {
          long id = curCSV3.getLong(0);
          // The picture name is written to the CSV even when its file is missing or the copy
          // fails. Import then finds no such file and restores the supply without a picture.
          String pictureName = curCSV3.getString(6);
          if (!TextUtils.isEmpty(pictureName)) {
            File supplyPictureSrc = bitmapUtils.getInternalImageFile(pictureName);
            if (supplyPictureSrc != null && supplyPictureSrc.exists()) {
              File supplyPictureDst = new File(tmpDir, pictureName);
              supplyPictureDst.createNewFile();
              if (copyFile(supplyPictureSrc, supplyPictureDst)) {
                supplyPictures.add(supplyPictureDst);
              }
            }
          }
          String arrayStr[] = {Long.toString(id),
              Long.toString(curCSV3.getLong(1)),
              curCSV3.getString(2), curCSV3.getString(3),
              curCSV3.getString(4), curCSV3.getString(5),
              pictureName};
          // add single row to CSV file
          csvWrite3.writeNext(arrayStr);
        }
        csvWrite3.close();
        // The three CSV paths come first, then one path per copied picture. With two pictures the
        // array holds five paths, with the pictures at indexes 3 and 4.
        String[] csv2zip = new String[3 + supplyPictures.size()];
        csv2zip[0] = carsFile.getAbsolutePath();
        csv2zip[1] = overhaulFile.getAbsolutePath();
        csv2zip[2] = suppliesFile.getAbsolutePath();
        int i = 3;
        for (File file : supplyPictures) {
          csv2zip[i++] = file.getAbsolutePath();
        }
        ZipUtils.zip(csv2zip, zipFile.getAbsolutePath());
        // The scratch directory is removed here only after a successful zip; after an error it
        // stays until the next createTmpBackupDir wipes it.
        if (tmpDir.exists()) {
          deleteDir(tmpDir);
        }

        // Only the file name is returned, for the success message; null signals failure to
        // onPostExecute.
        return fileName;
      } catch (Exception ex) {
        Timber.e(ex);
        return null;
      } finally {
        // Cursors and writers are closed on every path, including when an exception stops the export
        // part way.
        if (curCSV != null) curCSV.close();
        if (curCSV2 != null) curCSV2.close();
        if (curCSV3 != null) curCSV3.close();
        closeQuietly(csvWrite1);
        closeQuietly(csvWrite2);
        closeQuietly(csvWrite3);
      }
    }

    @Override
    protected void onPostExecute(String fileName) {
      hideProgress();
      // Also true for null, which doInBackground returns on any exception.
      if (TextUtils.isEmpty(fileName)) {
        // some kind of error 4 ex: no space left on device
        DialogUtils.showOkDialog(BackupActivity.this, R.string.export_csv_error);
      } else {
        DialogUtils.getDefaultBuilder(BackupActivity.this)
                .setTitle(R.string.download_backup_success)
                .setMessage(getString(R.string.export_csv_success, fileName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();// Close current Activity
                  }
                }).create().show();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar up arrow, enabled in onCreate, closes the screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * An empty child name makes this the external storage root itself. It is created if absent and
   * serves as the export destination.
   */
  private File getRootStorageDir() {
    File dir = new File(Environment.getExternalStorageDirectory(), "");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  private File createTmpBackupDir() {
    // The same path is used for import and export. An existing directory is deleted first, and the
    // second exists check then recreates it empty.
    File dir = new File(Environment.getExternalStorageDirectory(), FILENAME_EXPORT_TMP_DIR);
    if (dir.exists()) {
      deleteDir(dir);
    }
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Canonical paths resolve .. and symbolic links before the comparison. The separator is appended
   * so that a sibling such as CarService-backup.tmpX does not pass as inside
   * CarService-backup.tmp. If resolution fails, the file counts as outside.
   */
  private boolean isInsideDir(File dir, File file) {
    try {
      String dirPath = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(dirPath);
    } catch (IOException ex) {
      Timber.e(ex);
      return false;
    }
  }

  /**
   * Works depth first. listFiles returns null for a plain file, which ends the recursion, and each
   * directory is emptied before its own delete because File.delete removes only empty directories.
   * Failed deletes are ignored.
   */
  private void deleteDir(File dir) {
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        deleteDir(file);
      }
    }
    dir.delete();
  }

  /**
   * Files over 2 MiB (2,097,152 bytes) are refused before any buffer is allocated, which also
   * keeps the cast of the length to int in range.
   */
  public byte[] readFileIntoByteArray(File file) throws Exception {
    final long fileSize = file.length();
    // I guess two megabytes is enough
    if (fileSize > 1024 * 1024 * 2) {
      throw new IllegalArgumentException("File is too big - doesn't look like CarService image");
    }
    byte[] byteBuffer = new byte[(int) fileSize];
    InputStream inputStream = null;
    try {
      inputStream = new FileInputStream(file);
      // Only a -1 result from the single read, meaning end of stream before any byte, is treated
      // as an error. For an empty file the buffer has length 0, read returns 0, and an empty array
      // is returned.
      if (inputStream.read(byteBuffer) == -1) {
        throw new IOException("EOF reached while trying to read the whole file");
      }
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException ignored) {
      }
    }
    return byteBuffer;
  }

  @Override
  public boolean checkPermission(PermissionsCallback callback) {
    // Returns true only when the permission is already granted. In every other case it starts the
    // asking flow and returns false, and the caller's action then runs, if at all, from
    // onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, callback.getPermissionToCheck()) == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      // When the system says an explanation is due, a snackbar is shown first and the request
      // waits for its button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, callback.getPermissionToCheck())) {
        showPermissionRationale(callback);
      } else {
        requestForPermission(callback);
      }
    }
    return false;
  }

  private void showPermissionRationale(final PermissionsCallback callback) {
    // LENGTH_INDEFINITE keeps the explanation on screen until the user acts on it or it is
    // dismissed.
    final Snackbar snackbar = Snackbar.make(findViewById(R.id.container), callback.getRationaleResId(),
            Snackbar.LENGTH_INDEFINITE);

    snackbar.setAction(R.string.button_turn_on, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        requestForPermission(callback);
      }
    });
    snackbar.show();
  }

  private void requestForPermission(PermissionsCallback callback) {
    // The callback is stored before requesting so that the answer can be routed back to it by
    // request code.
    permissionCallbacks.put(callback.getRequestCode(), callback);
    ActivityCompat.requestPermissions(this, callback.getPermissionsToRequest(), callback.getRequestCode());
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                         @NonNull final int[] grantResults) {
    // Unknown codes are ignored. Only the first grant result is checked, since each callback is
    // treated as one permission.
    if (permissionCallbacks.containsKey(requestCode)) {
      PermissionsCallback callback = permissionCallbacks.get(requestCode);

      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        callback.onPermissionsGranted();
      } else {
        callback.onPermissionsRejectedOrCancelled();
        // After a denial the explanation is offered again only while the system still allows
        // asking; once the user chooses not to be asked again, this returns false and nothing is
        // shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, callback.getPermissionToCheck())) {
          // user might be interested to grant this permission in future
          showPermissionRationale(callback);
        }
      }
    }
  }

  /**
   * Opens the backup picker once storage access is granted; a refusal does nothing.
   */
  private final PermissionsCallback storagePermissionsCallback4Import = new StoragePermissionsCallback() {
    @Override
    public void onPermissionsGranted() {
      importCsv();
    }

    @Override
    public void onPermissionsRejectedOrCancelled() {

    }
  };

  /**
   * Starts the export once storage access is granted; a refusal does nothing.
   */
  private final PermissionsCallback storagePermissionsCallback4Export = new StoragePermissionsCallback() {
    @Override
    public void onPermissionsGranted() {
      exportCsv();
    }

    @Override
    public void onPermissionsRejectedOrCancelled() {

    }
  };

  /**
   * Copies in 2048-byte chunks until read reports end of stream. Returns false on any IOException
   * and true otherwise. FileOutputStream creates the destination or truncates an existing one.
   */
  private boolean copyFile(File src, File dst) {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(src);
      out = new FileOutputStream(dst);

      // Transfer bytes from in to out
      byte[] buf = new byte[2048];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
    } catch (IOException ex) {
      Timber.e(ex);
      return false;
    } finally {
      closeQuietly(in);
      closeQuietly(out);
    }
    return true;
  }

  /** Closes what was opened, if anything; a second close of a closed stream does nothing. */
  private static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      // Errors on close are logged rather than thrown, so the cleanup in the finally blocks can
      // carry on.
      try {
        closeable.close();
      } catch (IOException ex) {
        Timber.e(ex);
      }
    }
  }
}
