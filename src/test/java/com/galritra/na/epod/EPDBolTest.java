/*
 * Plain JUnit checks, without the Android runtime, of how a bar code's pipe-separated fields
 * become an EPDBol, and of BOL equality.
 */
package com.galritra.na.epod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.galritra.na.epod.data.EPDBol;

import org.junit.Test;

/** The bar-code field rules of EPDBol.createBolFromBarCode and the equality a scan relies on. */
public class EPDBolTest {

    /**
     * Passes only if parsing throws EPDException carrying the invalid-data string id.
     */
    private static void assertInvalid(String barCode) {
        try {
            EPDBol.createBolFromBarCode(barCode);
            fail("accepted " + barCode);
        } catch (EPDException e) {
            assertEquals(R.string.exception_invalid_data, e.getMessageStringId());
        }
    }

    @Test
    public void readsEveryFieldTrimmedAndKeepsEmptyTrailingOnes() throws EPDException {
        // Fields are trimmed and numbers parsed as integers. This code has 19 fields, the last one
        // empty, and the blank second-product quantity reads as 0.
        EPDBol bol = EPDBol.createBolFromBarCode(
            " FUEL | 1001 |ACME|a1|a2| 77 |Br| BOL7 | 5555 |PO|Car|T1|T2|P1| 12 |GAL|P2| |");
        assertEquals("FUEL", bol.getLineOfbusiness());
        assertEquals(1001, bol.getShipTo());
        assertEquals(77, bol.getShipFrom());
        assertEquals("BOL7", bol.getBol());
        assertEquals(5555, bol.getOrderNumber());
        assertEquals(12, bol.getProductOneQty());
        assertEquals("P2", bol.getProductTwo());
        assertEquals(0, bol.getProductTwoQty());
        assertEquals("", bol.getProductTwoUom());
        // A parsed BOL has no database row yet, so its id is NEW_BOL.
        assertEquals(EPDBol.NEW_BOL, bol.getId());
    }

    @Test
    public void refusesMissingFieldsBadNumbersAndEmptyBolNumber() {
        // Refused: null, and a code one field short, with 18 fields.
        assertInvalid(null);
        assertInvalid("FUEL|1001|ACME|a1|a2|77|Br|BOL7|5555|PO|Car|T1|T2|P1|12|GAL|P2|3");
        // Refused in turn: a non-numeric ship-to, an empty ship-from, a decimal order number, an
        // empty first-product quantity, a BOL number of spaces, and a non-numeric second-product
        // quantity.
        assertInvalid(TestBols.BARCODE.replace("|1001|", "|x|"));
        assertInvalid(TestBols.BARCODE.replace("|77|", "||"));
        assertInvalid(TestBols.BARCODE.replace("|5555|", "|55.5|"));
        assertInvalid(TestBols.BARCODE.replace("|100|", "||"));
        assertInvalid(TestBols.BARCODE.replace("|BOL100|", "|  |"));
        assertInvalid(TestBols.BARCODE.replace("|||", "|P2|two|"));
    }

    @Test
    public void equalityIsBolNumberAndShipTo() throws EPDException {
        // Ship name and stored id are ignored; only the BOL number and the ship-to decide
        // equality, which lets a repeated scan match the stored BOL.
        EPDBol bol = EPDBol.createBolFromBarCode(TestBols.BARCODE);
        EPDBol again = EPDBol.createBolFromBarCode(TestBols.BARCODE.replace("ACME Corp", "Other"));
        again.setId(9);
        assertEquals(bol, again);
        assertNotEquals(bol, EPDBol.createBolFromBarCode(TestBols.BARCODE.replace("|1001|", "|1002|")));
        assertNotEquals(bol, EPDBol.createBolFromBarCode(TestBols.BARCODE.replace("BOL100", "BOL101")));
        assertNotEquals(bol, null);
    }
}
