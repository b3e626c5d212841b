/*
 * Shows the batches stored in the local database and can replace them, together with their
 * definitions, with a fresh download from the backend. onCreate opens a DBManager, binds the batch
 * cursor to the list and starts a sync when the intent carries sync=1. GetDataAsync fetches the
 * "getbatch" endpoint off the UI thread with the stored bearer token. Its onPostExecute then
 * parses the answer on the UI thread, clears and refills both tables, and swaps in a new adapter
 * through reloadList. The DBManager is opened in onCreate and closed in onDestroy, and the running
 * download is cancelled before that close.
 */
package io.vessel;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vessel.data.Batch;
import io.vessel.data.Definition;
import io.vessel.data.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchActivity extends BaseActivity {

    // DBManager
    private DBManager dbManager;

    // ListView showing records
    private ListView listView;

    // view binders
    final String[] from = {DatabaseHelper.BATCH_ID, DatabaseHelper.TITLE,};
    /**
     * The two arrays pair up by position, so BATCH_ID is shown in R.id.id and TITLE in R.id.name.
     * The click handler reads the batch id back from that R.id.id text. SimpleCursorAdapter also
     * needs an _id column, which fetchBatchList selects.
     */
    final int[] to = new int[]{R.id.id, R.id.name,};

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch);

        dbManager = new DBManager(this);
        // open must come before fetchBatchList, because DBManager's database field stays null
        // until open sets it.
        dbManager.open();
        this.setTitle("SELECT BATCH");


        Cursor cursor = dbManager.fetchBatchList();


        // show all batches from database
        listView = findViewById(R.id.list);

        // Flag 0 turns off automatic requery, so the list only changes when reloadList installs a
        // new cursor.
        adapter = new SimpleCursorAdapter(this, R.layout.definition_record, cursor, from, to, 0);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        listView.setDivider(null);

        //When the sync param is provided, launch the sync
        int sync = getIntent().getIntExtra("sync",0);

        // The extra defaults to 0 when it is absent, so a plain launch only shows what is already
        // stored.
        if(sync == 1) {
            this.syncData();
        }


        // OnCLickListiner For List Items
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView idTextView = view.findViewById(R.id.id);

                // This is the server batch id shown in the row, not the row's local _id that
                // arrives as the id parameter. It is passed on as a String.
                String batchId = idTextView.getText().toString();

                Intent intent = new Intent(getApplicationContext(), DefinitionListActivity.class);
                intent.putExtra("id", batchId);
                startActivity(intent);

            }
        });
    }

    // the backend's address is a setting: the system property vessel.api
    public static URL api(String path) throws MalformedURLException {
        // The path is appended as it is, so the base must end in a slash: api("getbatch") gives
        // the base followed by "getbatch". The property is read again on every call.
        return new URL(System.getProperty("vessel.api", "https://app-api.example/api/") + path);
    }

    private SimpleCursorAdapter adapter;
    /**
     * The new cursor and adapter are put in place before the previous cursor is closed, so the
     * list is never bound to a closed cursor.
     */
    private void reloadList() {
        Cursor cursor = dbManager.fetchBatchList();
        Cursor previous = adapter.getCursor();
        adapter = new SimpleCursorAdapter(this, R.layout.definition_record, cursor, from, to, 0);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        previous.close();
    }

    /**
     * Takes no input and yields the whole response body as a String, or null when the request
     * failed.
     */
    private class GetDataAsync extends AsyncTask<Void, Integer, String>
    {
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected String doInBackground(Void[] objects)
        {
            Token token = Token.getInstance();

            HttpURLConnection con = null ;
            BufferedReader reader = null;

            try
            {
                URL url = api("getbatch");
                con = (HttpURLConnection) url.openConnection();
                // The Authorization header has to be set before connect, because request
                // properties cannot be changed once the connection is open.
                con.setRequestProperty("Authorization", "Bearer " + token.getToken());
                con.connect();
                //read the result from the server
                InputStream stream = con.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));


                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null)
                {
                    // Each line gets its newline back, so the body keeps its line breaks; readLine
                    // strips them.
                    buffer.append(line+"\n");
                    Log.d("Response: ", "> " + line);   // logs each line of the response

                }

                // Returning from inside the try still runs the finally block, so the connection
                // and reader are released on success too.
                return buffer.toString();


            }   catch (MalformedURLException e) {
                // A failure falls through to the null return at the end. An error status also
                // lands here, because getInputStream throws an IOException for it.
                e.printStackTrace();
            }   catch (IOException e) {
                e.printStackTrace();
            }   finally {
                if (con != null) {
                    con.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // the download failed, nothing to parse
            if (result == null) {
                Toast toast = Toast.makeText(BatchActivity.this, "Error on sync! General error", Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                ObjectMapper mapper = new ObjectMapper();
                // A missing "definitions" or "batches" key throws a JSONException, which shows the
                // general error toast. Both lists are parsed before anything is deleted.
                List<Definition> list = mapper.readValue(jsonObject.getString("definitions"), new TypeReference<List<Definition>>(){});

                List<Batch> listBatches = mapper.readValue(jsonObject.getString("batches"), new TypeReference<List<Batch>>(){});

                // the answer parsed whole: now replace what the last sync stored
                dbManager.clearData();


                // Definitions are inserted first, then batches. Only the batch table feeds this
                // screen's list, which reloadList refreshes last.
                for (int i=0;i<list.size();i++){
                    Definition def = list.get(i);
                    dbManager.insert(def.batch_id, def.term, def.full_name, def.link, def.title, def.description);
                }

                for (int i=0;i<listBatches.size();i++) {
                    Batch batch = listBatches.get(i);
                    dbManager.insertBatch(batch.id, batch.title);
                }
                reloadList();


            } catch (JSONException e) {
                // Raised by a body that is not a JSON object or that lacks one of the two keys.
                Toast toast = Toast.makeText(BatchActivity.this, "Error on sync! General error", Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            } catch (JsonMappingException e) {
                // JsonMappingException extends JsonProcessingException, so its catch must come
                // before the broader one or the code does not compile.
                Toast toast = Toast.makeText(BatchActivity.this, "Error on sync! Mapping error", Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            } catch (JsonProcessingException e) {
                Toast toast = Toast.makeText(BatchActivity.this, "Error on sync! Processing error", Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }

        }
    }

    private void syncData()
    {
        // An AsyncTask can be executed only once, so each sync builds a new task. The field keeps
        // the most recent one for onDestroy.
        downloader = new GetDataAsync();
        downloader.execute();
    }

    private GetDataAsync downloader;

    @Override
    protected void onDestroy() {
        // a sync still running would write to the database that closes here
        if (downloader != null) {
            // cancel(true) interrupts the background thread. AsyncTask then calls onCancelled
            // instead of onPostExecute, so no inserts follow the close below.
            downloader.cancel(true);
        }
        dbManager.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.sync) {
            syncData();

            // Runs the sync in place and returns false without calling super, so BaseActivity's
            // sync branch, which would reset the active batch and restart this screen, is skipped.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

}
