package com.galritra.na.epod.data;

import com.galritra.na.epod.EPDException;
import com.galritra.na.epod.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business logic object
 */
public class EPDBol{
	
	/**
	 * ID of an object not yet stored locally. The constructor starts every instance with it.
	 */
	public static long NEW_BOL = -1;
			
	private long id;
	private String bol;
	private String lineOfbusiness;
	private int shipTo;
	private String shipName;
	private String shipAddressLineOne;
	private String shipAddressLineTwo;
	private int shipFrom;
	private String branch;
	private int orderNumber;
	private String customerPo;
	private String carrier;
	private String trailerOne;
	private String trailerTwo;
	private String productOne;
	private long productOneQty;
	private String productOneUom;
	private String productTwo;
	private long productTwoQty;
	private String productTwoUom;
	private double originLatitude;
	private double originLongtitude;
	private double dstLatitude;
	private double dstLongtitude;
	private String driverName;
	private boolean driverSigned;
	private String driverSignedTimeIso8601;
	private String customerName;
	private boolean customerSigned;
	private String customerSignedIso8601;
	private String modificationComment;
	private int modificationCode;
	private String bolCreatedIso8601;
	private String bolUpdatedIso8601;
	private int posted; // 0: not posted, 1: driver signature posted, 2: customer signature posted
		
	/**
	 * String fields start as empty strings, never null, so toJSON writes "" and the isEmpty check
	 * in createBolFromBarCode needs no null test. Numeric and boolean fields keep their defaults
	 * of 0 and false.
	 */
	private EPDBol(){
		this.bol = "";
		this.lineOfbusiness = "";
		this.shipName = "";
		this.shipAddressLineOne = "";
		this.shipAddressLineTwo = "";
		this.branch = "";
		this.customerPo = "";
		this.carrier = "";
		this.trailerOne = "";
		this.trailerTwo = "";
		this.productOne = "";
		this.productOneUom = "";
		this.productTwo = "";
		this.productTwoUom = "";
		this.driverName = "";
		driverSignedTimeIso8601 = "";
		customerName = "";
		customerSignedIso8601 = "";
		this.modificationComment = "";
		this.modificationCode = 0;
		this.bolCreatedIso8601 = "";
		this.bolUpdatedIso8601 = "";
		posted = 0;
		
		this.id = NEW_BOL;
	}
	
