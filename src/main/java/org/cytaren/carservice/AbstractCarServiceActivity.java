/*
 * Base activity that opens the app's SQLite database when created, hands out lazily cached
 * greenDAO DAOs and an analytics tracker, manages one non-cancelable progress dialog, and runs the
 * runtime-permission flow. A subclass calls checkPermission with a PermissionsCallback. If the
 * permission is missing, either a rationale snackbar is shown, whose action sends the request, or
 * the request goes out directly. The callback is stored by its request code, so
 * onRequestPermissionsResult can route the grant or rejection back to it.
 */
package org.cytaren.carservice;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.HashMap;

import org.cytaren.carservice.db.CarDao;
import org.cytaren.carservice.db.CarServiceOpenHelper;
import org.cytaren.carservice.db.DaoMaster;
import org.cytaren.carservice.db.DaoSession;
import org.cytaren.carservice.db.OverhaulDao;
import org.cytaren.carservice.db.SuppliesDao;
import org.cytaren.carservice.permissions.PermissionsCallback;

public abstract class AbstractCarServiceActivity extends AppCompatActivity {

    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private CarDao carDao;
    private OverhaulDao overhaulDao;
    private SuppliesDao suppliesDao;

    private ProgressDialog progress;
    private Tracker tracker;
    /**
     * Keyed by request code. A later request with the same code replaces the earlier callback, and
     * entries are never removed.
     */
    private HashMap<Integer, PermissionsCallback> permissionCallbacks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDb();
    }

    protected void initDb() {
        CarServiceOpenHelper helper = new CarServiceOpenHelper(this, "carservice-db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        // With identity scope None, the session keeps no entity cache, so each query builds fresh
        // entity objects.
        daoSession = daoMaster.newSession(IdentityScopeType.None);
    }

    protected SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Depends on initDb having run in onCreate; called earlier, daoSession is still null and this
     * throws NullPointerException.
     */
    protected CarDao getCarDao() {
        if (carDao == null) {
            carDao = daoSession.getCarDao();
        }
        return carDao;
    }

    protected OverhaulDao getOverhaulDao() {
        if (overhaulDao == null) {
            overhaulDao = daoSession.getOverhaulDao();
        }
        return overhaulDao;
    }

    protected SuppliesDao getSuppliesDao() {
        if (suppliesDao == null) {
            suppliesDao = daoSession.getSuppliesDao();
        }
        return suppliesDao;
    }

    @Override
    protected void onPause() {
        // Dismissing here keeps the dialog from outliving the activity's window once it leaves the
        // foreground.
        hideProgress();
        super.onPause();
    }

    protected void showProgress(@StringRes int progressResId) {
        // Only one dialog exists at a time; while one is showing, a second call is ignored along
        // with its message.
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(progressResId));
            progress.setCancelable(false);
            progress.show();
        }
    }

    protected void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    protected Tracker getTracker() {
        if (tracker == null) {
            tracker = ((CarServiceApplication) getApplication()).getDefaultTracker();
        }
        return tracker;
    }


    /**
     * Returns true only when the permission is already granted. False means a request or rationale
     * is now pending, and the outcome reaches the callback later.
     */
    public boolean checkPermission(final PermissionsCallback callback) {
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, callback.getPermissionToCheck()) ==
                PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    callback.getPermissionToCheck())) {
                showPermissionRationale(callback);
            } else {
                requestForPermission(callback);
            }
        }
        return hasPermission;
    }

    private void showPermissionRationale(final PermissionsCallback callback) {
        // Needs a view with id container in the current layout. The snackbar stays until its
        // action is tapped.
        Snackbar.make(findViewById(R.id.container), callback.getRationaleResId(),
                Snackbar.LENGTH_INDEFINITE).setAction(R.string.button_turn_on,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestForPermission(callback);
                    }
                }
        ).show();
    }


    private void requestForPermission(PermissionsCallback callback) {
        permissionCallbacks.put(callback.getRequestCode(), callback);
        ActivityCompat.requestPermissions(this,
                callback.getPermissionsToRequest(),
                callback.getRequestCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for request codes never registered here are ignored.
        if (permissionCallbacks.containsKey(requestCode)) {
            PermissionsCallback callback = permissionCallbacks.get(requestCode);
            // Only the first grant result decides the outcome, even when several permissions were
            // requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionsGranted();
            } else {
                callback.onPermissionsRejectedOrCancelled();
                // Shows the rationale again after a denial, offering a retry; once the user has
                // chosen not to be asked again, this check is false and nothing more is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, callback.getPermissionToCheck())) {
                    showPermissionRationale(callback);
                }
            }
        }
    }
}
