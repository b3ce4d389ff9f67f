/*
 * Keeps a local SQLite copy of reference data (products, locators, warehouses, business partners
 * and their addresses, lots, attributes, ASPETTI entries, fast movements and products in UDC) and
 * answers lookups against it. The sync methods take a list of beans, write it inside one
 * transaction and report success as a boolean. The list and lookup methods read rows back into
 * beans, strings, booleans or raw cursors, so reads only see what an earlier sync stored. Each
 * method gets its database from the one shared DBHelper. Many methods turn SQLite errors into
 * false, null or an empty result instead of throwing.
 */
package com.prireria.ipvpack.Classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DBManager {
	
	  /**
	   * Created once per manager; every method asks it for a database, so all reads and writes of
	   * this instance go through the same helper.
	   */
	  private DBHelper dbhelper;

	  public DBManager(Context ctx) {
	    dbhelper = new DBHelper(ctx);
	  }
	  
	  
	  /**
	   * Upserts each product with replace, so a row that clashes on a unique key is overwritten,
	   * while products missing from lp stay in the table. All rows share one transaction: on
	   * SQLiteException success becomes false and every row of the batch is rolled back. An empty
	   * list commits nothing and returns true.
	   */
	  public boolean syncallproducts(ArrayList<ProductSyncBean> lp ){
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			boolean success = true;
			try {
				db.beginTransaction();					
				for (ProductSyncBean productSyncBean : lp) {
					ContentValues cv = new ContentValues();
					cv.put("M_PRODUCT_ID", productSyncBean.getM_product_id());
					cv.put("VALUE", productSyncBean.getValue());
					cv.put("DESCRIPTION", productSyncBean.getDescription());
					cv.put("UM", productSyncBean.getUm());
					cv.put("UMSECONDARY", productSyncBean.getUmSecondary());
					cv.put("ISLOT", productSyncBean.getIslot());
					cv.put("ATTRIBUTEUSE", productSyncBean.getAttributeuse());
					cv.put("PICKING_TYPE", productSyncBean.getPickingType());
					// The quantity is stored as its string form, so its exact digits survive;
					// getPickingTypeData later returns this text as stored.
					cv.put("PREDEF_PICKING_QTY",productSyncBean.getPredefPickingQty().toString());
					db.replace("M_PRODUCT", null, cv);					
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				success = false;
				e.printStackTrace();
			} finally {
				// Runs whether or not the loop failed; it commits only when
				// setTransactionSuccessful was reached, otherwise it rolls back the whole batch.
				// The other sync methods rely on the same rule.
				db.endTransaction();
			}
			return success;
		}
	  

	  /**
	   * Same upsert pattern as syncallproducts. REMAPPED_NAMES is stored as given, and the locator
	   * lookups below search it for a name wrapped in '#' characters.
	   */
	  public boolean syncalllocators(ArrayList<LocatorSyncBean> lp ){
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			boolean success = true;
			try {
				db.beginTransaction();					
				for (LocatorSyncBean locatorSyncBean : lp) {
					ContentValues cv = new ContentValues();
					cv.put("M_LOCATOR_ID", locatorSyncBean.getM_locator_id());
					cv.put("LOCATOR", locatorSyncBean.getLocator());
					cv.put("WAREHOUSE", locatorSyncBean.getWarehouse());
					cv.put("ISDEFAULT", locatorSyncBean.getIsdefault());
					cv.put("REMAPPED_NAMES", locatorSyncBean.getRemappedNames());


					db.replace("M_LOCATOR", null, cv);					
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				success = false;
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return success;
		}


	public boolean syncallfastmovement(ArrayList<FastMovementSyncBean> lp ){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		boolean success = true;
		try {
			db.beginTransaction();
			// Clears the table inside the same transaction, so after a commit FAST_MOVEMENT holds
			// only rows from lp, and a failure brings the old rows back with the rollback.
			db.delete("FAST_MOVEMENT", null, null);
			for (FastMovementSyncBean fastMovementSyncBean : lp) {
				ContentValues cv = new ContentValues();
				cv.put("NAME", fastMovementSyncBean.getName());
				cv.put("C_DOCTYPE_ID", fastMovementSyncBean.getC_doctype_id());
				cv.put("DESCRIPTION", fastMovementSyncBean.getDescription());
				cv.put("M_WAREHOUSE_ID_FROM", fastMovementSyncBean.getM_warehouse_id_from());
				cv.put("M_WAREHOUSE_ID_TO", fastMovementSyncBean.getM_warehouse_id_to());
				cv.put("M_LOCATOR_ID_FROM", fastMovementSyncBean.getM_locator_id_from());
				cv.put("M_LOCATOR_ID_TO", fastMovementSyncBean.getM_locator_id_to());


				db.replace("FAST_MOVEMENT", null, cv);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			success = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return success;
	}


	/**
	 * Upserts warehouses; the automatic flag comes from a boolean, and isAutomaticWarehouse later
	 * tests it against "1". COLOR is written here and read back only by listfastmovement.
	 */
	public boolean syncallwarehouse(ArrayList<WarehouseSyncBean> lp ){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		boolean success = true;
		try {
			db.beginTransaction();					
			for (WarehouseSyncBean warehouseSyncBean : lp) {
				ContentValues cv = new ContentValues();
				cv.put("M_WAREHOUSE_ID", warehouseSyncBean.getM_warehouse_id());
				cv.put("NAME", warehouseSyncBean.getName());
				cv.put("COLOR", warehouseSyncBean.getColor());
				cv.put("IS_AUTOMATIC_WAREHOUSE", warehouseSyncBean.isAutomaticWarehouse());

				db.replace("M_WAREHOUSE", null, cv);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			success = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return success;
	}
	
	public boolean syncallbpartner(ArrayList<BPartnerSyncBean> lp ){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		boolean success = true;
		try {
			db.beginTransaction();					
			// The "1=1" clause matches every row, so the partner table ends up holding only lp's
			// partners. Addresses in C_BPARTNER_LOCATION are not touched by this delete.
			db.delete("C_BPARTNER","1=1",null); 

			for (BPartnerSyncBean bPartnerSyncBean : lp) {
				ContentValues cv = new ContentValues();
				cv.put("C_BPARTNER_ID", bPartnerSyncBean.getC_bpartner_id());
				cv.put("NAME", bPartnerSyncBean.getName());
				db.replace("C_BPARTNER", null, cv);					
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			success = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return success;
	}


	/**
	 * Unlike syncallbpartner, this does not clear its table first: addresses absent from lp
	 * remain, and those present are upserted by their key.
	 */
	public boolean syncalladdress(ArrayList<BPartnerLocationSyncBean> lp ){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		boolean success = true;
		try {
			db.beginTransaction();
			for (BPartnerLocationSyncBean bPartnerLocationSyncBean : lp) {
				ContentValues cv = new ContentValues();
				cv.put("C_BPARTNER_LOCATION_ID", bPartnerLocationSyncBean.getC_bpartner_location_id());
				cv.put("ADDRESS", bPartnerLocationSyncBean.getAddress());
				cv.put("C_BPARTNER_ID", bPartnerLocationSyncBean.getC_bpartner_id());
				db.replace("C_BPARTNER_LOCATION", null, cv);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			success = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return success;
	}


	/**
	 * Catches any Exception, not only SQLiteException, so an exception thrown by a getter also
	 * yields false with the whole batch rolled back.
	 */
	public boolean syncalllot(ArrayList<LotSyncBean> lp ){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		boolean success = true;
		try {
			db.beginTransaction();

			for (LotSyncBean lotSyncBean : lp) {
				ContentValues cv = new ContentValues();
				cv.put("M_LOT_ID", lotSyncBean.getM_lot_id());
				cv.put("NAME", lotSyncBean.getName());
				cv.put("M_PRODUCT_ID", lotSyncBean.getM_product_id());
				cv.put("DATETO", lotSyncBean.getDateto());
				db.replace("M_LOT", null, cv);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return success;
	}


	/**
	 * Each attribute is rebuilt from scratch: its M_ATTRIBUTE row and all its value rows are
	 * deleted by id, then reinserted with plain insert. Attributes not in lp are left alone. Any
	 * exception rolls back every attribute of the batch.
	 */
	public boolean syncallattribute(ArrayList<AttributeSyncBean> lp ){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		boolean success = true;
		try {
			db.beginTransaction();					

			for (AttributeSyncBean attributeSyncBean : lp) {
				db.delete("M_ATTRIBUTE","M_ATTRIBUTE_ID = "+attributeSyncBean.getM_attribute_id(),null);
				// Deleting the old values first keeps the value list from growing on every sync,
				// since the values below are added with insert, not replace.
				db.delete("M_ATTRIBUTE_VALUE","M_ATTRIBUTE_ID = "+attributeSyncBean.getM_attribute_id(),null);
				ContentValues cv = new ContentValues();
				cv.put("M_ATTRIBUTE_ID", attributeSyncBean.getM_attribute_id());
				cv.put("NAME", attributeSyncBean.getName());
				db.insert("M_ATTRIBUTE", null, cv);
				List<AttributeValueSyncBean> values = attributeSyncBean.getValues();				
				for (AttributeValueSyncBean attributeValueSyncBean : values) {
					ContentValues cvs = new ContentValues();
					cvs.put("M_ATTRIBUTE_ID",attributeSyncBean.getM_attribute_id());
					cvs.put("KEYS", attributeValueSyncBean.getKey());
					cvs.put("VALUE", attributeValueSyncBean.getValue());
					db.insert("M_ATTRIBUTE_VALUE", null, cvs);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return success;
	}

	/**
	 * Upserts ASPETTI entries; each pairs a VALUE code with a NAME, read back by listAspetti and
	 * the two getAspetto lookups.
	 */
	public boolean syncallaspetti(ArrayList<AspettiSyncBean> lp ){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		boolean success = true;
		try {
			db.beginTransaction();					
			for (AspettiSyncBean aspettiSyncBean : lp) {
				ContentValues cv = new ContentValues();
				cv.put("VALUE", aspettiSyncBean.getValue());
				cv.put("NAME", aspettiSyncBean.getName());
				db.replace("ASPETTI", null, cv);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			success = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return success;
	}
	
	/**
	 * Splits key on ';' and looks up each id in turn, e.g. "12;15" runs the queries for "12" then
	 * "15", so beans come back in key order, each with its values sorted by VALUE. Ids with no
	 * M_ATTRIBUTE row add nothing. On error the trace is printed and whatever was collected so far
	 * is returned, never null.
	 */
	public ArrayList<AttributeSyncBean> getAttributeProductUse(String key){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ArrayList<AttributeSyncBean> ap = new ArrayList<AttributeSyncBean>();
		try {
			db.beginTransaction();	
			String[] keys = key.split(";");
			for (String key2 : keys) {
				
				Cursor cu = db.query("M_ATTRIBUTE", null, "M_ATTRIBUTE_ID = ?", new String[]{key2}, null, null, null, null);
				while (cu.moveToNext()) {
					int av = cu.getColumnIndex("M_ATTRIBUTE_ID");
					int an = cu.getColumnIndex("NAME");
					AttributeSyncBean as = new AttributeSyncBean();
					as.setM_attribute_id(cu.getInt(av));
					as.setName(cu.getString(an));
					ArrayList<AttributeValueSyncBean> list  = new ArrayList<AttributeValueSyncBean>();
					Cursor cu2 = db.query("M_ATTRIBUTE_VALUE", null, "M_ATTRIBUTE_ID = ?", new String[]{key2}, null, null, "VALUE", null);
					while (cu2.moveToNext()) {
						int al = cu2.getColumnIndex("KEYS");
						int ab = cu2.getColumnIndex("VALUE");
						AttributeValueSyncBean avs = new AttributeValueSyncBean();
						avs.setKey(cu2.getString(al));
						avs.setValue(cu2.getString(ab));
						list.add(avs);
					}
					as.setValues(list);
					ap.add(as);				
				}				
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		
		return ap;		
	}
	
	/**
	 * Reverse lookup: from an attribute id and a displayed VALUE, returns the KEYS of the first
	 * matching row, or null when none matches or on any exception.
	 */
	public String getAttributeKey(String key,String m_tag){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		String v= null;
		try {
			db.beginTransaction();	
			Cursor cu = db.query("M_ATTRIBUTE_VALUE", null, "M_ATTRIBUTE_ID = ? AND VALUE = ?", new String[]{key, m_tag}, null, null, null, null);
			if (cu.moveToNext()) {
				v = cu.getString(cu.getColumnIndex("KEYS"));
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		return v;		
	}
	
	/**
	 * Returns the NAME of the attribute with this id, or null when it is absent or on any
	 * exception.
	 */
	public String getAttributeTitle(String key){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		String v= null;
		try {
			db.beginTransaction();	
			Cursor cu = db.query("M_ATTRIBUTE", null, "M_ATTRIBUTE_ID = ?", new String[]{key}, null, null, null, null);
			if (cu.moveToNext()) {
				v = cu.getString(cu.getColumnIndex("NAME"));
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		return v;		
	}
	
	  /**
	   * Reads every product ordered by VALUE. PICKING_TYPE and PREDEF_PICKING_QTY are not read
	   * here, so those fields stay unset in the returned beans. Returns null on SQLiteException,
	   * which callers must tell apart from an empty list.
	   */
	  public List<ProductSyncBean> listproduct(){
			ProductSyncBean p = null;
			List<ProductSyncBean> pl = new ArrayList<ProductSyncBean>();
		    SQLiteDatabase db = dbhelper.getReadableDatabase();
		    try {			    	
				db.beginTransaction();				
				Cursor cu = db.query("M_PRODUCT", null, null,	null, null, null, "VALUE", null);
				while (cu.moveToNext()) {
					int av = cu.getColumnIndex("VALUE");
					int ab = cu.getColumnIndex("DESCRIPTION");
					int aq = cu.getColumnIndex("M_PRODUCT_ID");
					int ao = cu.getColumnIndex("UM");
					int as = cu.getColumnIndex("UMSECONDARY");
					int al = cu.getColumnIndex("ISLOT");
					int att = cu.getColumnIndex("ATTRIBUTEUSE");
					p = new ProductSyncBean();
					p.setDescription(cu.getString(ab));
					p.setM_product_id(cu.getInt(aq));
					p.setUm(cu.getString(ao));
					p.setUmSecondary(cu.getString(as));
					p.setValue(cu.getString(av));
					p.setIslot(cu.getString(al));
					p.setAttributeuse(cu.getString(att));
					pl.add(p);				
				}
				db.setTransactionSuccessful();		    	
		    }
		    catch(SQLiteException ex){
		    	// The finally block still runs after this return, ending the transaction.
		    	return null;
		    }
		    finally{
		    	db.endTransaction();
		    }	    
		    return pl;
	  }

	/**
	 * Prefix search on locator names ignoring case: filter "A1" becomes the pattern "a1%", which
	 * matches "a1-03" or "A1B". Results are ordered by LOCATOR and only name, id and warehouse are
	 * filled. filter must not be null: toLowerCase would throw, and only SQLiteException is
	 * caught.
	 */
	public List<LocatorSyncBean> listlocator(String filter){
		LocatorSyncBean p = null;
		List<LocatorSyncBean> pl = new ArrayList<LocatorSyncBean>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("M_LOCATOR", null, "lower(LOCATOR) LIKE  ?", new String[] {filter.toLowerCase()+"%"}  ,null, null, "LOCATOR", null);
			while (cu.moveToNext()) {
				int av = cu.getColumnIndex("LOCATOR");
				int ab = cu.getColumnIndex("M_LOCATOR_ID");
				int aq = cu.getColumnIndex("WAREHOUSE");

				p = new LocatorSyncBean();
				p.setLocator(cu.getString(av));
				p.setM_locator_id(cu.getInt(ab));
				p.setWarehouse(cu.getString(aq));
				pl.add(p);
			}
			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			return null;
		}
		finally{
			db.endTransaction();
		}
		return pl;
	}

	/**
	 * Returns the locator name for an id: "" when no row matches and null only on an SQLite error,
	 * so callers can tell an unknown id from a failed read. If several rows share the id, ordering
	 * by LOCATOR picks the alphabetically first.
	 */
	public String getLocatorName(int id){

		String locatorName= null;
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("M_LOCATOR", null, "M_LOCATOR_ID =  " + id, null, null, null, "LOCATOR", null);
			if (cu.moveToNext()) {
				locatorName = cu.getString(cu.getColumnIndex("LOCATOR"));
			}else{
				locatorName="";
			}

			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			locatorName= null;
		}
		finally{
			db.endTransaction();
		}
		return locatorName;
	}

	/**
	 * Finds the locator flagged ISDEFAULT = 'Y' for a warehouse name compared exactly, case
	 * included. Returns the first match, or null when there is none or on error.
	 */
	public String getDefaultLocatorByWarehouse(String warehouse){

		String locatorName= null;
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("M_LOCATOR", null,"WAREHOUSE = ? and ISDEFAULT = 'Y'",new String[] {warehouse}, null, null, null, null);
			if (cu.moveToNext()) {
				locatorName = cu.getString(cu.getColumnIndex("LOCATOR"));
			}

			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			locatorName= null;
		}
		finally{
			db.endTransaction();
		}
		return locatorName;
	}

	/**
	 * Lists all locator names of one warehouse, sorted. An unknown warehouse gives an empty list,
	 * an SQLite error gives null.
	 */
	public List<String> listlocatorByWarehouse(String warehouse){
		List<String> pl = new ArrayList<String>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("M_LOCATOR", null,"WAREHOUSE = ?",new String[] {warehouse}, null, null, "LOCATOR", null);
			while (cu.moveToNext()) {
				int av = cu.getColumnIndex("LOCATOR");
				pl.add(cu.getString(av));
			}
			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			pl = null;
		}
		finally{
			db.endTransaction();
		}
		return pl;
	}

	/**
	 * Returns ASPETTI names sorted by their VALUE code, not by name; null on SQLite error.
	 */
	public List<String> listAspetti(){
		List<String> pl = new ArrayList<String>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("ASPETTI", null, null,null, null, null, "VALUE", null);
			while (cu.moveToNext()) {
				int av = cu.getColumnIndex("NAME");
				pl.add(cu.getString(av));
			}
			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			pl=null;
		}
		finally{
			db.endTransaction();
		}
		return pl;
	}
	
	/**
	 * True when the locator exists in the named warehouse, matched on its own name or on one of
	 * its remapped names, ignoring case and surrounding spaces of both inputs. Example: locator "
	 * b-02 " with REMAPPED_NAMES "#A-01#B-02#" gives the pattern "%#b-02#%", which matches the
	 * lowered "#a-01#b-02#". An SQLite error returns false.
	 */
	public Boolean islocatorinwarehouse(String locator,String warehouse){
		Boolean un = false;
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("M_LOCATOR", null, "( lower(LOCATOR) = ? OR lower(REMAPPED_NAMES) LIKE ? ) AND lower(WAREHOUSE) = ?",new String[] {locator.toLowerCase().trim(), "%#"+locator.toLowerCase().trim()+"#%",warehouse.toLowerCase().trim()}, null, null, null,null);
			if (cu.moveToNext()) {
				un = true;
			}
			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			return un;
		}
		finally{
			db.endTransaction();
		}
		return un;
	}

	/**
	 * Same name-or-remapped-name match as islocatorinwarehouse without the warehouse condition, so
	 * a name found in any warehouse returns true.
	 */
	public Boolean islocator(String locator){
		Boolean un = false;
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("M_LOCATOR", null, "lower(LOCATOR) = ? OR lower(REMAPPED_NAMES) LIKE ?",new String[] {locator.toLowerCase().trim(), "%#"+locator.toLowerCase().trim()+"#%"}, null, null, null,null);
		if (cu.moveToNext()) {
				un = true;
			}
			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			return un;
		}
		finally{
			db.endTransaction();
		}
		return un;
	}

	
	/**
	 * Maps an ASPETTI code to its name, or "" when not found. There is no transaction or catch
	 * here, so SQLite errors reach the caller.
	 */
	public String getAspettoByValue(String code){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		String aspetto = "";
		Cursor cursor = db.rawQuery("SELECT * from ASPETTI WHERE VALUE  = ?", new String[]{code});
		if (cursor.moveToNext()) {
			aspetto = cursor.getString(cursor.getColumnIndex("NAME"));
		}
		return aspetto;
	}

	/**
	 * Inverse of getAspettoByValue: maps a name to its code, or "" when absent.
	 */
	public String getAspettoByName(String code){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
 		String aspetto = "";
		Cursor cursor = db.rawQuery("SELECT * from ASPETTI WHERE NAME  = ?", new String[]{code});
		if (cursor.moveToNext()) {
			aspetto = cursor.getString(cursor.getColumnIndex("VALUE"));
		}
		return aspetto;
	}

	/**
	 * Warehouses ordered by name; only id and name are loaded, so COLOR and the automatic flag
	 * stay unset. Null on SQLite error.
	 */
	public List<WarehouseSyncBean> listWarehouse(){
		WarehouseSyncBean p = null;
		List<WarehouseSyncBean> pl = new ArrayList<WarehouseSyncBean>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("M_WAREHOUSE", null, null,	null, null, null, "NAME", null);

			while (cu.moveToNext()) {
				int av = cu.getColumnIndex("NAME");
				int ab = cu.getColumnIndex("M_WAREHOUSE_ID");

				p = new WarehouseSyncBean();
				p.setM_warehouse_id(cu.getInt(ab));
				p.setName(cu.getString(av));

				pl.add(p);
			}
			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			return null;
		}
		finally{
			db.endTransaction();
		}
		return pl;
	}

	/**
	 * Business partners ordered by name with id and name only; null on SQLite error.
	 */
	public List<BPartnerSyncBean> listBpartner(){
		BPartnerSyncBean p = null;
		List<BPartnerSyncBean> pl = new ArrayList<BPartnerSyncBean>();
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("C_BPARTNER", null, null, null, null, null, "NAME", null);

			while (cu.moveToNext()) {
				int av = cu.getColumnIndex("NAME");
				int ab = cu.getColumnIndex("C_BPARTNER_ID");

				p = new BPartnerSyncBean();
				p.setC_bpartner_id(cu.getInt(ab));
				p.setName(cu.getString(av));

				pl.add(p);
			}
			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			return null;
		}
		finally{
			db.endTransaction();
		}
		return pl;
	}

	/**
	 * This and the Cursor-returning lookups below hand back an open cursor; the caller reads and
	 * closes it.
	 */
	public Cursor getAllData(){
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT * from M_PRODUCT", null);
    }
	
	/**
	 * Same name-or-remapped-name match as islocator, but returns the matching ids; a remapped name
	 * listed on several locators yields several rows.
	 */
	public Cursor getIdLocator(String text){
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT M_LOCATOR_ID FROM M_LOCATOR WHERE LOWER(LOCATOR) = ? OR LOWER(REMAPPED_NAMES) LIKE ?",new String[]{text.toLowerCase().trim(), "%#"+text.toLowerCase().trim()+"#%"});
	}

	/**
	 * Converts the first id found by getIdLocator to an int, or 0 when no locator matches, and
	 * closes the cursor itself, so callers get a plain value.
	 */
	public int getIdLocatorAsInt(String locatorValue) {
		Cursor v = getIdLocator(locatorValue);
		int id = v.moveToNext() ? v.getInt(v.getColumnIndex("M_LOCATOR_ID")) : 0;
		v.close();
		return id;
	}
	
	/**
	 * Unit columns for a product code matched exactly and case-sensitively, unlike getProduct.
	 */
	public Cursor getUmData(String text){
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT UM, UMSECONDARY FROM M_PRODUCT WHERE VALUE = ?",new String[]{text});		
	}

	public Cursor getAllWarehouse(){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT * FROM M_WAREHOUSE", null);
	}

	/**
	 * Warehouse id for an exact name; no row when the name differs even in case.
	 */
	public Cursor getIdWarehouse(String text){
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT M_WAREHOUSE_ID FROM M_WAREHOUSE WHERE NAME = ?",new String[]{text});
	}

	public Cursor getAllBpartner(){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT * FROM C_BPARTNER", null);
	}

	public Cursor getIdBpartner(String text){
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT C_BPARTNER_ID FROM C_BPARTNER WHERE NAME = ?",new String[]{text});
	}

	public Cursor getAllAddress(){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT * FROM C_BPARTNER_LOCATION", null);
	}

	/**
	 * The id is concatenated into the SQL: a null Integer produces "= null", which matches no row.
	 */
	public Cursor getAddressByBpartner(Integer bpatern){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT * FROM C_BPARTNER_LOCATION WHERE C_BPARTNER_ID = "+bpatern, null);
	}

	public Cursor getIdAddress(String text){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT C_BPARTNER_LOCATION_ID FROM C_BPARTNER_LOCATION WHERE ADDRESS = ?",new String[]{text});
	}

	public Cursor getAllLot(){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT * FROM M_LOT", null);
	}

	/**
	 * Same concatenation as getAddressByBpartner; a null product id matches no lot.
	 */
	public Cursor getLotByProduct(Integer m_product_id){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT * FROM M_LOT WHERE M_PRODUCT_ID = "+m_product_id, null);
	}

	public Cursor getIdLot(String text){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		return db.rawQuery("SELECT M_LOT_ID FROM M_LOT WHERE NAME = ?",new String[]{text});
	}

	/**
	 * Case-insensitive exact code match that returns the first product, or null when none matches
	 * or on SQLite error. Unlike listproduct it runs without a transaction, and PICKING_TYPE and
	 * PREDEF_PICKING_QTY are not loaded here either.
	 */
	public ProductSyncBean getProduct(String value){
		ProductSyncBean p = null;
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			Cursor cu = db.query("M_PRODUCT", null, "lower(VALUE) = ?",	new String[] {value.toLowerCase()}, null, null, null, null);
			if (cu.moveToNext()) {
				int av = cu.getColumnIndex("VALUE");
				int ab = cu.getColumnIndex("DESCRIPTION");
				int aq = cu.getColumnIndex("M_PRODUCT_ID");
				int ao = cu.getColumnIndex("UM");
				int as = cu.getColumnIndex("UMSECONDARY");
				int al = cu.getColumnIndex("ISLOT");
				int att = cu.getColumnIndex("ATTRIBUTEUSE");
				p = new ProductSyncBean();
				p.setDescription(cu.getString(ab));
				p.setM_product_id(cu.getInt(aq));
				p.setUm(cu.getString(ao));
				p.setUmSecondary(cu.getString(as));
				p.setValue(cu.getString(av));
				p.setIslot(cu.getString(al));
				p.setAttributeuse(cu.getString(att));
			}
		}
		catch(SQLiteException ex){
			p = null;
		}
		return p;
	}

	/**
	 * Lists fast movements whose source or destination warehouse id equals filter, ordered by
	 * NAME, then fills in names and colours of both warehouses and names of both locators with one
	 * extra query each per row. The filter is bound as text; lowering it changes nothing for a
	 * numeric id. Returns null on SQLite error.
	 */
	public List<FastMovementSyncBean> listfastmovement(String filter){
		FastMovementSyncBean p = null;
		List<FastMovementSyncBean> pl = new ArrayList<FastMovementSyncBean>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("FAST_MOVEMENT", null, "M_WAREHOUSE_ID_FROM =  ? OR M_WAREHOUSE_ID_TO = ?",	new String[] {filter.toLowerCase(),filter.toLowerCase()}  ,null, null, "NAME", null);
			while (cu.moveToNext()) {
				int av = cu.getColumnIndex("NAME");
				int ab = cu.getColumnIndex("C_DOCTYPE_ID");
				int aq = cu.getColumnIndex("M_WAREHOUSE_ID_FROM");
				int ao = cu.getColumnIndex("M_WAREHOUSE_ID_TO");
				int as = cu.getColumnIndex("M_LOCATOR_ID_FROM");
				int al = cu.getColumnIndex("M_LOCATOR_ID_TO");
				p = new FastMovementSyncBean();
				p.setC_doctype_id(cu.getInt(ab));
				p.setName(cu.getString(av));
				p.setM_locator_id_from(cu.getInt(as));
				p.setM_locator_id_to(cu.getInt(al));
				p.setM_warehouse_id_from(cu.getInt(aq));
				p.setM_warehouse_id_to(cu.getInt(ao));

				Cursor cui = db.query("M_WAREHOUSE", null, "M_WAREHOUSE_ID=? ",new String[]{"" + p.getM_warehouse_id_from()}, null, null, null, null);
				if (cui.moveToNext()) {
					int wn = cui.getColumnIndex("NAME");
					int wc = cui.getColumnIndex("COLOR");
					p.setWarehouse_name_from(cui.getString(wn));

					// COLOR may be null; it is trimmed only when present, otherwise the colour
					// field stays unset.
					if (cui.getString(wc) != null)
						p.setWarehouse_color_from(cui.getString(wc).trim());
				}
				cui.close();
				Cursor cuj = db.query("M_WAREHOUSE", null, "M_WAREHOUSE_ID=? ",new String[]{"" + p.getM_warehouse_id_to()}, null, null, null, null);
				if (cuj.moveToNext()) {
					int wn = cuj.getColumnIndex("NAME");
					int wc = cuj.getColumnIndex("COLOR");
					p.setWarehouse_name_to(cuj.getString(wn));
					if (cuj.getString(wc) != null)
						p.setWarehouse_color_to(cuj.getString(wc).trim());
				}
				cuj.close();

				// Locator names are looked up only when an id is set; a locator id with no
				// M_LOCATOR row leaves the name unset.
				if (p.getM_locator_id_from() != null) {
					Cursor cuk = db.query("M_LOCATOR", null, "M_LOCATOR_ID=? ", new String[]{"" + p.getM_locator_id_from()}, null, null, null, null);
					if (cuk.moveToNext()) {
						p.setLocator_name_from(cuk.getString(cuk.getColumnIndex("LOCATOR")));
					}
					cuk.close();
				}
				if (p.getM_locator_id_to() != null) {
					Cursor cul = db.query("M_LOCATOR", null, "M_LOCATOR_ID=? ", new String[]{"" + p.getM_locator_id_to()}, null, null, null, null);
					if (cul.moveToNext()) {
						p.setLocator_name_to(cul.getString(cul.getColumnIndex("LOCATOR")));
					}
					cul.close();
				}

				pl.add(p);
			}
			cu.close();
			db.setTransactionSuccessful();
		}
		catch(SQLiteException ex){
			return null;
		}
		finally{
			db.endTransaction();
		}
		return pl;
	}
	  

	//UDC

	public boolean syncAllProductsInUDC(List<ProductBean> pb ){
		// Replaces the whole M_UDC_PRODUCTS table with pb: the delete and the writes share one
		// transaction, so a failure keeps the previous contents and returns false.
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		boolean success = true;
		try {
			db.beginTransaction();
			db.delete("M_UDC_PRODUCTS", null, null);
			for (ProductBean b : pb) {
				ContentValues cv = new ContentValues();
				cv.put("M_UDC_ID",b.getUdcId());
				cv.put("M_PRODUCT_ID", b.getProductId());
				cv.put("VALUE", b.getValueProduct());
				cv.put("DESCRIPTION", b.getDescription());
				cv.put("M_ATTRIBUTESETINSTANCE_ID", b.getAttributeSetInstanceId());
				cv.put("LOT", b.getLot());
				cv.put("M_LOCATOR_ID", b.getLocatorId());
				cv.put("LOCATION", b.getLocation());
				// QTY is stored as the BigDecimal's string and parsed back by listProductsInUdc;
				// e.g. 2.50 is stored as "2.50" and read back with scale 2.
				cv.put("QTY", b.getQtyonhand().toString());

				db.replace("M_UDC_PRODUCTS", null, cv);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			success = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return success;
	}

	/**
	 * Reads the UDC contents ordered by product code into ProductBean objects; prints the error
	 * and returns null on SQLiteException.
	 */
	public List<ProductBean> listProductsInUdc() {
		ProductBean pb = null;
		List<ProductBean> pbl = new ArrayList<ProductBean>();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		try {
			db.beginTransaction();
			Cursor cu = db.query("M_UDC_PRODUCTS", null, null,	null, null, null, "VALUE", null);
			while (cu.moveToNext()) {
				int ix = cu.getColumnIndex("M_UDC_ID");
				int ip = cu.getColumnIndex("M_PRODUCT_ID");
				int iv = cu.getColumnIndex("VALUE");
				int id = cu.getColumnIndex("DESCRIPTION");
				int ia = cu.getColumnIndex("M_ATTRIBUTESETINSTANCE_ID");
				int il = cu.getColumnIndex("LOT");
				int iloc = cu.getColumnIndex("M_LOCATOR_ID");
				int il2 = cu.getColumnIndex("LOCATION");
				int iq = cu.getColumnIndex("QTY");

				pb = new ProductBean();
				pb.setUdcId(cu.getInt(ix));
				pb.setProductId(cu.getInt(ip));
				pb.setValueProduct(cu.getString(iv));
				pb.setDescription(cu.getString(id));
				pb.setAttributeSetInstanceId(cu.getInt(ia));
				pb.setLot(cu.getString(il));
				pb.setLocatorId(cu.getInt(iloc));
				pb.setLocation(cu.getString(il2));
				// Parses the text written by syncAllProductsInUDC, so the quantity keeps its
				// original digits and scale.
				pb.setQtyonhand(new BigDecimal(cu.getString(iq)));

				pbl.add(pb);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		} finally {
			db.endTransaction();
		}
		return pbl;
	}


	/**
	 * Picking settings for an exact product code; PREDEF_PICKING_QTY comes back as the text stored
	 * by syncallproducts.
	 */
	public Cursor getPickingTypeData(String text){
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		return db.rawQuery("SELECT PICKING_TYPE, PREDEF_PICKING_QTY FROM M_PRODUCT WHERE VALUE = ?",new String[]{text});
	}


	//Returns true if warehouse is set up as an automatic warehouse.
	public boolean isAutomaticWarehouse(int id) {
		// The id is bound as a string and the flag must equal "1"; an unknown warehouse, or a flag
		// of any other value, gives false. Unlike the Cursor-returning lookups, the cursor is
		// closed here.
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		boolean isAutomatic = false;
		Cursor cursor;
		cursor = db
				.rawQuery(
						"SELECT * FROM M_WAREHOUSE WHERE M_WAREHOUSE_ID = ? AND IS_AUTOMATIC_WAREHOUSE = ?"
						,new String[]{Integer.toString(id), "1"});
		if (cursor.moveToNext()) {
			isAutomatic = true;
		}
		cursor.close();
		return isAutomatic;
	}

}
