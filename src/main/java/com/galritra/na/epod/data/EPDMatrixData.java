/*
 * Gives the position of each field in the text of a scanned matrix barcode, whose values are
 * separated by a vertical bar. Indexes 0 to 18 cover all FIELD_NUMBER fields.
 */
package com.galritra.na.epod.data;

public class EPDMatrixData{
	
	/**
	 * Equals the highest index below plus one, 18 + 1.
	 */
	public static final int FIELD_NUMBER = 19;
	//store the position for parsing matrix barcode.
	public static final int LINE_OF_BUSINESS = 0;
    public static final int SHIP_TO = 1 ;
    public static final int SHIP_TO_NAME = 2;
	public static final int SHIP_TO_ADDRESS_LINEONE = 3;
    public static final int SHIP_TO_ADDRESS_LINETWO = 4 ;
    public static final int SHIP_FROM = 5;
    public static final int BRANCH_NAME = 6;
    public static final int BOL = 7;
    public static final int ORDER_NUMBER = 8;
    public static final int CUSTOMER_PO = 9;
    public static final int CARRIER = 10;
    public static final int TRAILER_ONE = 11;
    public static final int TRAILER_TWO = 12;
    public static final int PRODUCT_ONE = 13;
    public static final int PRODUCT_ONE_QTY = 14;
    public static final int PRODUCT_ONE_UOM = 15;
    public static final int PRODUCT_TWO = 16;
    public static final int PRODUCT_TWO_QTY = 17;
    public static final int PRODUCT_TWO_UOM = 18;
    
    /**
     * The bar is escaped because String.split takes a regular expression, in which a bare | is an
     * empty alternation that splits between every character.
     */
    public static final String BARCODE_SEPARATOR = "\\|";
    
}
