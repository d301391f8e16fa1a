/*
 * Stores bill-of-lading records in one SQLite table named bol and converts between its rows and
 * EPDBol objects. createBolInDatabase maps an EPDBol's getters onto columns and stamps the created
 * and updated times. getBolArray runs a query and rebuilds EPDBol objects by column position, and
 * both readBol overloads go through it. updateBol refreshes the updated time on every change, and
 * the id-listing queries select rows by their posted state and signature flags, optionally also by
 * how long ago they were last updated. Each database method opens a database and closes it before
 * returning, so no connection is held between calls.
 */
package com.galritra.na.epod.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.galritra.na.epod.EPDException;
import com.galritra.na.epod.EPDUtil;
import com.galritra.na.epod.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class EPDDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "epod";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade only when this value is higher.
     */
    private static final int DB_VERSION = 1;

    public static final String TBL_BOL = "bol";

    /**
     * SQLite has no boolean type, so the flag columns hold 0 or 1; reads compare with SQLITE_TRUE,
     * so any stored value other than 1 reads as false.
     */
    public static final int SQLITE_FALSE = 0;
    public static final int SQLITE_TRUE = 1;

    //possible value for posted
    public static final int POSTED_NOTHING = 0;  // nothing has been posted
    /**
     * getIdOfPendingBols pairs each of the two lower states with the signature flag that goes with
     * it: state 0 with the driver flag, state 1 with the customer flag.
     */
    public static final int POSTED_DRIVER_SIGNATURE = 1; // driver signature has been posted
    public static final int POSTED_CUSTOMER_SIGNATURE = 2; //finished

    /**
     * Android's CursorAdapter requires a row id column with exactly the name _id.
     */
    public static final String BO_ID = "_id";
    public static final String BO_LINE_OF_BUSINESS = "bz_line";
    public static final String BO_SHIP_TO = "ship_to";
    public static final String BO_SHIP_NAME = "ship_name";
    public static final String BO_SHIP_ADDRESS_LINEONE = "ship_address1";
    public static final String BO_SHIP_ADDRESS_LINETWO = "ship_address2";
    public static final String BO_SHIP_FROM = "ship_from";
    public static final String BO_BOL_NUMBER = "bol_no";
    public static final String BO_BRANCH_NAME = "branch_name";
    public static final String BO_ORDER_NUMBER = "order_number";
    public static final String BO_CUSTOMER_PO = "customer_po";
    public static final String BO_CARRIER = "carrier";
    public static final String BO_TRAILER_ONE = "trailer1";
    public static final String BO_TRAILER_TWO = "trailer2";
    public static final String BO_PRODUCT_ONE = "product1";
    public static final String BO_PRODUCT_ONE_QTY = "product1_qty";
    public static final String BO_PRODUCT_ONE_UOM = "product1_uom";
    public static final String BO_PRODUCT_TWO = "product2";
    public static final String BO_PRODUCT_TWO_QTY = "product2_qty";
    public static final String BO_PRODUCT_TWO_UOM = "product2_uom";
    public static final String BO_ORIGIN_LATITUDE = "origin_latitude";
    public static final String BO_ORIGIN_LONGTITUDE = "origin_longtitude";
    public static final String BO_DST_LATITUDE = "dst_latitude";
    public static final String BO_DST_LONGTITUDE = "dst_longtitude";
    public static final String BO_DRIVER_NAME = "driver_name";
    public static final String BO_DRIVER_SIGNED = "driver_signed";
    public static final String BO_DRIVER_SIGNED_TIME = "driver_signed_time";
    public static final String BO_CUSTOMER_NAME = "customer_name";
    public static final String BO_CUSTOMER_SIGNED = "customer_signed";
    public static final String BO_CUSTOMER_SIGNED_TIME = "customer_signed_time";
    public static final String BO_MODIFICATION_CODE = "modification_code";
    public static final String BO_MODIFICATION_COMMENT = "modification_comment";
    public static final String BO_CREATED_TIME = "created";
    public static final String BO_UPDATED_TIME = "updated";
    public static final String BO_POSTED = "posted";



    /**
     * No database is opened here; onCreate runs the first time getWritableDatabase or
     * getReadableDatabase finds no database named epod.
     */
    public EPDDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TBL_BOL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Only bol_no is not null, so inserting a bol whose number is null fails. The flag,
     * modification and posted columns default to 0, so a row that omits them starts unsigned and
     * unposted. The boolean and date types are not native to SQLite: the columns simply keep what
     * is put, 0 or 1 for flags and ISO 8601 text for times.
     */
    private static final String CREATE_TBL_BOL = "create table " + TBL_BOL + " ( " +
            BO_ID + " integer primary key autoincrement " + "," +
            BO_LINE_OF_BUSINESS + " text" + ", " +
            BO_SHIP_TO + " text " + ", " +
            BO_SHIP_NAME + " text" + ", " +
            BO_SHIP_ADDRESS_LINEONE + " text" + ", " +
            BO_SHIP_ADDRESS_LINETWO + " text" + ", " +
            BO_SHIP_FROM + " text" + ", " +
            BO_BRANCH_NAME + " text" + "," +
            BO_BOL_NUMBER + " text not null" + "," +
            BO_ORDER_NUMBER + " integer" + ", " +
            BO_CUSTOMER_PO + " text" + ", " +
            BO_CARRIER + " text" + ", " +
            BO_TRAILER_ONE + " text" + ", " +
            BO_TRAILER_TWO + " text" + ", " +
            BO_PRODUCT_ONE + " text" + ", " +
            BO_PRODUCT_ONE_QTY + " integer" + ", " +
            BO_PRODUCT_ONE_UOM + " text" + ", " +
            BO_PRODUCT_TWO + " text" + ", " +
            BO_PRODUCT_TWO_QTY + " integer" + ", " +
            BO_PRODUCT_TWO_UOM + " text" + ", " +
            BO_ORIGIN_LATITUDE + " double" + ", " +
            BO_ORIGIN_LONGTITUDE + " double" + ", " +
            BO_DST_LATITUDE + " double" + ", " +
            BO_DST_LONGTITUDE + " double" + ", " +
            BO_DRIVER_NAME + " text" + ", " +
            BO_DRIVER_SIGNED + " boolean default 0" + ", " +
            BO_DRIVER_SIGNED_TIME + " date" + ", " +
            BO_CUSTOMER_NAME + " text" + ", " +
            BO_CUSTOMER_SIGNED + " boolean default 0" + ", " +
            BO_CUSTOMER_SIGNED_TIME + " date" + ", " +
            BO_MODIFICATION_CODE + " integer default 0" + ", " +
            BO_MODIFICATION_COMMENT + " text" + ", " +
            BO_CREATED_TIME + " date" + ", " +
            BO_UPDATED_TIME + " date" + ", " +
            BO_POSTED + " integer default 0" + 
            " )";