	/**
	 * Create a BOL object by bar code
	 * @param barCode Pipe-delimited bar code content
	 * @return BOL object
	 * @throws EPDException If could not parse the bar code
	 */
	public static EPDBol createBolFromBarCode(String barCode) throws EPDException{
		
		// The bar code holds at least 19 pipe-separated fields in fixed order: business line,
		// ship-to, ship name, two address lines, ship-from, branch, BOL number, order number,
		// customer PO, carrier, two trailers, then name, quantity and UOM for two products.
		if(barCode==null)
			throw new EPDException(R.string.exception_invalid_data);
		
		// Append delimiter to let the split action work
		barCode = barCode + '|' + "stop";
		// String.split drops trailing empty strings. The appended "stop" sentinel keeps empty
		// trailing fields in place. Example: "a|b||" alone splits into 2 elements, but
		// "a|b|||stop" splits into 5 with "stop" last. split never returns null.
		String[] elements = barCode.split(EPDMatrixData.BARCODE_SEPARATOR);
		// The sentinel is not counted. At least 19 real fields are required (indices 0 to 18), so
		// a bar code with an empty final UOM still passes.
		if(elements==null || elements.length-1<EPDMatrixData.FIELD_NUMBER)
			throw new EPDException(R.string.exception_invalid_data);
		
		EPDBol bol = new EPDBol();
		
		try{
			// Stops before the sentinel, so "stop" is never stored in any field.
			for(int i=0; i<elements.length-1; i++){		
								
				// Trimming first lets the numeric fields below accept values padded with spaces.
				elements[i] = elements[i].trim();
				
				switch(i){
					case EPDMatrixData.LINE_OF_BUSINESS:
						bol.lineOfbusiness = elements[i];
						break;
					case EPDMatrixData.SHIP_TO:
						// Ship-to, ship-from, order number and product one quantity are mandatory.
						// An empty, non-numeric or out-of-range value throws
						// NumberFormatException, which becomes EPDException below.
						bol.shipTo = Integer.valueOf(elements[i]);
						break;
					case EPDMatrixData.SHIP_TO_NAME:
						bol.shipName = elements[i];
						break;
					case EPDMatrixData.SHIP_TO_ADDRESS_LINEONE:
						bol.shipAddressLineOne = elements[i];
						break;
					case EPDMatrixData.SHIP_TO_ADDRESS_LINETWO:
						bol.shipAddressLineTwo = elements[i];
						break;
					case EPDMatrixData.SHIP_FROM:
						bol.shipFrom = Integer.valueOf(elements[i]);
						break;
					case EPDMatrixData.BRANCH_NAME:
						bol.branch = elements[i];
						break;
					case EPDMatrixData.BOL:
						bol.bol = elements[i].trim();
						break;
					case EPDMatrixData.ORDER_NUMBER:
						bol.orderNumber = Integer.valueOf(elements[i]);
						break;
					case EPDMatrixData.CUSTOMER_PO:
						bol.customerPo = elements[i];
						break;
					case EPDMatrixData.CARRIER:
						bol.carrier = elements[i];
						break;
					case EPDMatrixData.TRAILER_ONE:
						bol.trailerOne = elements[i];
						break;
					case EPDMatrixData.TRAILER_TWO:
						bol.trailerTwo = elements[i];
						break;
					case EPDMatrixData.PRODUCT_ONE:
						bol.productOne = elements[i];
						break;
					case EPDMatrixData.PRODUCT_ONE_QTY:						
						bol.productOneQty = Long.valueOf(elements[i]);
						break;
					case EPDMatrixData.PRODUCT_ONE_UOM:
						bol.productOneUom = elements[i];
						break;
					case EPDMatrixData.PRODUCT_TWO:
						bol.productTwo = elements[i];
						break;
					case EPDMatrixData.PRODUCT_TWO_QTY:
						// Product two quantity is optional. When blank it stays 0 instead of
						// failing the parse.
						if(elements[i].trim().length()>0)
							bol.productTwoQty = Long.valueOf(elements[i]);
						break;
					case EPDMatrixData.PRODUCT_TWO_UOM:
						bol.productTwoUom = elements[i];						
						break;						
					// Fields past index 18 are ignored.
					default:
						
						break;				
				}					
			}
		
		}catch(NumberFormatException ex){
			throw new EPDException(R.string.exception_invalid_data);
		}
		
		// The BOL number at index 7 must be non-empty after trimming, even when every other field
		// parsed.
		if(bol.bol.isEmpty())
			throw new EPDException(R.string.exception_invalid_data);
		
		return bol;
	}
	
	/**
	 * All strings are empty, numbers are 0, flags are false, and the ID is NEW_BOL.
	 */
	public static EPDBol createEmptyInstance(){
		return new EPDBol();
	}
	
	// -- Getters and setters begin --
	
	/**
	 * Get local ID
	 * @return BOL local ID
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Set local ID
	 * @param id BOL local ID
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Get BOL number
	 * @return BOL number
	 */
	public String getBol() {
		return bol;
	}
	/**
	 * Set BOL number
	 * @param bol BOL number
	 */
	public void setBol(String bol) {
		this.bol = bol;
	}
	
	/**
	 * Get line of business
	 * @return Line of business
	 */
	public String getLineOfbusiness() {
		return lineOfbusiness;
	}
	
