/*
 * Runs EPDService against a local PostServer listening on the port named by the ServiceURL
 * meta-data. The checks cover the files it receives, the posted state left in the database and the
 * notifications. The server is started before and stopped after every test. Alarms come from
 * EPDAlarmBroadcastReceiver.setAlarm and are fired by hand. run() then completes the service start
 * on the service's own worker looper. Signing, posting and aging are written straight to the
 * database, so each BOL can be put in the state a case needs.
 */
package com.galritra.na.epod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galritra.na.epod.async.EPDAlarmBroadcastReceiver;
import com.galritra.na.epod.async.EPDService;
import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import postserver.PostServer;

/**
 * Posting to the server's replacement (stubs/server), running on the port of the ServiceURL
 * meta-data, and the scheduled jobs from their alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * The server accepts only posts that match this passphrase; a server started with another one
     * refuses them.
     */
    private static final String PASSPHRASE = "YOUR_PASSPHRASE";
    /**
     * Signature contents are arbitrary bytes, not images: only what arrives is compared with what
     * was written.
     */
    private static final byte[] DRIVER_PNG = "driver signature".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CUSTOMER_PNG = "customer signature".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The server writes one directory per BOL number here, holding bol.json and the signature
     * files.
     */
    private Path received;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        received = tmp.newFolder("received").toPath();
        // Taking the meta-data's port makes the service's configured address reach this server.
        server = PostServer.start(serverPort(), received, PASSPHRASE);
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0);
    }

    private int serverPort() throws Exception {
        String url = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString("com.galritra.na.epod.ServiceURL");
        return new URL(url).getPort();
    }

    /** Starts the service with this intent and waits until its worker thread has handled it. */
    private void run(Intent intent) {
        // Only create() runs first, so the private worker looper exists; startCommand queues the
        // intent on it, idle() runs it to the end, and destroy() stops the service.
        ServiceController<EPDService> service = Robolectric.buildService(EPDService.class, intent).create();
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        service.startCommand(0, 1);
        shadowOf(worker).idle();
        service.destroy();
    }

    private Intent postOne(long id) {
        // The id travels as a string extra.
        return new Intent(ctx, EPDService.class).setAction(EPDService.ACTION_POST_ONE)
            .putExtra(EPDService.BOL_ID, String.valueOf(id));
    }

    private void setting(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(key), value).commit();
    }

    /** Fires the alarm with this interval as the system does and returns the service start it makes. */
    private Intent fireAlarm(long seconds) {
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are told apart by their repeat interval: 600 seconds matches 600000 ms. The
            // intent saved in the alarm's PendingIntent goes to the receiver as the system would
            // deliver it.
            if (alarm.getIntervalMs() == seconds * 1000) {
                new EPDAlarmBroadcastReceiver().onReceive(ctx, shadowOf(alarm.operation).getSavedIntent());
                // The resulting service start is consumed and returned; if no alarm matches, the
                // loop ends in an AssertionError.
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
        }
        throw new AssertionError("no alarm every " + seconds + " s");
    }

    private long storeBol(String number) throws EPDException {
        return TestBols.store(ctx, TestBols.BARCODE.replace("BOL100", number));
    }

    private void writeFile(String name, byte[] content) throws Exception {
        // Files go to the app's files directory, where the deletion checks below look them up.
        try (FileOutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content);
        }
    }

    private long driverSigned(String number) throws Exception {
        long id = storeBol(number);
        TestBols.signByDriver(ctx, id);
        writeFile(EPDBol.getDriverSignatureFileName(id), DRIVER_PNG);
        return id;
    }

    private void signByCustomer(long id) throws Exception {
        // Columns are written by name, so these must match the bol table.
        ContentValues values = new ContentValues();
        values.put("customer_name", "Ann Customer");
        values.put("customer_signed", 1);
        values.put("customer_signed_time", "2026-12-01T15:00:00-0600");
        new EPDDbHelper(ctx).updateBol(id, values);
        writeFile(EPDBol.getCustomerSignatureFileName(id), CUSTOMER_PNG);
    }

    private void setPosted(long id, int posted) {
        ContentValues values = new ContentValues();
        // A value of 1 reads back through posted() as driver posted and 2 as customer posted.
        values.put("posted", posted);
        new EPDDbHelper(ctx).updateBol(id, values);
    }

    /** Moves the row's last update this many seconds into the past. */
    private void age(long id, int seconds) {
        // For example, age(id, 7200) sets updated to two hours before now, in EPDUtil's ISO 8601
        // form; the raw SQL changes that column alone.
        Calendar then = Calendar.getInstance();
        then.add(Calendar.SECOND, -seconds);
        SQLiteDatabase db = new EPDDbHelper(ctx).getWritableDatabase();
        db.execSQL("update bol set updated = ? where _id = ?", new Object[] { EPDUtil.getIso8601String(then), id });
        db.close();
    }

    private int posted(long id) throws EPDException {
        EPDBol bol = new EPDDbHelper(ctx).readBol(id);
        // 2 when the customer signature is posted, else 1 when the driver's is, else 0.
        return bol.isCustomerSignaturePosted() ? 2 : bol.isDriverSignaturePosted() ? 1 : 0;
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private HashSet<String> receivedBols() {
        // Names of the BOL directories the server has created.
        return new HashSet<>(Arrays.asList(received.toFile().list()));
    }

    @Test
    public void postOneSendsTheDriverThenTheCustomerSignature() throws Exception {
        long id = driverSigned("BOL100");
        // Only the driver has signed, so this post sends bol.json and d<id>.png without any
        // customer file and marks the driver part posted.
        run(postOne(id));

        Path bol = received.resolve("BOL100");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(bol.resolve("bol.json")), StandardCharsets.UTF_8));
        assertEquals("BOL100", json.getString("bol_no"));
        assertEquals("Joe Driver", json.getString("driver_name"));
        assertArrayEquals(DRIVER_PNG, Files.readAllBytes(bol.resolve("d" + id + ".png")));
        assertFalse(Files.exists(bol.resolve("c" + id + ".png")));
        assertEquals(1, posted(id));
        // The title is the BOL label and number; the text says the origin signature went in.
        Notification sent = notifications().get(0);
        assertEquals(ctx.getString(R.string.w_BOL) + " BOL100", title(sent));
        assertEquals(ctx.getString(R.string.notification_orig_submitted),
            sent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        signByCustomer(id);
        // After the customer signs, posting again adds c<id>.png, rewrites bol.json with
        // customer_signed true and marks the BOL fully posted.
        run(postOne(id));
        assertArrayEquals(CUSTOMER_PNG, Files.readAllBytes(bol.resolve("c" + id + ".png")));
        assertTrue(new JSONObject(new String(Files.readAllBytes(bol.resolve("bol.json")), StandardCharsets.UTF_8))
            .getBoolean("customer_signed"));
        assertEquals(2, posted(id));
        // There is still one notification, now with the destination text, so the second notice
        // takes the place of the first.
        assertEquals(1, notifications().size());
        assertEquals(ctx.getString(R.string.notification_dest_submitted),
            notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void refusedPostLeavesTheBolUnposted() throws Exception {
        // A server with another passphrase refuses the post: nothing is received, nothing is
        // marked posted and no notification appears.
        server.stop(0);
        server = PostServer.start(serverPort(), received, "another passphrase");
        long id = driverSigned("BOL100");
        run(postOne(id));

        assertEquals(0, posted(id));
        assertTrue(receivedBols().isEmpty());
        assertTrue(notifications().isEmpty());

        // A refusal without a body, and an address that is no URL, are failed posts too.
        server.stop(0);
        // A bare server on the same port that answers 500 with no body, the -1 length.
        server = HttpServer.create(new InetSocketAddress("localhost", serverPort()), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        run(postOne(id));
        assertEquals(0, posted(id));

        // The meta-data is changed in place to an address with no scheme, which does not parse as
        // a URL; the post fails without marking anything.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData
            .putString("com.galritra.na.epod.ServiceURL", "localhost:18298/epod/post");
        run(postOne(id));
        assertEquals(0, posted(id));
    }

    @Test
    public void postAlarmPostsEveryUnsentBolAndNoOther() throws Exception {
        // Four BOLs, one per state: driver signed and unsent; both signed with only the driver
        // part sent; unsigned; and fully sent.
        long driverOnly = driverSigned("BOL101");
        long customerToo = driverSigned("BOL102");
        signByCustomer(customerToo);
        setPosted(customerToo, 1);
        long unsigned = storeBol("BOL103");
        long finished = driverSigned("BOL104");
        signByCustomer(finished);
        setPosted(finished, 2);
        setting(R.string.prefkey_interval_post, "600");
        EPDAlarmBroadcastReceiver.setAlarm(ctx);
        // Only the two with something left to send reach the server, and both end fully posted for
        // what they carry; the unsigned and finished ones stay as they were.
        run(fireAlarm(600));

        assertEquals(new HashSet<>(Arrays.asList("BOL101", "BOL102")), receivedBols());
        assertEquals(1, posted(driverOnly));
        assertEquals(2, posted(customerToo));
        assertEquals(0, posted(unsigned));
        assertEquals(2, posted(finished));
    }

    @Test
    public void alarmsFollowTheSettingsAndStartTheServiceWithTheirAction() {
        setting(R.string.prefkey_interval_post, "600");
        // A pending-check interval of 0 schedules no check alarm, which leaves two.
        setting(R.string.prefkey_pending_check, "0");
        setting(R.string.prefkey_interval_delete, "86400");
        EPDAlarmBroadcastReceiver.setAlarm(ctx);

        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        Intent post = fireAlarm(600);
        assertEquals(EPDService.class.getName(), post.getComponent().getClassName());
        // Each alarm starts the service with its own action: ACTION_POST_ALL_PENDING for posting
        // and ACTION_DELETE for deletion.
        assertEquals(EPDService.ACTION_POST_ALL_PENDING, post.getAction());
        assertEquals(EPDService.ACTION_DELETE, fireAlarm(86400).getAction());

        // An alarm type the receiver has no job for starts no service.
        new EPDAlarmBroadcastReceiver().onReceive(ctx, new Intent(ctx, EPDAlarmBroadcastReceiver.class)
            .putExtra(EPDUtil.INTENT_EXTRA_ALARM_TYPE, 9));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void checkAlarmCountsBolsPendingLongerThanTheSetting() throws Exception {
        // Two signed BOLs with something unsent are aged 7200 seconds, past the 3600-second
        // setting. BOL103 is signed but recent and BOL104 is old but unsigned, so neither counts.
        long oldDriver = driverSigned("BOL101");
        age(oldDriver, 7200);
        long oldCustomer = driverSigned("BOL102");
        signByCustomer(oldCustomer);
        setPosted(oldCustomer, 1);
        age(oldCustomer, 7200);
        driverSigned("BOL103");
        age(storeBol("BOL104"), 7200);
        setting(R.string.prefkey_pending_check, "3600");
        EPDAlarmBroadcastReceiver.setAlarm(ctx);
        Intent check = fireAlarm(3600);
        assertEquals(EPDService.ACTION_CHECK, check.getAction());
        run(check);

        assertEquals(1, notifications().size());
        // One notification whose title carries the count, 2.
        assertEquals(String.format(ctx.getString(R.string.notification_pending_title), 2), title(notifications().get(0)));
    }

    @Test
    public void deleteAlarmRemovesOldFinishedBolsWithTheirFiles() throws Exception {
        // Deletion needs a fully posted BOL older than the 86400-second setting. The finished BOL
        // two days old goes along with both files; the finished one an hour old and the
        // half-posted one two days old both stay.
        long old = driverSigned("BOL101");
        signByCustomer(old);
        setPosted(old, 2);
        age(old, 2 * 86400);
        long recent = driverSigned("BOL102");
        signByCustomer(recent);
        setPosted(recent, 2);
        age(recent, 3600);
        long halfPosted = driverSigned("BOL103");
        setPosted(halfPosted, 1);
        age(halfPosted, 2 * 86400);
        setting(R.string.prefkey_interval_delete, "86400");
        EPDAlarmBroadcastReceiver.setAlarm(ctx);
        run(fireAlarm(86400));

        EPDDbHelper db = new EPDDbHelper(ctx);
        // readBol gives null for a deleted row.
        assertNull(db.readBol(old));
        assertFalse(new File(ctx.getFilesDir(), EPDBol.getDriverSignatureFileName(old)).exists());
        assertFalse(new File(ctx.getFilesDir(), EPDBol.getCustomerSignatureFileName(old)).exists());
        assertNotNull(db.readBol(recent));
        assertTrue(new File(ctx.getFilesDir(), EPDBol.getCustomerSignatureFileName(recent)).exists());
        assertNotNull(db.readBol(halfPosted));
        assertTrue(new File(ctx.getFilesDir(), EPDBol.getDriverSignatureFileName(halfPosted)).exists());
    }
}
