/*
 * Gives every screen that extends it the shared options menu and turns each menu choice into a
 * move to another screen. The ActiveBatch singleton holds the state the screens share: most
 * choices reset it to 0 before leaving, while searchinbatch and viewbatch read it and pass it on
 * as an "id" extra only when it is above 0.
 */
package io.vessel;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import io.vessel.data.ActiveBatch;
import io.vessel.ui.login.LoginActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        // Sync reopens BatchActivity with the extra sync=1, which its onCreate reads to start a
        // download, and finish drops this screen from the back stack.
        if (id == R.id.sync) {
            ActiveBatch.getInstance().setActiveBatch(0L);
            Intent switchActivityIntent = new Intent(this, BatchActivity.class);
            switchActivityIntent.putExtra("sync", 1);
            startActivity(switchActivityIntent);
            finish();
        }
        if (id == R.id.logout) {
            ActiveBatch.getInstance().setActiveBatch(0L);
            Intent switchActivityIntent = new Intent(this, LoginActivity.class);
            startActivity(switchActivityIntent);
            finish();
        }
        // Unlike sync, logout and search, this choice does not call finish, so the current screen
        // stays under the batch list.
        if (id == R.id.batch) {
            ActiveBatch.getInstance().setActiveBatch(0L);
            Intent switchActivityIntent = new Intent(this, BatchActivity.class);
            startActivity(switchActivityIntent);
        }
        if (id == R.id.search) {
            ActiveBatch.getInstance().setActiveBatch(0L);
            Intent switchActivityIntent = new Intent(this, SearchActivity.class);
            startActivity(switchActivityIntent);
            finish();
        }
        if(id == R.id.searchinbatch) {
            Intent switchActivityIntent = new Intent(this, SearchActivity.class);
            long activeBatch =  ActiveBatch.getInstance().getActiveBatch();
            if(activeBatch > 0) {
                switchActivityIntent.putExtra("id", activeBatch);

            }
            startActivity(switchActivityIntent);
        }
        if(id == R.id.viewbatch) {
            Intent switchActivityIntent = new Intent(this, DefinitionListActivity.class);
            long activeBatch =  ActiveBatch.getInstance().getActiveBatch();
            if(activeBatch > 0) {
                // SearchActivity gets the batch id as a long, but DefinitionListActivity gets it
                // as a String, the same type BatchActivity's list click sends to that screen.
                switchActivityIntent.putExtra("id", Long.toString(activeBatch));

            }
            startActivity(switchActivityIntent);
        }

        // The branches are separate ifs, not else-ifs, and each one falls through to here, so the
        // return value always comes from AppCompatActivity.
        return super.onOptionsItemSelected(item);
    }
}
