/*
 * Robolectric tests that drive the signature pad, comment and agreement screens with simulated
 * touches and clicks. Before each test, setup saves a driver name preference, stores a BOL from
 * the test barcode and sets a last-known GPS location. The tests then check toasts, the saved PNG,
 * the BOL read back from the database, and the service or activity each screen starts next. In the
 * customer test, each screen is built from the intent that the previous screen started.
 */
package com.galritra.na.epod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galritra.na.epod.async.EPDService;
import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;
import com.galritra.na.epod.signature.EPDBolCommentActivity;
import com.galritra.na.epod.signature.EPDSignatureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Native graphics mode makes Canvas and Bitmap operations real, so the strokes drawn on the pad
 * give pixel data that the decodeFile checks can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Row id of the BOL stored by setup; each test stores a fresh one and uses it in its intents
     * and database reads.
     */
    private long id;

    @Before
    public void storedBolAndLocation() throws EPDException {
        // commit() writes the name at once, so it is already saved when the activity starts; the
        // driver test expects the name field to show it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putString(ctx.getString(R.string.prefkey_driver_name), "Joe Driver").commit();
        id = TestBols.store(ctx, TestBols.BARCODE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(29.76);
        here.setLongitude(-95.37);
        LocationManager locations = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private EPDSignatureActivity startSignature(Intent it) {
        // setup() takes the activity through create, start and resume, so its views exist and
        // respond to clicks.
        return Robolectric.buildActivity(EPDSignatureActivity.class, it).setup().get();
    }

    /** Horizontal finger strokes across the pad, as many as asked, each 'length' pixels long. */
    private static void draw(EPDSignatureActivity screen, int strokes, int length) {
        View pad = screen.findViewById(R.id.sig_png);
        long t = SystemClock.uptimeMillis();
        for (int s = 0; s < strokes; s++) {
            // Strokes are 30 px apart from y = 20, so six strokes fall on y = 20, 50, ... 170.
            float y = 20 + 30 * s;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
            // Moves are 10 px apart from x = 10 to 10 + length, so a 250 px stroke gets 26 moves
            // and a 40 px stroke gets 5.
            for (int x = 10; x <= 10 + length; x += 10) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + length, y, 0));
        }
    }

    @Test
    public void driverSignatureRefusesEmptyNameAndSmallDrawingThenSaves() throws Exception {
        Intent it = new Intent(ctx, EPDSignatureActivity.class)
            .putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, id)
            .putExtra(EPDUtil.INTENT_EXTRA_SIGNATURE_TYPE, EPDSignatureActivity.DRIVER);
        EPDSignatureActivity screen = startSignature(it);
        EditText name = screen.findViewById(R.id.sig_name);
        assertEquals("Joe Driver", name.getText().toString());

        draw(screen, 6, 250);
        // A name of only spaces counts as empty even though the drawing is large enough.
        name.setText("  ");
        screen.findViewById(R.id.sig_done).performClick();
        assertEquals(ctx.getString(R.string.msg_empty_name), ShadowToast.getTextOfLatestToast());

        name.setText("Joe Driver");
        // Clearing first means only the single short stroke is on the pad, so the drawing alone
        // must be rejected.
        screen.findViewById(R.id.sig_clear).performClick();
        draw(screen, 1, 40);
        screen.findViewById(R.id.sig_done).performClick();
        assertEquals(ctx.getString(R.string.msg_invalid_signature), ShadowToast.getTextOfLatestToast());
        // After a rejected drawing the screen stays open and writes no file.
        assertFalse(screen.isFinishing());
        assertFalse(new File(ctx.getFilesDir(), EPDBol.getDriverSignatureFileName(id)).exists());

        // The pad is not cleared, so these six strokes are drawn on top of the short one.
        draw(screen, 6, 250);
        screen.findViewById(R.id.sig_done).performClick();
        assertTrue(screen.isFinishing());
        File png = new File(ctx.getFilesDir(), "d" + id + ".png");
        // decodeFile returns null unless the file holds a readable image.
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));

        EPDBol bol = new EPDDbHelper(ctx).readBol(id);
        assertTrue(bol.hasDriverSigned());
        assertFalse(bol.hasCustomerSigned());
        assertEquals("Joe Driver", bol.getDriverName());
        // No value is compared; the call exercises parsing of the stored signing time.
        EPDUtil.convertIso8601ToLocalDate(bol.getDriverSignedTimeIso8601());
        assertEquals(29.76, bol.getOriginLatitude(), 1e-9);
        assertEquals(-95.37, bol.getOriginLongtitude(), 1e-9);

        // Saving starts EPDService to post this one BOL, with the id passed as a string.
        Intent post = shadowOf(screen).getNextStartedService();
        assertEquals(EPDService.class.getName(), post.getComponent().getClassName());
        assertEquals(EPDService.ACTION_POST_ONE, post.getAction());
        assertEquals(String.valueOf(id), post.getStringExtra(EPDService.BOL_ID));

        // A BOL that cannot be read closes the screen.
        assertTrue(startSignature(new Intent(ctx, EPDSignatureActivity.class)).isFinishing());
    }

    @Test
    public void customerCommentsAgreesAndSigns() throws Exception {
        // Writes the driver columns directly, so the customer flow starts from a BOL the driver
        // has already signed.
        TestBols.signByDriver(ctx, id);
        Intent it = new Intent(ctx, EPDBolCommentActivity.class).putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, id);
        EPDBolCommentActivity comment = Robolectric.buildActivity(EPDBolCommentActivity.class, it).setup().get();
        EditText text = comment.findViewById(R.id.comment_edit_content);
        Spinner category = comment.findViewById(R.id.comment_category);
        assertEquals(View.GONE, text.getVisibility());
        // The Spinner delivers its selection through a posted message, so the main looper must run
        // before the text field becomes visible.
        category.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, text.getVisibility());
        text.setText("Two drums dented");

        comment.findViewById(R.id.comment_edit_preview).performClick();
        assertEquals(View.GONE, comment.findViewById(R.id.comment_edit_view).getVisibility());
        // The preview puts the label of category 2 and the typed text on separate lines.
        assertEquals("Damaged product\nTwo drums dented",
            ((TextView) comment.findViewById(R.id.comment_preview_content)).getText().toString());
        // Going back to edit and then previewing again must keep the text, because continue then
        // passes it on.
        comment.findViewById(R.id.comment_preview_edit).performClick();
        assertEquals(View.VISIBLE, comment.findViewById(R.id.comment_edit_view).getVisibility());
        comment.findViewById(R.id.comment_edit_preview).performClick();
        comment.findViewById(R.id.comment_preview_continue).performClick();
        assertTrue(comment.isFinishing());

        Intent toAgreement = shadowOf(comment).getNextStartedActivity();
        assertEquals(EPDAgreementActivity.class.getName(), toAgreement.getComponent().getClassName());
        EPDAgreementActivity agreement = Robolectric.buildActivity(EPDAgreementActivity.class, toAgreement).setup().get();
        assertEquals(EPDUtil.CUSTOMER_AGREEMENT, shadowOf((WebView) agreement.findViewById(R.id.agmt_html)).getLastLoadedUrl());
        AppStartTest.assertAssetPage(EPDUtil.CUSTOMER_AGREEMENT);
        agreement.findViewById(R.id.agmt_iagree).performClick();

        Intent toSignature = shadowOf(agreement).getNextStartedActivity();
        // getIntExtra returns 0 when the extra is missing, so this also shows the extra was set.
        assertEquals(EPDSignatureActivity.CUSTOMER, toSignature.getIntExtra(EPDUtil.INTENT_EXTRA_SIGNATURE_TYPE, 0));
        EPDSignatureActivity screen = startSignature(toSignature);
        EditText name = screen.findViewById(R.id.sig_name);
        // The customer name starts empty and is not filled from the driver's preference.
        assertEquals("", name.getText().toString());
        name.setText("Carl Customer");
        draw(screen, 6, 250);
        screen.findViewById(R.id.sig_done).performClick();
        assertTrue(screen.isFinishing());

        assertNotNull(BitmapFactory.decodeFile(new File(ctx.getFilesDir(), "c" + id + ".png").getPath()));
        EPDBol bol = new EPDDbHelper(ctx).readBol(id);
        assertTrue(bol.hasCustomerSigned());
        assertEquals("Carl Customer", bol.getCustomerName());
        EPDUtil.convertIso8601ToLocalDate(bol.getCustomerSignedTimeIso8601());
        // The destination position comes from the same last-known location as the origin.
        assertEquals(29.76, bol.getDestLatitude(), 1e-9);
        // The stored code is the spinner position chosen at the start, carried through the
        // agreement intent.
        assertEquals(2, bol.getModificationCode());
        assertEquals("Two drums dented", bol.getModificationComment());
        assertEquals(EPDService.ACTION_POST_ONE, shadowOf(screen).getNextStartedService().getAction());
    }

    @Test
    public void skippingTheCommentStoresNone() throws Exception {
        TestBols.signByDriver(ctx, id);
        Intent it = new Intent(ctx, EPDBolCommentActivity.class).putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, id);
        EPDBolCommentActivity comment = Robolectric.buildActivity(EPDBolCommentActivity.class, it).setup().get();
        ((Spinner) comment.findViewById(R.id.comment_category)).setSelection(3);
        ((EditText) comment.findViewById(R.id.comment_edit_content)).setText("ignored");
        // Skip drops the chosen category and the typed text, and passes only the agreement URL on.
        comment.findViewById(R.id.comment_edit_skip).performClick();
        Intent toAgreement = shadowOf(comment).getNextStartedActivity();
        assertEquals(EPDUtil.CUSTOMER_AGREEMENT, toAgreement.getStringExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL));
        assertFalse(toAgreement.hasExtra(EPDUtil.INTENT_EXTRA_MODIFICATION_CODE));
        assertFalse(toAgreement.hasExtra(EPDUtil.INTENT_EXTRA_COMMENT));
    }
}
