/*
 * Robolectric checks of the BOL detail screen, opened for a BOL stored through TestBols. They
 * cover which fields and panels it shows or hides, and the signing order: trailer confirmation,
 * then driver, then customer by way of the customer agreement. They also cover the second tab with
 * times and origin, the map it opens and the help page. started() consumes each recorded start and
 * checks its target class.
 */
package com.galritra.na.epod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;
import com.galritra.na.epod.signature.EPDSignatureActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BolDetailTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Opens the detail the way the list does, with the id as a string. */
    private ActivityController<EPDBolDetailActivity> openDetail(long id) {
        // The id goes in as a string, as the list sends it; the signature start checked below
        // carries it as a long.
        Intent it = new Intent(ctx, EPDBolDetailActivity.class)
            .putExtra(EPDUtil.INTENT_EXTRA_BOL_ID, String.valueOf(id));
        return Robolectric.buildActivity(EPDBolDetailActivity.class, it).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Fails unless the next recorded start targets the expected class, then returns that intent
     * for further checks.
     */
    private static Intent started(Activity a, Class<?> expected) {
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), it.getComponent().getClassName());
        return it;
    }

    @Test
    public void detailShowsFieldsAndHidesEmptyOnes() throws Exception {
        long id = TestBols.store(ctx, TestBols.BARCODE);
        EPDBolDetailActivity detail = openDetail(id).get();
        // The action bar title is the BOL label followed by the number.
        assertEquals("BOL BOL100", detail.getActionBar().getTitle());
        assertEquals("ACME Corp", text(detail, R.id.bol_ship_name));
        assertEquals("1001", text(detail, R.id.bol_ship_to));
        assertEquals("TR1, TR2", text(detail, R.id.bol_trailer));
        assertEquals("100", text(detail, R.id.bol_product1_qty));
        // Fields left empty in the code are hidden rather than shown blank. The trailer question
        // shows because this code carries trailers, and the customer signing block stays hidden
        // until the driver has signed.
        assertEquals(View.GONE, visibility(detail, R.id.bol_custom_po));
        assertEquals(View.GONE, visibility(detail, R.id.bol_ll_po));
        assertEquals(View.GONE, visibility(detail, R.id.bol_product2));
        assertEquals(View.GONE, visibility(detail, R.id.bol_product2_qty));
        assertEquals(View.VISIBLE, visibility(detail, R.id.bol_is_your_trailer_panel));
        assertEquals(View.GONE, visibility(detail, R.id.bol_ll_customer_sign));

        // Here the first product is empty with quantity 0, and the second address and both
        // trailers are empty, so their blocks disappear.
        long noProducts = TestBols.store(ctx,
            "FUEL|1001|ACME|a1||77|Br|BOL9|5555|PO|Car||||0||||");
        detail = openDetail(noProducts).get();
        assertEquals(View.GONE, visibility(detail, R.id.bol_ll_product));
        assertEquals(View.GONE, visibility(detail, R.id.bol_ship_addr2));
        assertEquals(View.GONE, visibility(detail, R.id.bol_ll_trailer));
        assertEquals(View.GONE, visibility(detail, R.id.bol_is_your_trailer_panel));
        // Without a trailer the driver signs straight away.
        detail.findViewById(R.id.bol_driver_signature_btn).performClick();
        started(detail, EPDSignatureActivity.class);
    }

    @Test
    public void driverConfirmsTrailerAndSignsBeforeTheCustomer() throws Exception {
        long id = TestBols.store(ctx, TestBols.BARCODE);
        ActivityController<EPDBolDetailActivity> controller = openDetail(id);
        EPDBolDetailActivity detail = controller.get();

        // Before the driver has signed, the customer button only shows a toast.
        detail.findViewById(R.id.bol_customer_signature_btn).performClick();
        assertEquals(ctx.getString(R.string.msg_driver_sign_firs), ShadowToast.getTextOfLatestToast());
        // With trailers present and the box unchecked, the driver is asked to confirm the trailer,
        // and nothing starts.
        detail.findViewById(R.id.bol_driver_signature_btn).performClick();
        assertEquals(ctx.getString(R.string.msg_confirm_trailer), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        ((CheckBox) detail.findViewById(R.id.bol_is_your_trailer)).setChecked(true);
        detail.findViewById(R.id.bol_driver_signature_btn).performClick();
        Intent sign = started(detail, EPDSignatureActivity.class);
        // The signature screen is told who signs and which BOL.
        assertEquals(EPDSignatureActivity.DRIVER, sign.getIntExtra(EPDUtil.INTENT_EXTRA_SIGNATURE_TYPE, 0));
        assertEquals(id, sign.getLongExtra(EPDUtil.INTENT_EXTRA_BOL_ID, 0));

        TestBols.signByDriver(ctx, id);
        // The signing is written straight to the database; after pause and resume the screen shows
        // it, so the detail rereads the BOL on resume.
        controller.pause().resume();
        assertEquals(View.GONE, visibility(detail, R.id.bol_driver_signature_btn));
        assertEquals("Joe Driver", text(detail, R.id.bol_driver_name));
        assertEquals(View.VISIBLE, visibility(detail, R.id.bol_customer_signature_btn));
        assertEquals(View.VISIBLE, visibility(detail, R.id.bol_comment_btn));
        // Once the driver has signed, the customer button opens the customer agreement first and
        // passes the BOL id along.
        detail.findViewById(R.id.bol_customer_signature_btn).performClick();
        Intent agreement = started(detail, EPDAgreementActivity.class);
        assertEquals(EPDUtil.CUSTOMER_AGREEMENT, agreement.getStringExtra(EPDUtil.INTENT_EXTRA_AGREEMENT_URL));
        assertEquals(id, agreement.getLongExtra(EPDUtil.INTENT_EXTRA_BOL_ID, 0));

        // Back on the customer agreement returns to this BOL's detail.
        EPDAgreementActivity customerAgreement = Robolectric.buildActivity(EPDAgreementActivity.class, agreement).setup().get();
        customerAgreement.onBackPressed();
        // Back from that agreement starts the detail again for the same BOL, which the title
        // confirms.
        Intent back = started(customerAgreement, EPDBolDetailActivity.class);
        assertEquals("BOL BOL100", Robolectric.buildActivity(EPDBolDetailActivity.class, back).setup().get()
            .getActionBar().getTitle());
    }

    @Test
    public void moreInfoTabShowsTimesAndOpensTheMap() throws Exception {
        long id = TestBols.store(ctx, TestBols.BARCODE);
        TestBols.signByDriver(ctx, id);
        EPDBolDetailActivity detail = openDetail(id).get();
        // Index 1 selects the second tab, which holds times and origin.
        detail.getActionBar().setSelectedNavigationItem(1);
        EPDBol bol = new EPDDbHelper(ctx).readBol(id);
        // Times are shown through EPDUtil's ISO 8601 conversion, so the expected text is built
        // with the same call.
        assertEquals(EPDUtil.convertIso8601ToLocalDate(bol.getCreatedTimeIso8601()), text(detail, R.id.bol_created));
        assertEquals(EPDUtil.convertIso8601ToLocalDate("2026-12-01T08:30:00-0600"), text(detail, R.id.bol_driver_signed));
        assertEquals("29.76", text(detail, R.id.bol_origin_lat));
        assertEquals("-95.37", text(detail, R.id.bol_origin_long));

        detail.findViewById(R.id.bol_origin_loc).performClick();
        Intent toMap = started(detail, EPDMap.class);
        EPDMap mapScreen = Robolectric.buildActivity(EPDMap.class, toMap).setup().get();
        // The map is read from its fragment: one marker at the origin, zoom 15, with the camera
        // centred on it.
        GoogleMap map = ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.loc_map)).getMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals(29.76, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-95.37, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(15f, map.getCameraZoom(), 0f);
        assertEquals(29.76, map.getCameraTarget().latitude, 1e-9);
        // The info box stays hidden on this path.
        assertEquals(View.GONE, visibility(mapScreen, R.id.loc_info_box));

        // The map screen carries the settings menu too.
        shadowOf(mapScreen).clickMenuItem(R.id.menu_settings);
        started(mapScreen, EPDPreferencesActivity.class);
        shadowOf(mapScreen).clickMenuItem(android.R.id.home);
        // Up goes to the parent the manifest names (the host carries out the navigation).
        assertEquals(EPDBolDetailActivity.class.getName(), NavUtils.getParentActivityName(mapScreen));
    }

    @Test
    public void helpMenuShowsTheHelpPage() throws Exception {
        long id = TestBols.store(ctx, TestBols.BARCODE);
        EPDBolDetailActivity detail = openDetail(id).get();
        shadowOf(detail).clickMenuItem(R.id.menu_help);
        Intent help = started(detail, EPDHelpActivity.class);
        EPDHelpActivity page = Robolectric.buildActivity(EPDHelpActivity.class, help).setup().get();
        // The help screen has no layout; its WebView is the only child of the content frame.
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(EPDUtil.HELP, shadowOf(web).getLastLoadedUrl());
        // The loaded URL must name a page that is present in the assets.
        AppStartTest.assertAssetPage(EPDUtil.HELP);
    }
}
