/*
 * Result codes naming which signature, driver or customer, was received.
 */
package com.galritra.na.epod.async;

public class EPDPostResult {
	public static final String CUSTOMER_SIGNATURE_RECEIVED = "2";
	public static final String DRIVER_SIGNATURE_RECEIVED = "1";
}
