package com.velralix.velralix_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, started once in this process and
 * emptied before each test. Each test starts as a fresh process would: the app's static state is
 * cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static StubServer server;
    Application app;

    @Before
    public void freshProcess() throws Exception {
        if (server == null) {
            server = new StubServer();
            server.start();
        }
        server.reset();
        // The app and the server read local time in this process. Making it mid-day keeps the
        // consults booked minutes from now on today at any hour.
        long hour = System.currentTimeMillis() / 3600000 % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
        app = RuntimeEnvironment.getApplication();
        Xidstory_main.xidid = Xidstory_main.xidpass = Xidstory_main.xidname = Xidstory_main.did = Xidstory_main.USER_ID = "";
        Xidstory_main.studentgubun = 0;
        Xidstory_main.myCookieStoremain = null;
        Xidstory_main.list = Xidstory_main.list1 = Xidstory_main.pblist = null;
        Bsangdam_main.sdid = Bsangdam_main.sdnm = Bsangdam_main.jidogubun = Bsangdam_main.sdalarm = "";
        Bsangdam_main.sangdamcookiestore = null;
        Bsangdam_main.catelist = Bsangdam_main.codelist = null;
        Bsangdam_res.seluserid = "";
    }

    /** The login state a process restart leaves: the screen it reopens logs in again itself. */
    static void restart() {
        Bsangdam_main.sdid = Bsangdam_main.sdnm = "";
        Bsangdam_main.sangdamcookiestore = null;
    }

    /** Signs in through the launcher's form, as a person does on the first start. */
    Xidstory_main signIn(String id, String pass, String name, boolean student) {
        Xidstory_main xm = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        ((EditText) xm.findViewById(R.id.xidinput)).setText(id);
        ((EditText) xm.findViewById(R.id.passinput)).setText(pass);
        ((EditText) xm.findViewById(R.id.nameinput)).setText(name);
        ((RadioButton) xm.findViewById(student ? R.id.studentbtn : R.id.professorbtn)).setChecked(true);
        xm.findViewById(R.id.loginbtn).performClick();
        // Bsangdam_main copies studentgubun when it loads, which in a fresh process is after this.
        Bsangdam_main.sdgubun = Xidstory_main.studentgubun;
        return xm;
    }

    Xidstory_main signInProfessor() {
        return signIn("prof01", "pass01", "김교수", false);
    }

    /** Signs in as prof01 and waits for the counseling home to log in and load the categories. */
    Bsangdam_main home() throws InterruptedException {
        signInProfessor();
        return openHome();
    }

    Bsangdam_main openHome() throws InterruptedException {
        final Bsangdam_main main = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        waitFor("the home screen", () -> main.sdmaintitle1.getText().toString().equals(Xidstory_main.xidname + "님"));
        return main;
    }

    /** Midnight of the day that is the given number of days from today, plus the given hours. */
    static long day(int days, double hours) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        c.add(java.util.Calendar.DATE, days);
        return c.getTimeInMillis() + (long) (hours * 3600000);
    }

    /** The intent of the last screen the app started, checked against the expected class. */
    Intent started(Class<? extends Activity> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) fail("no screen was started, expected " + type.getSimpleName());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen the app started last, with the intent the app gave it. */
    <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** Runs the main looper until the condition holds, as replies from the server arrive. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static String stamp(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date(millis));
    }

    /** A counseling request sent by another user's device, through the same protocol. */
    static JSONObject call(String user, String pass, String endpoint, JSONObject req) throws Exception {
        String cookie = post("b_login", new JSONObject().put("userid", user).put("usernm", pass), null, true);
        return new JSONObject(new kisa().sdecrypt(post(endpoint, req, cookie, false)));
    }

    private static String post(String endpoint, JSONObject req, String cookie, boolean wantCookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/bsangdam/" + endpoint).openConnection();
        c.setDoOutput(true);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("ikey=" + URLEncoder.encode(new kisa().sencrypt(req.toString()), "UTF-8")).getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Utils.CopyStream(c.getInputStream(), body);
        return wantCookie ? c.getHeaderField("Set-Cookie").split(";")[0] : body.toString("UTF-8");
    }

    /** Books a consult with the counselor's own device; returns its number. */
    static int book(String counselor, String pass, String client, long start, long end) throws Exception {
        return book(counselor, pass, client, start, end, 11);
    }

    static int book(String counselor, String pass, String client, long start, long end, int category) throws Exception {
        JSONObject reply = call(counselor, pass, "c_open_consult", new JSONObject().put("s_date", stamp(start)).put("e_date", stamp(end))
                .put("category", new JSONArray().put(category)).put("counselor_id", new JSONArray().put(counselor))
                .put("client_id", new JSONArray().put(client)).put("sync_yn", "N"));
        assertEquals("Ok", reply.getJSONObject("base").getString("msg"));
        return reply.getJSONObject("result").getInt("cc_num");
    }
}