///////////////////////////////		database operation		///////////////////////////////////////////////
	public long createBolInDatabase(EPDBol bol) throws EPDException {
  	    // Every column except _id and posted is filled from the bol; posted is not put, so a new
  	    // row takes its default of 0, POSTED_NOTHING.
  	    SQLiteDatabase db = getWritableDatabase();
  	    ContentValues newRow = new ContentValues();
  	    newRow.put(BO_LINE_OF_BUSINESS, bol.getLineOfbusiness());
            newRow.put(BO_SHIP_TO, bol.getShipTo());
            newRow.put(BO_SHIP_NAME, bol.getShipName());
            newRow.put(BO_SHIP_ADDRESS_LINEONE, bol.getShipAddressLineOne());
            newRow.put(BO_SHIP_ADDRESS_LINETWO, bol.getShipAddressLineTwo());
            newRow.put(BO_SHIP_FROM, bol.getShipFrom());
            newRow.put(BO_BRANCH_NAME, bol.getBranch());
            newRow.put(BO_BOL_NUMBER, bol.getBol());
            newRow.put(BO_ORDER_NUMBER, bol.getOrderNumber());
            newRow.put(BO_CUSTOMER_PO, bol.getCustomerPo());
            newRow.put(BO_CARRIER, bol.getCarrier());
            newRow.put(BO_TRAILER_ONE, bol.getTrailerOne());
            newRow.put(BO_TRAILER_TWO, bol.getTrailerTwo());
            newRow.put(BO_PRODUCT_ONE, bol.getProductOne());
            newRow.put(BO_PRODUCT_ONE_QTY, bol.getProductOneQty());
            newRow.put(BO_PRODUCT_ONE_UOM, bol.getProductOneUom());
            newRow.put(BO_PRODUCT_TWO, bol.getProductTwo());
            newRow.put(BO_PRODUCT_TWO_QTY, bol.getProductTwoQty());
            newRow.put(BO_PRODUCT_TWO_UOM, bol.getProductTwoUom());
            newRow.put(BO_ORIGIN_LATITUDE, bol.getOriginLatitude());
            newRow.put(BO_ORIGIN_LONGTITUDE, bol.getOriginLongtitude());
            newRow.put(BO_DST_LATITUDE, bol.getDestLatitude());
            newRow.put(BO_DST_LONGTITUDE, bol.getDestLongtitude());
            
            newRow.put(BO_DRIVER_NAME, bol.getDriverName());
            // The boolean is stored by SQLite as 1 or 0, which getBolArray later compares with
            // SQLITE_TRUE.
            newRow.put(BO_DRIVER_SIGNED, bol.hasDriverSigned());
            newRow.put(BO_DRIVER_SIGNED_TIME, bol.getDriverSignedTimeIso8601());
            
            newRow.put(BO_CUSTOMER_NAME, bol.getCustomerName());
            newRow.put(BO_CUSTOMER_SIGNED, bol.hasCustomerSigned());
            newRow.put(BO_CUSTOMER_SIGNED_TIME, bol.getCustomerSignedTimeIso8601());
            newRow.put(BO_MODIFICATION_CODE, bol.getModificationCode());
            newRow.put(BO_MODIFICATION_COMMENT, bol.getModificationComment());
            // Created and updated share one timestamp string, so a fresh row has equal times and
            // its age in getIdOfBols counts from the moment of insertion.
            Calendar right_now = Calendar.getInstance();
            final String utc_time = EPDUtil.getIso8601String(right_now);
            newRow.put(BO_CREATED_TIME, utc_time);
            newRow.put(BO_UPDATED_TIME, utc_time);
            // Any insert failure throws before the return, so the value returned is always the row
            // id that insertOrThrow produced.
            long row_id= EPDBol.NEW_BOL;
            try{
                  	row_id = db.insertOrThrow(TBL_BOL, null, newRow);
            		//db.close() at finally
  	    }catch (SQLiteException e){
  	    	// The SQLiteException is replaced by an EPDException that carries a string resource id
  	    	// instead of the SQLite message.
  	    	throw new EPDException(R.string.exception_db_insert);
  	    }finally{
  	    	// The finally block closes the database on both the success and the failure path.
  	    	db.close();
  	    }
    return row_id;
}
    

	
	
	/**
	 * Matches on the primary key, so at most one row comes back; returns null when no row has this
	 * id.
	 */
	public EPDBol readBol(long bol_id) throws EPDException{
  	    final String selection = BO_ID + " = ?";
  	    final String[] selectionArg = new String[1];
  	    selectionArg[0]=String.valueOf(bol_id);
  	    final EPDBol[] query_result = getBolArray(selection, selectionArg, null);
  	// The method is to return one bol instance selected by the bol_id. As bol_id is a primary, it should return no more than 1.
  	    return (query_result.length != 0) ? query_result[0] : null ;
}
	

	/**
	 * bol_no has no unique constraint, so if several rows share a number this returns the first
	 * row the query yields; returns null when none match.
	 */
	public EPDBol readBol(String bol) throws EPDException{
	    final String selection = BO_BOL_NUMBER + " = ?";
	    final String[] selectionArg = new String[1];
	    selectionArg[0]=bol;
	    final EPDBol[] query_result = getBolArray(selection, selectionArg, null);
	    return (query_result.length != 0) ? query_result[0]: null;
	}

	
	/**
	 * The caller's ContentValues is changed in place: the updated time is added, replacing any
	 * updated value the caller put. An id that matches no row changes nothing and raises no error.
	 */
	public void updateBol(long bol_id, ContentValues newValue){
  	 	// add update time
  	    final Calendar right_now = Calendar.getInstance();
  	    final String current_date = EPDUtil.getIso8601String(right_now);
  	    newValue.put(BO_UPDATED_TIME, current_date);
  	    SQLiteDatabase db = getWritableDatabase();
  	    final String whereClause = BO_ID + " = ?";
  	    db.update(TBL_BOL, newValue,whereClause , new String[] {String.valueOf(bol_id)});
  	    db.close();
	}


	/**
	 * An id with no matching row removes nothing.
	 */
	public void deleteBolFromDatabase(long bol_id){
  	    SQLiteDatabase db = getWritableDatabase();
  	    final String whereClause = BO_ID + " = ? ";
  	    final String[] whereArg = new String[1];
  	    whereArg[0]=String.valueOf(bol_id);
  	    db.delete(TBL_BOL, whereClause,whereArg);
  	    db.close();
	}
  
	
	
	//should wrap with EPDException in lower level. 
	public EPDBol[] getBolArray(String selection, String[] selectionArg, String sortedBy) throws EPDException{
		// Each ? in selection is filled from selectionArg in order; a null selection returns every
		// row, and sortedBy is an ORDER BY clause or null for no set order.
		SQLiteDatabase db = getReadableDatabase();
		// The setters below read by position, so this array's order fixes every index: posted is
		// at 30 although it is the last table column, and created and updated are at 33 and 34.
		// Changing the array means changing the indexes below as well.
		final String[] columns = new String[] {BO_ID, BO_LINE_OF_BUSINESS, BO_SHIP_TO, BO_SHIP_NAME, BO_SHIP_ADDRESS_LINEONE,
                                               BO_SHIP_ADDRESS_LINETWO, BO_SHIP_FROM, BO_BRANCH_NAME, BO_BOL_NUMBER, BO_ORDER_NUMBER,
                                               BO_CUSTOMER_PO, BO_CARRIER, BO_TRAILER_ONE, BO_TRAILER_TWO, BO_PRODUCT_ONE, BO_PRODUCT_ONE_QTY, BO_PRODUCT_ONE_UOM,
                                               BO_PRODUCT_TWO, BO_PRODUCT_TWO_QTY, BO_PRODUCT_TWO_UOM, BO_ORIGIN_LATITUDE, BO_ORIGIN_LONGTITUDE,
                                               BO_DST_LATITUDE, BO_DST_LONGTITUDE, BO_DRIVER_NAME, BO_DRIVER_SIGNED, BO_DRIVER_SIGNED_TIME, BO_CUSTOMER_NAME, 
                                               BO_CUSTOMER_SIGNED, BO_CUSTOMER_SIGNED_TIME, BO_POSTED, BO_MODIFICATION_CODE, BO_MODIFICATION_COMMENT, BO_CREATED_TIME,
                                               BO_UPDATED_TIME};
		Cursor cursor = db.query(TBL_BOL, columns, 
		                        selection, selectionArg, 
		                        null, null, sortedBy);
		// The array is sized from the row count, and the cursor starts before the first row, so
		// one moveToNext per index visits each row exactly once.
		final int row_size = cursor.getCount();
    	    EPDBol[] array = new EPDBol[row_size];
    	    for(int i=0; i< row_size; ++i){
    		    	cursor.moveToNext();
   		    	EPDBol bol = EPDBol.createEmptyInstance();
   		    	bol.setId(cursor.getLong(0));
   		    	bol.setLineOfbusiness(cursor.getString(1));
   		    	bol.setShipTo(cursor.getInt(2));
   		    	bol.setShipName(cursor.getString(3));
   		    	bol.setShipAddressLineOne(cursor.getString(4));
   		    	bol.setShipAddressLineTwo(cursor.getString(5));
   		    	bol.setShipFrom(cursor.getInt(6));
   		    	bol.setBranch(cursor.getString(7));
   		    	bol.setBol(cursor.getString(8));
   		    	bol.setOrderNumber(cursor.getInt(9));
   		    	bol.setCustomerPo(cursor.getString(10));
   		    	bol.setCarrier(cursor.getString(11));
   		    	bol.setTrailerOne(cursor.getString(12));
   		    	bol.setTrailerTwo(cursor.getString(13));
   		    	bol.setProductOne(cursor.getString(14));
   		    	bol.setProductOneQty(cursor.getInt(15));
   		    	bol.setProductOneUom(cursor.getString(16));
   		    	bol.setProductTwo(cursor.getString(17));
   		    	bol.setProductTwoQty(cursor.getInt(18));
   		    	bol.setProductTwoUom(cursor.getString(19));
   		    	bol.setOriginLatitude(cursor.getDouble(20));
   		    	bol.setOriginLongtitude(cursor.getDouble(21));
   		    	bol.setDstLatitude(cursor.getDouble(22));
   		    	bol.setDstLongtitude(cursor.getDouble(23));
   		    	bol.setDriverName(cursor.getString(24));
   		    	// Reads as true only when the stored value is exactly 1, matching what
   		    	// createBolInDatabase writes for true.
   		    	bol.setDriverSigned(cursor.getInt(25) == SQLITE_TRUE);
   		    	bol.setDriverSignedTimeIso8601(cursor.getString(26));
   		    	bol.setCustomerName(cursor.getString(27));
   		    	bol.setCustomerSigned(cursor.getInt(28) == SQLITE_TRUE);
   		    	bol.setCustomerSignedIso8601(cursor.getString(29));
   		    	bol.setPosted(cursor.getInt(30));
   		    	bol.setModificationCode(cursor.getInt(31));
   		    	bol.setModificationComment(cursor.getString(32));
   		    	
   		    	bol.setCreatedTime(cursor.getString(33));
   		    	bol.setUpdatedTime(cursor.getString(34));

    		    	array[i]=bol;
    	    }
		// The array is fully built before the cursor and database are closed.
		cursor.close();
		db.close();
		return array;
    }

	/**
	 * A null where clause deletes every row; because _id is AUTOINCREMENT, SQLite does not hand
	 * out the deleted ids again.
	 */
	public void deleteAllBol(){
	    	SQLiteDatabase db = getWritableDatabase();
	    	db.delete(TBL_BOL, null, null);
	    	db.close();
	}
	

	//this method returns the object id that exceed time_span seconds since the last update.
	private long[] getIdOfBols(String selection, long seconds_span){
		//here I will fetch _id, updated as these action_modifies pair.
		//And compare one record at each time.
		String[] returnColumns = {BO_ID, BO_UPDATED_TIME};
		// selection is passed with null arguments, so it must be a complete literal condition with
		// no ? placeholders, as the two public callers build it.
		final SQLiteDatabase db = getReadableDatabase();
    	    final Cursor cursor = db.query(TBL_BOL, returnColumns, selection, null, null, null,null);
    	    final ArrayList<Long> id_array = new ArrayList<Long>(); 
    	    final int entry_size = cursor.getCount();
    	    // An empty result gives an empty array rather than null, after closing the cursor and
    	    // the helper's open database.
    	    if(entry_size <= 0){
    			cursor.close();
    			this.close();
    			return new long[0];
    		}
    		Calendar right_now = Calendar.getInstance();
    		// Both times are in whole seconds. Example with seconds_span 3600 and an updated time
    		// of 10:00:00: at 11:00:00 the difference is 3600, which is at least 3600, so the id
    		// is kept; at 10:59:59 it is 3599 and the id is left out.
    		long unix_epoch_now = right_now.getTimeInMillis()/1000;
		while(cursor.moveToNext()){
		    String iso8601_updated = cursor.getString(1);
		    try{
		    		long unix_epoch_updated = EPDUtil.getUnixEpochInSeconds(iso8601_updated);
		    		if(unix_epoch_now - unix_epoch_updated >= seconds_span){
		    			id_array.add(cursor.getLong(0));
		    		}
		    }catch (ParseException e){
		    		// A row whose updated text cannot be parsed is skipped and the loop goes on,
		    		// so one bad timestamp does not drop the other rows.
		    		e.printStackTrace();
		    }
		}
		cursor.close();
		this.close();
		if(id_array.size()<=0){
			return new long[0];
		}else{
			// Copies the boxed list into a primitive array in cursor order.
			final long[] id_result = new long[id_array.size()];
			int index = 0;
			for (Long id: id_array){
					id_result[index++] = id;
			}
			return id_result;
		}
	}

	//the pending records are those driver signed but nothing posted yet, and those with the driver signature posted and the customer signed.
	public long[] getIdOfPendingBols(long seconds_span){
		// The constants are joined in as literal numbers, giving (posted = 0 and driver_signed=1)
		// or (posted = 1 and customer_signed=1). For example, posted 0 with the driver flag 1 is
		// pending, while posted 1 with the customer flag 0 is not.
		final String selection = "(" + BO_POSTED + " = " + POSTED_NOTHING + " and " + BO_DRIVER_SIGNED + "="
                                        + SQLITE_TRUE + ")" + " or ("
                                        + BO_POSTED + " = " + POSTED_DRIVER_SIGNATURE + " and " + BO_CUSTOMER_SIGNED + "="
                                        + SQLITE_TRUE + ")";
		// With seconds_span 0 every pending row whose updated time is not in the future qualifies.
		return getIdOfBols(selection, seconds_span);
        }
	
	//posted = POSTED_CUSTOMER_SIGNATURE == 2. 
	public long[] getIdOfFinishedBols(long seconds_span){
		// Selects rows whose posted value is 2 and which were last updated at least seconds_span
		// seconds ago.
		final String selection = BO_POSTED + " = " + POSTED_CUSTOMER_SIGNATURE; 
		return getIdOfBols(selection, seconds_span);
	}
	
	
	//return all BOL that haven't been sent to server yet
	public long[] getIdOfUnsentBols() {
		// Same condition as getIdOfPendingBols, but the one-argument overload applies no age
		// filter.
		final String selection = "(" + BO_POSTED + " = " + POSTED_NOTHING + " and " + BO_DRIVER_SIGNED + "="
                                        + SQLITE_TRUE + ")" + " or ("
                                        + BO_POSTED + " = " + POSTED_DRIVER_SIGNATURE + " and " + BO_CUSTOMER_SIGNED + "="
                                        + SQLITE_TRUE + ")";
		return getIdOfBols(selection);
    }
	
	
	/**
	 * The result array is sized from the row count and filled in cursor order.
	 */
	private long[] getIdOfBols(String selection){
		final String[] returnColumns = {BO_ID};
		final SQLiteDatabase db = getReadableDatabase();
    	    final Cursor cursor = db.query(TBL_BOL, returnColumns, selection, null, null, null,null);
    	    final int entry_size = cursor.getCount();
    	    if(entry_size <= 0){
    			cursor.close();
    			db.close();
    			return new long[0];
    		}else{
    			final long[] id_result = new long[entry_size];
    			int j=0;
    			while(cursor.moveToNext()){
    				id_result[j++]=cursor.getLong(0);
    			}
    			cursor.close();
    			db.close();
    			return id_result;
    		}
    		
    } 
    
    
    //Convert the iso8601 time string in Sqlite. 
    public String iso8601InSqlite(String column){
    	// the iso8601 may looks like this: '2012-05-04T09:41:17.864+00:00'
    	return "substr( " +column + ", 0, 23) ||':'||substr( "+ column +",23,2)";
    }

}