	/**
	 * Set line of business
	 * @param lineOfbusiness Line of business
	 */
	public void setLineOfbusiness(String lineOfbusiness) {
		this.lineOfbusiness = lineOfbusiness;
	}
	
	/**
	 * Get primary ship to location number
	 * @return Place ID
	 */
	public long getShipTo() {
		return shipTo;
	}
	
	/**
	 * Set primary ship to location number
	 * @param shipTo Place ID
	 */
	public void setShipTo(int shipTo) {
		this.shipTo = shipTo;
	}
	
	/**
	 * Get ship to location name
	 * @return Ship to location name
	 */
	public String getShipName() {
		return shipName;
	}
	
	/**
	 * Set ship to location name
	 * @param shipName Ship to location name
	 */
	public void setShipName(String shipName) {
		this.shipName = shipName;
	}
	
	/**
	 * Get address line 1
	 * @return Address line 1
	 */
	public String getShipAddressLineOne() {
		return shipAddressLineOne;
	}
	
	/**
	 * Set address line 1
	 * @param shipAddressLineOne Address line 1
	 */
	public void setShipAddressLineOne(String shipAddressLineOne) {
		this.shipAddressLineOne = shipAddressLineOne;
	}
	
	/**
	 * Get address line 2
	 * @return Address line 2
	 */
	public String getShipAddressLineTwo() {
		return shipAddressLineTwo;
	}
	
	/**
	 * Set address line 2
	 * @param shipAddressLineTwo Address line 2
	 */
	public void setShipAddressLineTwo(String shipAddressLineTwo) {
		this.shipAddressLineTwo = shipAddressLineTwo;
	}
	
	/**
	 * Get source location number
	 * @return Place ID
	 */
	public long getShipFrom() {
		return shipFrom;
	}
	
	/**
	 * Set source location number
	 * @param shipFrom Place ID
	 */
	public void setShipFrom(int shipFrom) {
		this.shipFrom = shipFrom;
	}
	
	/**
	 * Get branch name
	 * @return Branch name
	 */
	public String getBranch() {
		return branch;
	}
	
	/**
	 * Set branch name
	 * @param branch Branch name
	 */
	public void setBranch(String branch) {
		this.branch = branch;
	}
	
	/**
	 * Get order number
	 * @return Order number
	 */
	public long getOrderNumber() {
		return orderNumber;
	}
	
