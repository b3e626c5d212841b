package io.vessel;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import io.vessel.data.ActiveBatch;

// the terms of one batch, whose id comes as the String extra "id"
public class DefinitionListActivity extends BaseActivity {

    // view binders, for the search's results too
    static final String[] from = {DatabaseHelper._ID, DatabaseHelper.TERM,};
    static final int[] to = new int[]{R.id.id, R.id.name,};

    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String batchId = getIntent().getStringExtra("id");
        // no batch chosen yet: choose one
        if (batchId == null) {
            startActivity(new Intent(this, BatchActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_batch);

        long batch = Long.parseLong(batchId);
        ActiveBatch.getInstance().setActiveBatch(batch);

        dbManager = new DBManager(this);
        dbManager.open();
        this.setTitle(dbManager.fetchBatchName(batch));

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(new SimpleCursorAdapter(this, R.layout.definition_record, dbManager.fetchDefinitionList(batch), from, to, 0));
        listView.setOnItemClickListener((parent, view, position, id) -> DefinitionActivity.open(this, id));
    }

    @Override
    protected void onDestroy() {
        // none was opened when no batch was chosen
        if (dbManager != null) {
            dbManager.close();
        }
        super.onDestroy();
    }
}
