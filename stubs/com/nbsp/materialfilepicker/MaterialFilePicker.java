// Stand-in for the real MaterialFilePicker library, written for this app: it does only what the
// app calls (activity, request code, file name filter, start).
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.regex.Pattern;

/**
 * Builds the request and opens FilePickerActivity for a result on the given activity.
 */
public class MaterialFilePicker {

    private Activity activity;
    private int requestCode;
    private Pattern filter;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * Files are listed when their whole name matches; only the pattern string is passed on, not
     * its flags.
     */
    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        if (filter != null) {
            intent.putExtra(FilePickerActivity.EXTRA_FILTER, filter.pattern());
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
