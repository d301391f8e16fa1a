package com.galritra.na.epod;

import android.content.ContentValues;
import android.content.Context;

import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;

/**
 * Stores BOLs the way a scan does, and marks them signed the way the signature screen does.
 */
final class TestBols {

    /** 19 fields; the customer PO and the second product are empty. */
    static final String BARCODE =
        "FUEL|1001|ACME Corp|1 Main St|Suite 2|77|Houston Branch|BOL100|5555||Fast Freight|TR1|TR2|Diesel|100|GAL|||";

    static long store(Context ctx, String barcode) throws EPDException {
        return new EPDDbHelper(ctx).createBolInDatabase(EPDBol.createBolFromBarCode(barcode));
    }

    static void signByDriver(Context ctx, long id) {
        ContentValues values = new ContentValues();
        values.put("driver_name", "Joe Driver");
        values.put("driver_signed", 1);
        values.put("driver_signed_time", "2026-12-01T08:30:00-0600");
        values.put("origin_latitude", 29.76);
        values.put("origin_longtitude", -95.37);
        new EPDDbHelper(ctx).updateBol(id, values);
    }

    private TestBols() {
    }
}
