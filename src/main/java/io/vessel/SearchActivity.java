/*
 * Lists the terms that match the typed text and fetches again through DBManager.fetch after every
 * edit. A missing "id" extra gives batchId -1, and every fetch gets that same value. The list
 * starts with the fetch for an empty string and binds rows the same way as DefinitionListActivity,
 * so a tap opens DefinitionActivity by the row's _id.
 */
package io.vessel;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

// searches the terms of the batch given as the long extra "id", or of all batches
public class SearchActivity extends BaseActivity {

    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The manager stays open for the screen's whole life, because each edit fetches through it
        // again.
        dbManager = new DBManager(this);
        dbManager.open();
        long batchId = getIntent().getLongExtra("id", -1);

        ListView listView = findViewById(R.id.list);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.definition_record, dbManager.fetch("", batchId), DefinitionListActivity.from, DefinitionListActivity.to, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> DefinitionActivity.open(this, id));

        ((EditText) findViewById(R.id.term)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                // changeCursor swaps in the new result and closes the previous cursor, so repeated
                // typing does not pile up open cursors.
                adapter.changeCursor(dbManager.fetch(s.toString(), batchId));
            }
        });
    }

    @Override
    protected void onDestroy() {
        dbManager.close();
        super.onDestroy();
    }
}
