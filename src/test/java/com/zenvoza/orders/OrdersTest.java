/*
 * Helpers shared by the order-screen tests, in two groups. post sends a form-encoded POST to the
 * API and parses the JSON reply. otherUser, claimGift, myOrders, order, invite and doTask use it
 * to build server state, mostly for the user whose token is in application.token, so a login must
 * come first. The remaining helpers drive the UI by walking view trees for text, by using the
 * latest dialog, or by using fragment pages. openForm chains the publish button, the task list,
 * the optional works grid and the form, and waits wherever data loads later.
 */
package com.zenvoza.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvoza.AppTest;
import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.utils.application;
import com.zenvoza.view.footerListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the order screens' tests share: the home screen's entries to them, and the other users of
 * the service (their requests go straight to the server stand-in, as their own apps would send them).
 */
public abstract class OrdersTest extends AppTest {

    /** One request as another user's app sends it; returns the JSON reply. */
    protected static JsonObject post(String path, String... kv) throws Exception {
        // kv is read as name, value pairs, so ("id","login","token","t") becomes
        // "id=login&token=t". A trailing odd element is dropped because the loop needs i + 1 in
        // range, and only values are URL-encoded.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        // The base URL comes from the R.string.api_url resource, not application.apiUrl, so a test
        // that points application.apiUrl elsewhere still sends these requests to the resource URL.
        String api = RuntimeEnvironment.getApplication().getString(R.string.api_url);
        HttpURLConnection c = (HttpURLConnection) new URL(api + path).openConnection();
        c.setRequestMethod("POST");
        // Without setDoOutput the connection gives no output stream, and no body could be sent.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body must be written and closed before getInputStream, which sends the request and
        // waits for the reply.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // HttpURLConnection throws an IOException here for an error status, so a failed request
        // ends the test with an exception, not an assertion message.
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
        }
        // The reply must be a JSON object; an array or plain text makes getAsJsonObject throw.
        return new JsonParser().parse(bytes.toString("UTF-8")).getAsJsonObject();
    }

    /** Logs another user in (a new account on first use, invited by {@code shareId} if not empty); returns its token. */
    protected static String otherUser(String kwai, String shareId) throws Exception {
        // The same login call both creates and signs in: a new kwai id yields a new account, and a
        // non-empty shareid records the inviter.
        JsonObject r = post("myuser.php", "id", "login", "kwai_user", kwai, "shareid", shareId, "verfiterType", "0");
        // The whole reply is the assertion message, so a refusal shows the server's reason.
        assertTrue(r.toString(), r.get("msg").getAsBoolean());
        return r.get("token").getAsString();
    }

    /** The logged-in user claims the 300-point gift for naming a (new) friend, as UserFragment's binding box does. */
    protected static void claimGift() throws Exception {
        // A throwaway account is made only for its user id; its token is never used.
        String friend = post("myuser.php", "id", "login", "kwai_user", newKwai(), "verfiterType", "0").get("userid").getAsString();
        // spreadid is the new friend's id and token is the app's logged-in user, who receives the
        // gift.
        JsonObject r = post("myuser.php", "id", "bindingSpread", "spreadid", friend, "token", application.token);
        assertTrue(r.toString(), r.get("msg").getAsBoolean());
    }

    /** The logged-in user's orders, newest first (my works: act 1, my VIP orders: act 2). */
    protected static com.google.gson.JsonArray myOrders(String act) throws Exception {
        // end is always "0" here; order() takes element 0 of this data as the newest order.
        return post("listapi.php", "id", "getMyPhoto", "act", act, "end", "0", "token", application.token).getAsJsonArray("data");
    }

    /** The logged-in user places an order from another device (as acHSubscribe/acSubscribe send it); returns its id. */
    protected static int order(String sid, int num, boolean top, String... comments) throws Exception {
        // The first work from getKwaiPhoto is ordered; if that list is empty, get(0) throws.
        String work = post("myuser.php", "id", "getKwaiPhoto", "token", application.token).getAsJsonArray("data").get(0).getAsJsonObject().get("photoId").getAsString();
        // str is built by concatenation without escaping, so kwaiuser and the photo id must
        // contain no quote or backslash.
        String str = "{\"kwaiUserId\":\"" + application.kwaiuser + "\",\"photoId\":\"" + work + "\",\"photoImages\":\"img/photo_" + work + ".png\"}";
        com.google.gson.JsonArray cust = new com.google.gson.JsonArray();
        // Each custom comment goes as Base64 of its UTF-8 bytes, NO_WRAP so that no line breaks
        // end up inside the JSON array.
        for (String c : comments) cust.add(android.util.Base64.encodeToString(c.getBytes("UTF-8"), android.util.Base64.NO_WRAP));
        // A sid starting with "2" picks upKComm and the act "2" list; any other sid, such as "1",
        // picks upComm and act "1".
        boolean vip = sid.startsWith("2");
        JsonObject r = post("order/h_commpay.php", "id", vip ? "upKComm" : "upComm", "sid", sid, "num", Integer.toString(num), "top", top ? "1" : "0",
                "str", str, "custComm", cust.toString(), "token", application.token);
        assertTrue(r.toString(), r.get("msg").getAsBoolean());
        // The reply's id is not read; the newest order is fetched back instead, which assumes no
        // other order was placed for this user in between.
        return myOrders(vip ? "2" : "1").get(0).getAsJsonObject().get("id").getAsInt();
    }

    /** Friends the logged-in user invited sign up: 50 points each. */
    protected static void invite(int friends) throws Exception {
        // Each friend is a brand-new account whose shareid is the logged-in user's id, so each
        // counts as one new invite.
        for (int i = 0; i < friends; i++) otherUser(newKwai(), application.userid);
    }

    /** A new user takes a task of this type, does it and reports it done; the order matched must be {@code oid}. */
    protected static void doTask(String type, int oid) throws Exception {
        // A fresh user each time, so the task has never been taken by this account.
        String token = otherUser(newKwai(), "");
        JsonObject m = post("listapi.php", "id", "matchTask", "type", type, "small", "0", "token", token);
        assertTrue(m.toString(), m.get("msg").getAsBoolean());
        // Fails if another open order of the same type is matched before oid.
        assertEquals("the order matched", oid, m.get("id").getAsInt());
        String id = Integer.toString(oid);
        // verfiterTask must succeed before sendTask reports the task done, in that order.
        assertTrue(post("order/h_commpay.php", "id", "verfiterTask", "oid", id, "small", "0", "token", token).get("msg").getAsBoolean());
        JsonObject done = post("order/h_commpay.php", "id", "sendTask", "oid", id, "small", "0", "t1", "0", "t2", "0", "token", token);
        assertTrue(done.toString(), done.get("msg").getAsBoolean());
    }

    /** Clicks the home screen's "publish task" button (TaskFragment), not the grid's buttons of the same id. */
    protected static void clickPublish(acHome home) {
        // The publish button is searched among the gridview's siblings, because grid cells carry
        // the same R.id.button and home.findViewById could return one of them.
        ViewGroup parent = (ViewGroup) home.findViewById(R.id.gridview).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Every direct sibling with that id is clicked, not only the first.
            if (parent.getChildAt(i).getId() == R.id.button) parent.getChildAt(i).performClick();
        }
    }

    /**
     * Opens the order form for a publish tile as a user does: publish button, tile, then (for a
     * work task) the work at {@code work} in the works grid; waits until the form shows its details.
     */
    protected Activity openForm(acHome home, String tile, int work, Class<? extends Activity> form) throws Exception {
        clickPublish(home);
        Activity tasks = open(home, com.zenvoza.activity.acNewTask.class);
        // Gives the task list time to fill before clickRow searches it for the tile's text.
        run(300);
        clickRow(tasks.getWindow().getDecorView(), tile);
        Activity from = tasks;
        // A negative work skips the works grid, for tiles that lead straight to the form.
        if (work >= 0) {
            from = open(tasks, com.zenvoza.activity.acKwaiPhoto.class);
            AdapterView<?> grid = from.findViewById(R.id.gridview);
            // The works grid is expected to show exactly three cells before one is clicked.
            waitUntil(() -> grid.getChildCount() == 3);
            grid.getChildAt(work).findViewById(R.id.images).performClick();
        }
        Activity screen = open(from, form);
        TextView num = screen.findViewById(R.id.num_textview);
        // The label text appears in num_textview only after the form has loaded its details, so
        // returning earlier would give a half-filled screen.
        waitUntil(() -> num.getText().toString().contains("消耗"));
        return screen;
    }

    /** Opens a screen of the user centre's menus (grid R.id.grigview1 or R.id.grigview2, item position). */
    protected Activity openUserMenu(acHome home, int gridId, int position, Class<? extends Activity> expected) throws Exception {
        home.findViewById(R.id.navi_user).performClick();
        run(200);
        AdapterView<?> grid = home.findViewById(gridId);
        // The position is passed as both position and row id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return open(home, expected);
    }

    /** Clicks the row of an adapter view whose text contains {@code label}. */
    protected static void clickItem(AdapterView<?> list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(label)) {
                // Child indexes count from the first visible row, so with first visible position
                // 3, child 1 is adapter position 4.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, position);
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + text(list));
    }

    /** The view inside {@code root} whose own text is {@code label}. */
    protected static View viewWithText(View root, String label) {
        // Depth-first, parent before children, exact match of the whole text; the first match wins
        // and null means none.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(label)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = viewWithText(((ViewGroup) root).getChildAt(i), label);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Clicks the button of the dialog shown last whose text is {@code label}. */
    protected static void clickDialog(String label) {
        // Only the most recently shown dialog is searched, even if it has been dismissed since.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = viewWithText(dialog.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no " + label + " in dialog: " + dialogText());
        v.performClick();
    }

    /** Types into a field of the dialog shown last. */
    protected static void typeInDialog(int id, String s) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(s);
    }

    /** Clicks the row (of any list or grid on the screen) whose text contains {@code label}. */
    protected static void clickRow(View root, String label) {
        AdapterView<?> list = listWith(root, label);
        if (list == null) throw new AssertionError("no row " + label + " in " + text(root));
        clickItem(list, label);
    }

    private static AdapterView<?> listWith(View root, String label) {
        // Children are searched before the view itself, so the innermost AdapterView whose text
        // contains the label wins over any list that encloses it.
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            AdapterView<?> found = listWith(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return root instanceof AdapterView && text(root).contains(label) ? (AdapterView<?>) root : null;
    }

    /** The list of acPhoto's page shown by the given fragment class. */
    protected static footerListView pageList(Activity photo, Class<?> page) {
        // The first fragment of the given class is used; its view must already exist, or getView
        // returns null and the lookup throws.
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) photo).getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return f.getView().findViewById(R.id.listview);
        throw new AssertionError("no page " + page.getSimpleName());
    }
}
