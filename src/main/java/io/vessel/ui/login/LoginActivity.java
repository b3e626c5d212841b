/*
 * Logs in against the backend and remembers the credentials. onCreate opens a DBManager for the
 * screen's lifetime and fills the fields from the stored user name and password. The button runs
 * LoginAsync, which posts the form off the main thread and yields the token or null. onPostExecute
 * then runs on the main thread: it keeps the token in Token, inserts or overwrites the stored
 * credentials, and replaces this screen with BatchActivity. Because that step writes to the
 * database, onDestroy cancels a running task before closing it; a cancelled AsyncTask skips
 * onPostExecute.
 */
package io.vessel.ui.login;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.vessel.BatchActivity;
import io.vessel.DBManager;
import io.vessel.R;
import io.vessel.data.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private DBManager dbManager;

    private EditText username;

    private EditText password;

    private LoginAsync login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        dbManager = new DBManager(this);
        dbManager.open();

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);

        // fill in the stored credentials
        Cursor userName = dbManager.fetchUserName();
        if (userName.getCount() > 0) {
            // Column 2 holds the stored value. It is read only when the query found a row.
            username.setText(userName.getString(2));
        }
        userName.close();
        Cursor userPassword = dbManager.fetchUserPassword();
        if (userPassword.getCount() > 0) {
            password.setText(userPassword.getString(2));
        }
        userPassword.close();

        // Each click starts a new task, and login keeps only the latest, so that is the one
        // onDestroy cancels.
        findViewById(R.id.login).setOnClickListener(view ->
                login = (LoginAsync) new LoginAsync().execute(username.getText().toString(), password.getText().toString()));
    }

    @Override
    protected void onDestroy() {
        // a login still running would write to the database that closes here
        if (login != null) {
            login.cancel(true);
        }
        dbManager.close();
        super.onDestroy();
    }

    private class LoginAsync extends AsyncTask<String, Integer, String>
    {
        /**
         * The credentials are kept in fields so that onPostExecute, which gets only the token, can
         * store the pair that was accepted.
         */
        private String user;
        private String pass;

        /**
         * credentials are the two strings given to execute, the user name first and the password
         * second.
         */
        protected String doInBackground(String[] credentials)
        {
            user = credentials[0];
            pass = credentials[1];
            HttpURLConnection con = null;

            try
            {
                con = (HttpURLConnection) BatchActivity.api("login").openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Both values are URL-encoded as UTF-8, so an & or = in them cannot split the
                // form; for example, the password a&b is sent as a%26b.
                String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8");
                // Closing the output stream ends the request body before the response is read.
                try (OutputStream out = con.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
                //read the token from the server
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    // The body is joined without line breaks and parsed as one JSON object. A
                    // missing "token" field throws JSONException, and the method then returns
                    // null.
                    StringBuilder buffer = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    return new JSONObject(buffer.toString()).getString("token");
                }
            }   catch (IOException | JSONException e) {
                // A refused login also ends here: getInputStream throws an IOException for an
                // error status such as 401. Wrong credentials and network failures therefore both
                // give null.
                e.printStackTrace();
            }   finally {
                if (con != null) {
                    // Runs on every path, including the return inside the try.
                    con.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String token) {

            super.onPostExecute(token);

            // refused, or the backend can't be reached
            if (token == null) {
                Toast toast = Toast.makeText(LoginActivity.this, "Login failed! Check the user, password and connection", Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // Kept in the process-wide Token singleton, where other code can read it after this
            // screen is gone.
            Token.getInstance().setToken(token);
            Cursor stored = dbManager.fetchUserName();
            // No stored row yet means a first login, so the pair is inserted; otherwise the stored
            // user name and password are overwritten.
            if (stored.getCount() == 0) {
                dbManager.insertUserDetails(user, pass);
            } else {
                dbManager.updateUserName(user);
                dbManager.updateUserPassword(pass);
            }
            stored.close();

            Intent switchActivityIntent = new Intent(LoginActivity.this, BatchActivity.class);
            // VesselTest expects exactly this int extra, sync = 1, on the started BatchActivity.
            switchActivityIntent.putExtra("sync", 1);
            startActivity(switchActivityIntent);
            // finish takes the login screen off the back stack, so going back from BatchActivity
            // does not return to it.
            finish();
        }
    }
}
