/*
 * Robolectric checks of the BOL list and of scanning: rows built by the list adapter, a tap that
 * opens the detail, and the capture screen fed synthetic camera frames. Before each test, consent
 * and a driver name are stored, so the splash is the list's only start at launch, and startList
 * consumes it. Scanning is driven by calling surfaceCreated by hand and pushing NV21 frames
 * through the shadow camera's preview callback.
 */
package com.galritra.na.epod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galritra.na.epod.capture.EPDCaptureActivity;
import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BolListTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void agreedDriver() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putBoolean(ctx.getString(R.string.prefkey_driver_agreement), true)
            .putString(ctx.getString(R.string.prefkey_driver_name), "Joe Driver").commit();
    }

    private EPDBolListActivity startList() {
        EPDBolListActivity list = Robolectric.buildActivity(EPDBolListActivity.class).setup().get();
        shadowOf(list).getNextStartedActivity(); // the splash
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsStoredBolsAndOpensTheTappedOne() throws Exception {
        long first = TestBols.store(ctx, TestBols.BARCODE);
        // A second BOL with another number and ship name, signed by the driver so that its row
        // shows the signed status.
        long second = TestBols.store(ctx, TestBols.BARCODE.replace("BOL100", "BOL200").replace("ACME Corp", "Zenith"));
        TestBols.signByDriver(ctx, second);
        EPDBolListActivity list = startList();
        ListView rows = list.findViewById(android.R.id.list);
        // Rows follow the order of storing, so the second BOL sits at position 1.
        assertEquals(2, rows.getAdapter().getCount());

        // Row 1 is built without a recycled view.
        View row = rows.getAdapter().getView(1, null, rows);
        // The number is shown after a # sign.
        assertEquals("#BOL200", text(row, R.id.row_bol));
        assertEquals("Zenith", text(row, R.id.row_ship_to));
        assertEquals("Houston Branch", text(row, R.id.row_ship_from));
        assertEquals(R.drawable.img_status_origin_signed,
            shadowOf(row.findViewById(R.id.row_status).getBackground()).getCreatedFromResId());
        assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.row_status_origin)).getCurrentTextColor());
        // A recycled row takes the colours of the BOL it shows now.
        View reused = rows.getAdapter().getView(0, row, rows);
        assertEquals(R.drawable.img_status_unsigned,
            shadowOf(reused.findViewById(R.id.row_status).getBackground()).getCreatedFromResId());
        // Items are EPDBol objects, and the stored _id, not the position, identifies a row.
        assertEquals(first, ((EPDBol) rows.getAdapter().getItem(0)).getId());

        // The click passes through the list fragment, which hands the stored id to the activity;
        // the detail receives it as a string.
        rows.performItemClick(row, 1, rows.getAdapter().getItemId(1));
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(EPDBolDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(second), detail.getStringExtra(EPDUtil.INTENT_EXTRA_BOL_ID));
    }

    /** An NV21 preview frame of 640x480 showing the text as a Data Matrix code. */
    private static byte[] frame(String text) {
        int width = 640, height = 480;
        BitMatrix code = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 360, 360);
        // The Y plane takes width*height = 307200 bytes and the interleaved chroma half as much,
        // 460800 in all. Every byte starts at 128, which leaves chroma neutral; the loop below
        // writes only the Y plane.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // The code is centred: for a 360 by 360 code, left is (640-360)/2 = 140 and top is
        // (480-360)/2 = 60.
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - left, cy = y - top;
                // Set modules become 0, black; everything else, including the margin around the
                // code, becomes 255, white.
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    /** The host creates the preview surface once the screen shows. */
    private static ActivityController<EPDCaptureActivity> startCapture(Intent scan) {
        // setup() alone creates no surface, so surfaceCreated is called on each registered
        // callback; the capture activity is among them and starts the preview.
        ActivityController<EPDCaptureActivity> capture = Robolectric.buildActivity(EPDCaptureActivity.class, scan).setup();
        ViewGroup content = capture.get().findViewById(android.R.id.content);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return capture;
    }

    private static void preview(ActivityController<EPDCaptureActivity> capture, String text) {
        // mCamera is private; reflection reaches the camera opened in onResume.
        Camera camera = ReflectionHelpers.getField(capture.get(), "mCamera");
        ShadowCamera shadowCamera = shadowOf(camera);
        // The preview must be running, which needs both the camera and the surface.
        assertTrue(shadowCamera.isPreviewing());
        shadowCamera.invokePreviewCallback(frame(text));
        // Idling the main looper lets anything the callback posted to the main thread run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanStoresANewBolOnceAndGoesBackToTheList() throws Exception {
        EPDBolListActivity list = startList();
        // The scan button on the list starts the capture screen.
        list.findViewById(R.id.boll_barscan).performClick();
        Intent scan = shadowOf(list).getNextStartedActivity();
        assertEquals(EPDCaptureActivity.class.getName(), scan.getComponent().getClassName());

        ActivityController<EPDCaptureActivity> capture = startCapture(scan);
        // Text that decodes but is no BOL shows the invalid-data toast, and scanning goes on.
        preview(capture, "not a bill of lading");
        assertEquals(ctx.getString(R.string.exception_invalid_data), ShadowToast.getTextOfLatestToast());
        assertFalse(capture.get().isFinishing());

        preview(capture, TestBols.BARCODE);
        assertTrue(capture.get().isFinishing());
        Camera camera = ReflectionHelpers.getField(capture.get(), "mCamera");
        // The camera reference was read before pause, because onPause releases the camera and
        // clears the field.
        capture.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());

        // A second capture screen from the same intent reads the same code again: it finishes but
        // adds no row, leaving one.
        ActivityController<EPDCaptureActivity> again = startCapture(scan);
        preview(again, TestBols.BARCODE);
        assertTrue(again.get().isFinishing());
        EPDBol[] stored = new EPDDbHelper(ctx).getBolArray(null, null, null);
        assertEquals(1, stored.length);
        assertEquals("BOL100", stored[0].getBol());
    }
}
