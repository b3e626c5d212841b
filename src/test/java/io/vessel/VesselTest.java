/*
 * Drives the app's screens under Robolectric against a separate HTTP backend process, started once
 * for the class; its address reaches the app through the vessel.api system property. Helpers build
 * activities through setup(), log in through the real login screen, and poll the main looper until
 * an AsyncTask's result shows. Each test checks what the screens show, which intents they start
 * and what the database keeps. The cases include an upgrade from an older schema and a backend
 * answer with no batches.
 */
package io.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import io.vessel.data.ActiveBatch;
import io.vessel.data.Token;
import io.vessel.ui.login.LoginActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The app's jobs through its own screens, against the backend stand-in (stubs/ApiServer.java) run as the README runs it
@RunWith(RobolectricTestRunner.class)
public class VesselTest {

    static Process api;

    @BeforeClass
    public static void startApi() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed again so the server
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server's source file with the java launcher of the JDK running the tests.
        // Errors are merged into standard output, so the readLine below sees whichever comes
        // first.
        api = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", "" + port).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which it does only after start, so no
        // test sends a request before the port is bound.
        new BufferedReader(new InputStreamReader(api.getInputStream())).readLine();
        // Points the app's API calls at this server. The sync test swaps the property to another
        // server for a while and then restores it.
        System.setProperty("vessel.api", "http://127.0.0.1:" + port + "/api/");
    }

    @AfterClass
    public static void stopApi() {
        api.destroy();
    }

    // idles the main looper until an AsyncTask's result shows
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds. When time runs out it returns quietly and
        // lets the next assertion report the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Work posted to the main thread, such as onPostExecute, runs only when the looper is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass replaces whatever component the intent named, so an intent taken from
        // getNextStartedActivity can be replayed on a chosen class. setup() brings the activity
        // through creation to visible.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    static Intent login(String user, String password) throws InterruptedException {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Counting toasts, rather than testing for any toast, keeps a failure toast from an
        // earlier login from ending this wait.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.login).performClick();
        // Stops when the login screen finishes on success or a new toast appears on failure.
        await(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        // null after a failed login, since nothing was started.
        return shadowOf(login).getNextStartedActivity();
    }

    static BatchActivity synced() throws InterruptedException {
        // Logs in with accepted credentials, opens BatchActivity with the started intent, and
        // waits until the list shows rows.
        BatchActivity batches = start(BatchActivity.class, login("demo", "vessel123"));
        await(() -> rows(batches).size() > 0);
        return batches;
    }

    // the names that a list of definition_record shows
    static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.list);
        // populateItems lays out the adapter's rows as children, so the loop below can read them;
        // only laid-out children are counted.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void loginRefusesAWrongPasswordAndStoresTheAcceptedCredentials() throws Exception {
        // A wrong password starts nothing and shows the failure toast.
        assertNull(login("demo", "wrong"));
        assertEquals("Login failed! Check the user, password and connection", ShadowToast.getTextOfLatestToast());

        Intent next = login("demo", "vessel123");
        assertEquals(BatchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("sync", 0));
        assertTrue(Token.getInstance().getToken().length() > 0);
        LoginActivity again = start(LoginActivity.class, new Intent());
        assertEquals("demo", text(again, R.id.username));
        assertEquals("vessel123", text(again, R.id.password));

        // a later login replaces the stored credentials
        login("second", "batch456");
        // A new login screen reads the stored pair again, so these checks prove that the second
        // login overwrote the first.
        again = start(LoginActivity.class, new Intent());
        assertEquals("second", text(again, R.id.username));
        assertEquals("batch456", text(again, R.id.password));
    }

    @Test
    public void syncListsTheBatchesOnceAndKeepsThemWhenRefused() throws Exception {
        BatchActivity batches = synced();
        assertEquals(List.of("Databases", "Electronics", "Networking"), rows(batches));

        ListView list = batches.findViewById(R.id.list);
        // A successful resync sets a new adapter. The wait ends on adapter identity because the
        // shown names stay the same.
        ListAdapter before = list.getAdapter();
        shadowOf(batches).clickMenuItem(R.id.sync);
        await(() -> list.getAdapter() != before);
        assertEquals(List.of("Databases", "Electronics", "Networking"), rows(batches));
        // The backend never issued this token, so getbatch answers 401. The app reports it as a
        // general sync error and keeps the stored batches.
        Token.getInstance().setToken("refused");
        shadowOf(batches).clickMenuItem(R.id.sync);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error on sync! General error", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Databases", "Electronics", "Networking"), rows(batches));

        // an answer without the batches keeps what the last sync stored
        HttpServer partial = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        partial.createContext("/api/getbatch", ex -> {
            // 19 is the exact byte length of the body written below, as sendResponseHeaders
            // expects.
            ex.sendResponseHeaders(200, 19);
            ex.getResponseBody().write("{\"definitions\": []}".getBytes());
            ex.close();
        });
        partial.start();
        String backend = System.getProperty("vessel.api");
        // Sends only the next sync to this server. The original URL is restored before the
        // assertions.
        System.setProperty("vessel.api", "http://127.0.0.1:" + partial.getAddress().getPort() + "/api/");
        int toasts = ShadowToast.shownToastCount();
        shadowOf(batches).clickMenuItem(R.id.sync);
        // Any new toast ends the wait, whatever its text.
        await(() -> ShadowToast.shownToastCount() > toasts);
        System.setProperty("vessel.api", backend);
        partial.stop(0);
        // A newly started screen reads the database, so this shows what is stored, not the old
        // list.
        assertEquals(List.of("Databases", "Electronics", "Networking"), rows(start(BatchActivity.class, new Intent())));

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(batches).getNextStartedActivity();
        assertEquals(DefinitionListActivity.class.getName(), next.getComponent().getClassName());
        // The first row, Databases, has id 3, passed as the String extra that
        // DefinitionListActivity parses.
        assertEquals("3", next.getStringExtra("id"));
    }

    @Test
    public void aBatchShowsItsTermsAndATermItsDefinition() throws Exception {
        // the app updated over a database of an earlier version, whose definitions had no batch
        SQLiteDatabase earlier = RuntimeEnvironment.getApplication().openOrCreateDatabase("VESSEL.DB", 0, null);
        // A version-2 schema in which DEFINITIONS has no batch column. The sync and the batch list
        // below pass only if the app's own open upgrades it.
        earlier.execSQL("create table DEFINITIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT, term TEXT, full_name TEXT, link TEXT, title TEXT, description TEXT)");
        earlier.execSQL("create table KVP(_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)");
        earlier.setVersion(2);
        earlier.close();
        synced();
        // Batch 1 is Networking, and its three terms are shown.
        DefinitionListActivity definitions = start(DefinitionListActivity.class, new Intent().putExtra("id", "1"));
        assertEquals("Networking", definitions.getTitle());
        assertEquals(List.of("DNS", "TCP", "UDP"), rows(definitions));
        // Opening a batch's list records it as the active batch.
        assertEquals(1, ActiveBatch.getInstance().getActiveBatch());

        shadowOf((ListView) definitions.findViewById(R.id.list)).performItemClick(0);
        DefinitionActivity definition = start(DefinitionActivity.class, shadowOf(definitions).getNextStartedActivity());
        assertEquals("DNS", text(definition, R.id.term));
        assertEquals("Domain Name System", text(definition, R.id.full_name));
        assertEquals("https://en.wikipedia.org/wiki/Domain_Name_System", text(definition, R.id.link));
        assertEquals("Naming", text(definition, R.id.title));
        assertEquals("The system that maps host names to addresses.", text(definition, R.id.description));

        // Without an "id" extra, the list screen sends the user to BatchActivity and finishes.
        DefinitionListActivity unchosen = start(DefinitionListActivity.class, new Intent());
        assertTrue(unchosen.isFinishing());
        assertEquals(BatchActivity.class.getName(), shadowOf(unchosen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFindsTermsInAllBatchesOrInOne() throws Exception {
        synced();
        SearchActivity all = start(SearchActivity.class, new Intent());
        // The empty search text matches all seven stored terms.
        assertEquals(7, rows(all).size());
        ((EditText) all.findViewById(R.id.term)).setText("l");
        // Matching ignores case: "l" finds LED and SQL as well as law.
        assertEquals(List.of("LED", "Ohm's law", "SQL"), rows(all));
        ((EditText) all.findViewById(R.id.term)).setText("m's");
        assertEquals(List.of("Ohm's law"), rows(all));

        // Here the batch is a long extra, unlike the String extra of DefinitionListActivity. In
        // batch 3 only SQL matches "l".
        SearchActivity inBatch = start(SearchActivity.class, new Intent().putExtra("id", 3L));
        ((EditText) inBatch.findViewById(R.id.term)).setText("l");
        assertEquals(List.of("SQL"), rows(inBatch));
    }

    @Test
    public void eachMenuItemOpensItsScreen() throws Exception {
        synced();
        DefinitionListActivity screen = start(DefinitionListActivity.class, new Intent().putExtra("id", "2"));
        // The PopupMenu only supplies an empty Menu; onCreateOptionsMenu fills it.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.list)).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertEquals(6, menu.size());

        // Each row holds the menu item, the screen it should start, an extra's key and that
        // extra's expected value. null means the extra is absent.
        Object[][] expected = {
            {R.id.searchinbatch, SearchActivity.class, "id", 2L},
            {R.id.viewbatch, DefinitionListActivity.class, "id", "2"},
            {R.id.batch, BatchActivity.class, "id", null},
            {R.id.search, SearchActivity.class, "id", null},
            {R.id.logout, LoginActivity.class, "id", null},
            {R.id.sync, BatchActivity.class, "sync", 1},
        };
        for (Object[] item : expected) {
            shadowOf(screen).clickMenuItem((Integer) item[0]);
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            // getExtras is null when the intent carries no extras, so such rows compare against
            // null.
            assertEquals(item[3], next.getExtras() == null ? null : next.getExtras().get((String) item[2]));
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void updateAndDeleteChangeOnlyTheRowTheyName() {
        // Works on the database directly, with no login or sync; open returns the manager itself.
        DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
        db.insert(1, "TCP", "", "", "", "");
        db.insert(1, "UDP", "", "", "", "");
        Cursor first = db.fetch("TCP", 1);
        // Column 0 is the _id that update and delete take.
        long id = first.getLong(0);
        db.update(id, 1, "TCP/IP", "Internet protocol suite", "", "", "");
        // Only the row with that id changes; UDP keeps its term.
        assertEquals(List.of("TCP/IP", "UDP"), terms(db.fetchDefinitionList(1)));
        db.delete(id);
        assertEquals(List.of("UDP"), terms(db.fetchDefinitionList(1)));
    }

    static List<String> terms(Cursor cursor) {
        List<String> terms = new ArrayList<>();
        // moveToFirst is false for an empty cursor, which gives an empty list. Column 1 is read as
        // the term.
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            terms.add(cursor.getString(1));
        }
        return terms;
    }
}
