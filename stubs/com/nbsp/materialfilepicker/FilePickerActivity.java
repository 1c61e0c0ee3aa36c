// Stand-in for the real MaterialFilePicker library, written for this app: it does only what the
// app calls (list matching files on external storage, return the chosen one's path).
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists every file under the external storage directory whose name fully matches the filter.
 * Choosing one finishes with RESULT_OK and the file's absolute path; Back finishes with
 * RESULT_CANCELED.
 */
public class FilePickerActivity extends Activity {

    /** Pattern string of the file name filter, set by MaterialFilePicker. */
    public static final String EXTRA_FILTER = "filter_pattern";

    private static final String RESULT_FILE_PATH = "result_file_path";

    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String filter = getIntent().getStringExtra(EXTRA_FILTER);
        collect(Environment.getExternalStorageDirectory(), Pattern.compile(filter == null ? ".*" : filter));

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paths));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra(RESULT_FILE_PATH, paths.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(listView);
    }

    private void collect(File dir, Pattern filter) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, filter);
            } else if (filter.matcher(child.getName()).matches()) {
                paths.add(child.getAbsolutePath());
            }
        }
    }
}