	/**
	 * Set order number
	 * @param orderNumber Order number
	 */
	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}
	
	/**
	 * Get customer PO
	 * @return Customer PO
	 */
	public String getCustomerPo() {
		return customerPo;
	}
	
	/**
	 * Set customer PO
	 * @param customerPo Customer PO
	 */
	public void setCustomerPo(String customerPo) {
		this.customerPo = customerPo;
	}
	
	/**
	 * Get Carrier
	 * @return Carrier
	 */
	public String getCarrier() {
		return carrier;
	}
	
	/**
	 * Set carrier
	 * @param carrier Carrier
	 */
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	
	/**
	 * Get trailer 1
	 * @return Trailer 1 number
	 */
	public String getTrailerOne() {
		return trailerOne;
	}
	
	/**
	 * Set trailer 1
	 * @param trailerOne Trailer 1 number
	 */
	public void setTrailerOne(String trailerOne) {
		this.trailerOne = trailerOne;
	}
	
	/**
	 * Get trailer 2
	 * @return Trailer 2 number
	 */
	public String getTrailerTwo() {
		return trailerTwo;
	}
	
	/**
	 * Set trailer 2
	 * @param trailerTwo Trailer 2 number
	 */
	public void setTrailerTwo(String trailerTwo) {
		this.trailerTwo = trailerTwo;
	}
	
	/**
	 * Get product 1 name
	 * @return Product 1 name
	 */
	public String getProductOne() {
		return productOne;
	}
	
	/**
	 * Set product 1 name
	 * @param productOne Product 1 name
	 */
	public void setProductOne(String productOne) {
		this.productOne = productOne;
	}
	
	/**
	 * Get product 1 quantity
	 * @return Quantity of product 1
	 */
	public long getProductOneQty() {
		return productOneQty;
	}
	
	/**
	 * Set product 1 quantity
	 * @param productOneQty Quantity of product 1
	 */
	public void setProductOneQty(int productOneQty) {
		this.productOneQty = productOneQty;
	}
	
	/**
	 * Get product 1 UOM
	 * @return Product 1 UOM
	 */
	public String getProductOneUom() {
		return productOneUom;
	}
	
	/**
	 * Set product 1 UOM
	 * @param productOneUom Product 1 UOM
	 */
	public void setProductOneUom(String productOneUom) {
		this.productOneUom = productOneUom;
	}
	
	/**
	 * Get product 2 name
	 * @return Product 2 name
	 */
	public String getProductTwo() {
		return productTwo;
	}
	
	/**
	 * Set product 2 name
	 * @param productTwo Product 2 name
	 */
	public void setProductTwo(String productTwo) {
		this.productTwo = productTwo;
	}
	
	/**
	 * Get product 2 quantity
	 * @return Quantity of product 2
	 */
	public long getProductTwoQty() {
		return productTwoQty;
	}
	
	/**
	 * Set product 2 quantity
	 * @param productTwoQty Quantity of product 2
	 */
	public void setProductTwoQty(int productTwoQty) {
		this.productTwoQty = productTwoQty;
	}
	
	/**
	 * Get product 2 UOM
	 * @return Product 2 UOM
	 */
	public String getProductTwoUom() {
		return productTwoUom;
	}
	
	/**
	 * Set product 2 UOM
	 * @param productTwoUom Product 2 UOM
	 */
	public void setProductTwoUom(String productTwoUom) {
		this.productTwoUom = productTwoUom;
	}
	
	/**
	 * Get origin latitude
	 * @return Origin latitude
	 */
	public double getOriginLatitude() {
		return originLatitude;
	}
	
	/**
	 * Set origin latitude
	 * @param originLatitude Origin latitude
	 */
	public void setOriginLatitude(double originLatitude) {
		this.originLatitude = originLatitude;
	}
	
	/**
	 * Get origin longitude
	 * @return Origin longitude
	 */
	public double getOriginLongtitude() {
		return originLongtitude;
	}
	
	/**
	 * Set origin longitude
	 * @param originLongtitude Origin longitude
	 */
	public void setOriginLongtitude(double originLongtitude) {
		this.originLongtitude = originLongtitude;
	}
	
	/**
	 * Get destination latitude
	 * @return Destination latitude
	 */
	public double getDestLatitude() {
		return dstLatitude;
	}
	
	/**
	 * Set destination latitude
	 * @param destLatitude Destination latitude
	 */
	public void setDstLatitude(double destLatitude) {
		this.dstLatitude = destLatitude;
	}
	
	/**
	 * Get destination longitude
	 * @return Destination longitude
	 */
	public double getDestLongtitude() {
		return dstLongtitude;
	}
	
	/**
	 * Set destination longitude
	 * @param destLongtitude Destination longitude
	 */
	public void setDstLongtitude(double destLongtitude) {
		this.dstLongtitude = destLongtitude;
	}
	
	/**
	 * Get driver name who signs it
	 * @return Driver name
	 */
	public String getDriverName() {
		return driverName;
	}
	
	/**
	 * Set driver name who signs it
	 * @param driverName Driver name
	 */
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	
	/**
	 * Check whether driver has signed it
	 * @return Driver signature status
	 */
	public boolean hasDriverSigned(){
		return driverSigned;
	}
	
	/**
	 * Sign status for driver
	 * @param driverSigned Driver signature status
	 */
	public void setDriverSigned(boolean driverSigned){
		this.driverSigned = driverSigned;
	}
	
	/**
	 * Get driver signed time
	 * @return Driver signed date time
	 */
	public String getDriverSignedTimeIso8601(){
		return driverSignedTimeIso8601;
	}
	
	/**
	 * Set driver signed time in ISO8601 format
	 * @param isoString Driver signed date time Iso8601 string
	 */
	public void setDriverSignedTimeIso8601(String isoString){
		this.driverSignedTimeIso8601 = isoString;
	}
	
	/**
	 * Get customer name who signed it
	 * @return Customer name
	 */
	public String getCustomerName() {
		return customerName;
	}
	
	/**
	 * Set customer name who signed it
	 * @param customerName Customer name
	 */
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	
	/**
	 * Check whether customer has signed it
	 * @return Customer signature status
	 */	
	public boolean hasCustomerSigned(){
		return customerSigned;
	}
	
	/**
	 * Sign status for customer
	 * @param customerSigned Customer signature status
	 */
	public void setCustomerSigned(boolean customerSigned){
		this.customerSigned = customerSigned;
	}
	
	/**
	 * Get customer signed time
	 * @return Customer signed datetime
	 */
	public String getCustomerSignedTimeIso8601(){
		return customerSignedIso8601;
	}
	
	/**
	 * Set customer signed time
	 * @param isoString Customer signed datetime
	 */
	public void setCustomerSignedIso8601(String isoString){
		this.customerSignedIso8601 = isoString;
	}

	/**
	 * Get modification comment
	 * @return Modification comment
	 */
	public String getModificationComment() {
		return modificationComment;
	}

	/**
	 * Set modification comment
	 * @param comment Modification comment
	 */
	public void setModificationComment(String comment) {
		this.modificationComment = comment;
	}
	
	/**
	 * Get modification code
	 * @return Modification code
	 */
	public int getModificationCode() {
		return modificationCode;
	}

	/**
	 * Set modification code
	 * @param modificationCode Modification code
	 */
	public void setModificationCode(int modificationCode) {
		this.modificationCode = modificationCode;
	}
		
	/**
	 * Get display string
	 */
	@Override
	public String toString(){
		return "Ship to:" + shipName + "\nFrom:" + branch;
	}
	
	// -- Getters and setters end --
	
	/**
	 * Convert BOL to JSON object
	 * @return JSON object of the BOL
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException{
		// Key names, including the "longtitude" spelling, make up the JSON that is produced, so
		// renaming one changes the output. The local ID, the posted status and the created and
		// updated times are not included.
		JSONObject obj = new JSONObject();		
		obj.put("bz_line", lineOfbusiness);
		obj.put("ship_to", shipTo);
		obj.put("ship_name", shipName);
		obj.put("ship_address1", shipAddressLineOne);
		obj.put("ship_address2", shipAddressLineTwo);
		obj.put("ship_from", shipFrom);
		obj.put("branch_name", branch);
		obj.put("bol_no", bol);
		obj.put("order_number", orderNumber);
		obj.put("customer_po", customerPo);
		obj.put("carrier", carrier);
		obj.put("trailer1", trailerOne);
		obj.put("trailer2", trailerTwo);
		obj.put("product1", productOne);
		obj.put("product1_qty", productOneQty);
		obj.put("product1_uom", productOneUom);
		obj.put("product2", productTwo);
		obj.put("product2_qty", productTwoQty);
		obj.put("product2_uom", productTwoUom);
		obj.put("origin_latitude", originLatitude);
		obj.put("origin_longtitude", originLongtitude);
		obj.put("dst_latitude", dstLatitude);
		obj.put("dst_longtitude", dstLongtitude);
		obj.put("driver_name", driverName);
		// Signature flags are written as JSON booleans. Signed times stay as ISO 8601 strings,
		// empty when unset.
		obj.put("driver_signed", driverSigned);		
		obj.put("driver_signed_time", driverSignedTimeIso8601);
		obj.put("customer_name", customerName);
		obj.put("customer_signed", customerSigned);		
		obj.put("customer_signed_time", customerSignedIso8601);
		obj.put("modification_code", modificationCode);
		obj.put("modification_comment", modificationComment);
		
		return obj;
	}
	
	/**
	 * Compare two BOL objects based on BOL number and Ship to id
	 */
	@Override
	public boolean equals(Object obj){
		// Only objects of exactly this class can be equal. Subclasses never match.
		if(obj==null || getClass()!=obj.getClass())
			return false;
				
		EPDBol bol2 = (EPDBol) obj;
		// Equality uses only the BOL number and ship-to. Two records with different local IDs or
		// signatures still compare equal.
		if(bol.equals(bol2.bol) && this.shipTo==bol2.shipTo)
			return true;
		
		return false;
	}	

	/**
	 * Built from the same BOL number and ship-to as equals, so equal BOLs hash alike.
	 */
	@Override
	public int hashCode(){
		return 31 * bol.hashCode() + shipTo;
	}

	/**
	 * Get pending signature committing status
	 * @return true: all signature committed, false: Either one is still pending
	 */
	public boolean isCustomerSignaturePosted(){
		// Only status 2 counts here. Status 1 returns false.
		return posted==EPDDbHelper.POSTED_CUSTOMER_SIGNATURE;
	}
	
	/**
	 * Get pending signature committing status
	 * @return true: driver signature committed. false: Not committed for driver signature
	 */
	public boolean isDriverSignaturePosted(){
		// Any status of 1 or more counts, so a BOL with both signatures posted also reports the
		// driver signature as posted.
		return posted>=EPDDbHelper.POSTED_DRIVER_SIGNATURE;
	}	
	
	/**
	 * Set pending signature committing status
	 * @param status 0: Nothing posted. 1: Only driver signature posted, 2: all finished
	 */
	public void setPosted(int status){
		// Any int is accepted unchecked. Values other than 0, 1 and 2 change what the two status
		// checks above return.
		posted = status;
	}
	
	/**
	 * Get bol driver signature image name
	 * @return Driver signature file name
	 */
	public String getDriverSignatureFileName(){
		// The name follows the current ID. An object that has not been stored yet has ID NEW_BOL
		// and gets "d-1.png".
		return getDriverSignatureFileName(id);
	}
	
	/**
	 * Get bol customer signature image name
	 * @return Customer signature file name
	 */
	public String getCustomerSignatureFileName(){
		return getCustomerSignatureFileName(id);
	}
	
	/**
	 * Set BOL created time in ISO8601 format
	 * @param record ISO8601 format date time
	 */
	public void setCreatedTime(String record){
		bolCreatedIso8601 = record;
	}
	
	/**
	 * Get BOL created time
	 * @return ISO8601 format date time
	 */
	public String getCreatedTimeIso8601(){
		return bolCreatedIso8601;
	}
	
	/**
	 * Set BOL modified time in ISO8601 format
	 * @param record ISO8601 format date time
	 */
	public void setUpdatedTime(String record){
		bolUpdatedIso8601 = record;
	}
	
	/**
	 * Get BOL modified time
	 * @return ISO8601 format date time
	 */
	public String getUpdatedTimeIso8601(){
		return bolUpdatedIso8601;
	}
	
	/**
	 * Get bol driver signature image name
	 * @param bolId Bol's local id
	 * @return Driver signature file name
	 */
	public static String getDriverSignatureFileName(long bolId){
		// The prefix keeps the two images of one BOL apart. Example: ID 42 gives "d42.png" here
		// and "c42.png" for the customer.
		return "d" + bolId + ".png";
	}
	
	/**
	 * Get bol customer signature image name
	 * @param bolId Bol's local id
	 * @return Customer signature file name
	 */
	public static String getCustomerSignatureFileName(long bolId){
		return "c" + bolId + ".png";
	}	
}
