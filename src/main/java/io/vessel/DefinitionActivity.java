/*
 * Shows every field of one stored definition. open starts this screen with a row's _id. onCreate
 * reads that row once through DBManager, copies it into the views and closes the cursor and
 * database again. A missing extra reads as id 0.
 */
package io.vessel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

// one definition, whose _id comes as the long extra "id"
public class DefinitionActivity extends BaseActivity {

    static void open(Activity from, long id) {
        Intent intent = new Intent(from, DefinitionActivity.class);
        intent.putExtra("id", id);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_definition);

        DBManager dbManager = new DBManager(this);
        dbManager.open();
        Cursor cursor = dbManager.fetchByID(getIntent().getLongExtra("id", 0));

        // The loop sends columns 2 to 6, in order, to these five views; column 2 (the term) also
        // becomes the title.
        int[] views = {R.id.term, R.id.full_name, R.id.link, R.id.title, R.id.description};
        for (int i = 0; i < views.length; i++) {
            ((TextView) findViewById(views[i])).setText(cursor.getString(i + 2));
        }
        this.setTitle(cursor.getString(2));
        cursor.close();
        dbManager.close();
    }
}
