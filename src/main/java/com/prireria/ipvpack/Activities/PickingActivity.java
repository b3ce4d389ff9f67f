/*
 * Turns hardware scanner broadcasts and touch input into picking, movement and inventory
 * operations on one order, sends each step to the REST service and redraws the order's lines from
 * its answers. Scans arrive in barcodeDataReceiver, which routes them by scan type and by
 * whichever dialog is open into the product, locator or UDC fields. It then starts a server check
 * that leads either to the add-product popup (openpopup, then movement) or to a UDC dialog
 * (movementUdc or createMovementLineFromUdc). Pending scans live in actualproductscan,
 * actuallocatorscan and actualUdcScan and are cleared when a flow ends or is cancelled. onCreate
 * must parse the order before onResume registers the receivers, claims the scanner and reloads the
 * lines; onPause undoes the registrations. Requests share one AsyncHttpClient, set the bearer and
 * content headers before posting, and cover the screen with a progress overlay from onStart to
 * onFinish.
 */
package com.prireria.ipvpack.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.AttributeSyncBean;
import com.prireria.ipvpack.Classes.AttributeValueBean;
import com.prireria.ipvpack.Classes.AttributeValueSyncBean;
import com.prireria.ipvpack.Classes.BPartnerSyncBean;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.DialogLocators;
import com.prireria.ipvpack.Classes.HttpCallback;
import com.prireria.ipvpack.Classes.HttpUtils;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogLocatorsCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.ISQualityCheckBean;
import com.prireria.ipvpack.Classes.LocatorBean;
import com.prireria.ipvpack.Classes.LocatorProductBean;
import com.prireria.ipvpack.Classes.LotSyncBean;
import com.prireria.ipvpack.Classes.MovementBean;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductAdapterArray;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.ProductSyncBean;
import com.prireria.ipvpack.Classes.UdcBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.Fragments.BottomSheetNavigationFragment;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;

/**
 * Picking screen for one order: it locks, reopens and ships the document through the REST service.
 * orderlines feed the picking check in ship_document, and isQualityCheckMap maps an order line id
 * to its passed flag.
 *
 * Screen actions for one order. Each sends the order id as JSON to a REST endpoint with the bearer
 * token, and blocks the UI from onStart until onFinish.
 *
 * Shows the lines of one order as cards in container. A per-line dialog lets the user inspect,
 * confirm, close or cancel a line by posting to the ipvp REST service.
 *
 * Picking screen for one order in one warehouse. It also holds the input fields of the utility
 * dialogs opened from the menu until their callbacks release them.
 *
 * Screen for moving and inventorying UDCs. It also receives the location and product dialog
 * callbacks. Scan state is kept in the actual* fields and cleared when a UDC dialog flow ends.
 *
 * Picking screen that keeps the current product, location and UDC scans and sends UDC contents to
 * the server as lines of the open order. The scan fields are cleared after a successful send so
 * the next scan starts fresh.
 */
public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {
	/**
	 * Log tag used by every Log call in the activity. Its text differs from the class name, so
	 * logs must be filtered by this value rather than by the class name.
	 */
	private static String TAG = "PickingListActivity";
	/**
	 * Set to this activity in setUpInterface and used as the Context for toasts, dialogs, database
	 * access and requests. Anything that used it before setUpInterface runs would get null, which
	 * is why onCreate calls setUpInterface before anything else.
	 */
	private Context _self;
	/**
	 * Order lines as last parsed by loadOrderLines. The list is cleared only when loadOrderLines
	 * runs with append set, so a full reload replaces it while the lines returned by a movement
	 * are added to it. ship_document totals its quantities to decide which confirmation to show.
	 */
	private List<ProductBean> orderlines = new ArrayList<>();
	/**
	 * Movement lines of the product whose info dialog was opened last. The dialog's submit handler
	 * reads this field, not a local copy, so it sends the rows of the most recently opened dialog.
	 * A successful submit or delete resets it to null.
	 */
	private List<ProductBean> movements;

	/**
	 * Input fields of the utility dialogs opened from the menu. Each one is non-null only after
	 * its dialog has been opened. barcodeDataReceiver checks them before the picking flow so that
	 * a scan fills the dialog instead. dismissDialogLocation and dismissDialogProduct release the
	 * location, product and lot fields.
	 */
	private TextInputEditText locator_util = null;
	private AutoCompleteTextView product_util = null;
	private AutoCompleteTextView productlot_util = null;
	private AutoCompleteTextView productlocator_util = null;
	private AutoCompleteTextView udc_util = null;

	/**
	 * Counters set to zero when the interface is built. openpopup sets countQta to zero each time
	 * it builds a popup, and sets countQtaSecondary to zero only for products with a secondary
	 * unit.
	 */
	private BigDecimal countQta;
	private BigDecimal countQtaSecondary;
	/**
	 * CONAI weight in kilograms read from the popup on submit. It stays null unless a positive
	 * number was entered, and movement sends it only when it is non-null.
	 */
	private Double conaid;
	/**
	 * Shared Gson used to parse the intent extras, the order lines and the UDC answers. Some
	 * methods build their own instance for serialising request bodies.
	 */
	private Gson gson;

	/**
	 * Order being worked, parsed from the intent in onCreate. Almost every handler reads its flags
	 * (picking, inserted, sales, destination warehouse, document kind), so the activity closes at
	 * once when the extra is missing.
	 */
	private OrderBean orderBean;
	/**
	 * Warehouse chosen before this screen opened. Its id is sent with movements and compared with
	 * the warehouse of chosen locators and of scanned UDCs to catch moves across warehouses.
	 */
	private WarehouseBean warehouseBean;
	private List<String> responseListBPartner;

	private LinearLayout container;
	/**
	 * Bottom bar title showing the warehouse value followed by the user name.
	 */
	private MaterialTextView warehouse;
	/**
	 * Source locator field. Its text, not actuallocatorscan, is what movement, openpopup and
	 * checkProductLocators send as the location, so a flow that changes one also updates the
	 * other.
	 */
	private AutoCompleteTextView locationCode;
	/**
	 * Destination locator field of the popup or UDC dialog currently built, or null after such a
	 * dialog closes. It is assigned when the dialog is created and nulled on close or success.
	 * Writers that can run without a dialog check for null first.
	 */
	private AutoCompleteTextView locationCodeTo;
	private Button okbutton;
	/**
	 * Primary and secondary quantities read from the popup on submit. qty2 stays null unless a
	 * positive number was entered, so movement leaves out "qt2" when the secondary field is empty.
	 */
	private Double qty1;
	private Double qty2;
	private TextInputLayout productionCodeContainer;
	/**
	 * Main product field. It shows either "code - description" for a product or the raw UDC code.
	 * Its text watcher treats any non-empty text as a UDC code until a product path clears
	 * actualUdcScan again.
	 */
	private AutoCompleteTextView productCode;
	private ArrayList<BPartnerSyncBean> bPartnerSyncList;
	/**
	 * Lots of the product in the open popup, refilled from the database each time openpopup runs.
	 */
	private ArrayList<LotSyncBean> lotSyncList;
	/**
	 * udcInfosDialog is the UDC details dialog currently shown; a new UDC replaces it after the
	 * old one is dismissed. palletInfosErrorDialog is kept so that at most one pallet-info error
	 * dialog is on screen at a time.
	 */
	private AlertDialog udcInfosDialog, palletInfosErrorDialog;
	/**
	 * Attribute fields of the open add-product popup, keyed by the attribute id as text, for
	 * example "7" for attribute id 7. openpopup rebuilds the map, the stock answer fills entries
	 * in it, and movement reads it to build the attributes object.
	 */
	private HashMap<String, AutoCompleteTextView> attributes_map;

	/**
	 * Local database opened in setUpInterface. It answers locator, product, lot, unit, picking
	 * type and attribute lookups without a network call.
	 */
	private DBManager myDb;

	//Oggetti grafici
	private BottomAppBar bottomAppBar;
	/**
	 * The three views of the progress overlay. Making relativeBackgroundLayout clickable and
	 * focusable lets it swallow touches while a request runs, and the progress views are shown on
	 * top.
	 */
	private LinearLayout backgroundProgressLayout;
	private ProgressBar progressBar;
	private RelativeLayout relativeBackgroundLayout;

	/**
	 * App preferences holding the login token. Logout, and an expired token during a reload,
	 * remove the token key.
	 */
	private SharedPreferences preferences;
	/**
	 * Bearer token and user name read once in onCreate. A token changed elsewhere is not picked up
	 * until the activity is created again.
	 */
	private String token, userName;
	/**
	 * One HTTP client for every request, built in onCreate with ports 80 and 443 and the
	 * configured timeouts. Each request sets the Authorization and Content-Type headers again just
	 * before posting.
	 */
	private AsyncHttpClient client;
	/**
	 * Receiver for bottom-sheet menu clicks. initMenuListener creates it during onCreate, and it
	 * is registered only between onResume and onPause.
	 */
	private BroadcastReceiver menuReceiver;

	private Boolean filterCheck;
	/**
	 * True while the add-product popup or the locator chooser is shown. The receiver then does not
	 * start new checks, and movement's onFinish shows the popup again only while this stays true.
	 */
	private Boolean ispopupopen = false;
	private Boolean isClosedPopup = false;
	/**
	 * True while a UDC details dialog is shown. Scans then edit that UDC, and the UDC request
	 * handlers show the dialog again in onFinish only while this stays true.
	 */
	private boolean isUdcDetailsPopupOpen = false;

	/**
	 * Pending scans: the UDC code and the source locator name; the product scan follows. A product
	 * check starts only when both locator and product are set. A UDC scan nulls the product and a
	 * product scan nulls the UDC, so only one of the two paths runs.
	 */
	private String actualUdcScan, actuallocatorscan;
	private ProductScanBean actualproductscan;
	/**
	 * UDC returned by the last getudcinfos or getudcinfosinventory call. The receiver adds scanned
	 * products to it, the product list view edits or removes them, and createMovementLineFromUdc
	 * sends it whole.
	 */
	private UdcBean actualUdcBean;
	/**
	 * Lot expiry date and lot value read from the popup on submit. openpopup resets both to null
	 * each time a popup opens.
	 */
	private String lotdate = null;
	private String lotvalue = null;

	/**
	 * Intent action broadcast to the scanner service to take the scanner for this app;
	 * ACTION_RELEASE_SCANNER gives it back.
	 */
	private static final String ACTION_CLAIM_SCANNER =
			"com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
	private static final String ACTION_RELEASE_SCANNER =
			"com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
	/**
	 * Extra keys of the claim intent. They name the scanner, the profile and the bundle of scanner
	 * properties.
	 */
	private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
	private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
	private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

	/**
	 * Action the scanner service is asked to use for barcode data in claimScanner, and the filter
	 * the receiver is registered with in onResume. The two must stay equal or no scan arrives.
	 */
	private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";

	/**
	 * Filled only by the product info dialog's submit on receiving documents, with one entry per
	 * order line answered. lock_document sends every entry, and loadOrderLines paints a line
	 * darker green once any answer is stored for it.
	 */
	private Map<Integer, Boolean> isQualityCheckMap=new HashMap<>();

	/**
	 * Scanner data receiver. A visible UDC utility field wins first. Otherwise the order must be
	 * flagged as picking, and an inserted document must not be completed. Then the open
	 * add-product popup, an open UDC dialog and the utility fields are served in that order before
	 * the scan reaches the main flow.
	 */
	private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts with any other action are ignored.
			if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
				// isShown is true only while the field is attached and it and its ancestors are
				// visible. A closed utility dialog whose field is still referenced therefore does
				// not capture scans.
				if(udc_util!=null && udc_util.isShown()){
					Log.d(TAG, "UDC UTILS è visibile!");
					// The payload must carry a version of at least 1. A broadcast without the
					// extra reads as 0 and is dropped without a message.
					int version = intent.getIntExtra("version", 0);
					if (version >= 1) {
						String data = intent.getStringExtra("data");
						// The type is compared with the UDC, locator and product constants. A null
						// type matches no branch, so an unknown code is ignored while the utility
						// dialog is open.
						String scanType = Utils.getScanType(data);
						if(scanType!=null && scanType.equalsIgnoreCase(Utils.UDC_SCAN)){
							String udcid=Utils.getUdcIdFromScan(data);
							// Only the extracted UDC id is written, not the raw scan text.
							udc_util.setText(udcid);
						}else if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)){
							// Locator scans fill the locator field of the add-product-to-UDC
							// dialog. That field is assigned only by that menu entry.
							if(productlocator_util!=null)
								productlocator_util.setText(Utils.getFinalLocatorName(data));
						}else if(scanType!=null && scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)){
							// A product scan fills both code and lot. A scan without a lot writes
							// null, which empties the lot field.
							ProductScanBean scan=Utils.getProductScanBean(data);
							if(product_util!=null)
								product_util.setText(scan.getCode());
							if(productlot_util!=null)
								productlot_util.setText(scan.getLot());
						}
					}
				} else if (orderBean.getIspicking()) {
					//Controllo dello Stato del Documento!
					if(orderBean.getIsdocinsert() && orderBean.getDocstatus().equalsIgnoreCase("CO")){
						// An inserted document in status "CO" refuses every scan; unlock_document
						// must reopen it first. Orders not flagged as picking get the
						// withdraw-products error further down.
						Toasty.error(_self, R.string.document_blocked).show();
					}else {
						// Same version gate as in the utility branch above.
						int version = intent.getIntExtra("version", 0);
						if (version >= 1) {
							String data = intent.getStringExtra("data");

							// The type is taken from the raw scan before the locator name replaces
							// data, so the branches below still know what kind of code was read.
							String scanType = Utils.getScanType(data);
							if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)){
								// From here on, data holds the plain locator name for locator
								// scans, which is the form the fields and actuallocatorscan
								// expect.
								data = Utils.getFinalLocatorName(data);
							}

							// While the add-product popup is open, only locator scans are used,
							// and only as the destination of orders with a destination warehouse.
							// Every other scan is dropped without a message.
							if (ispopupopen) {
								Log.d(TAG, "classic popup is open");
								if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN) && orderBean.getIswarehouseto() && locationCodeTo!=null){
									locationCodeTo.setText(data);
								}
							} else if (isUdcDetailsPopupOpen && actualUdcBean!=null && udcInfosDialog!=null) {
								// With a UDC dialog open, product scans change the UDC's contents
								// and locator scans fill its destination; anything else is
								// reported as an invalid code.
								Log.d(TAG, "UdcDetails is open");
								if(scanType!=null && scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)){
									// The scan is turned into a ProductBean with help of the local
									// database. Its qtyonhand is the quantity added to the UDC.
									ProductBean productBean = ProductBean.getFromProductScanBean(Utils.getProductScanBean(data),myDb);
									boolean productUpdated=false;
									//Controllo se prodotto è già nella lista e nel caso incremento la qta
									for(ProductBean produdcBean : actualUdcBean.getProducts()){
										// A product already in the UDC with the same id and lot
										// gets the scanned quantity added: 5 on hand plus a scan
										// of 2 gives 7. The same product with a different lot
										// becomes a new entry.
										if(productBean.getProductId().equals(produdcBean.getProductId()) && produdcBean.getLot().equals(productBean.getLot()) ) {
											Log.d(TAG,"Product exists in UdC, adding qty..");
											produdcBean.setQtyonhand(produdcBean.getQtyonhand().add(productBean.getQtyonhand()));
											productUpdated=true;
											break;
										}
									}
									// No match was found, so the scanned product is appended as a
									// new entry.
									if(!productUpdated){
										Log.d(TAG,"Product does not exist in UdC, adding..");
										actualUdcBean.getProducts().add(productBean);
									}
									// The list is redrawn from actualUdcBean. The inventory flag
									// is passed as isDocInsert, so remove buttons appear only for
									// inventory orders.
									LinearLayout udcInfosLayout = udcInfosDialog.findViewById(R.id.udc_infos_dialog_layout);
									updateUdcInfosProductsListView(udcInfosLayout,orderBean.isInventoryOrderDocument());
								}else if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)){
									if(locationCodeTo!=null)
										locationCodeTo.setText(data);
								}else{
									Toasty.error(_self,R.string.invalid_qrcode).show();
								}
							} else {
								// No dialog of the picking flow is open. Utility fields take the
								// scan first, then the main product, locator and UDC fields.
								Log.d(TAG, "No popup is open");
								//Se sono in lettura ubicazione e non è ancora pieno il campo
								if (locator_util != null) {
									// The verify-location dialog accepts only locator scans;
									// anything else shows the invalid-location error.
									if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN))
										locator_util.setText(data);
									else
										Toasty.error(_self, R.string.invalid_barcode_location).show();
								} else if (product_util != null) {
									//é l'inserimento qta e richiede il prodotto
									if (scanType!=null && scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)) {
										// A product utility field accepts product scans, filling
										// the code and, when that dialog has one, the lot.
										ProductScanBean scan=Utils.getProductScanBean(data);
										product_util.setText(scan.getCode()); //Se scansione lotto è nullo vuol dire che ero su prodotto non con lotto.
										// Drops a UDC scan left pending from the main field, so
										// the next check does not take the UDC path.
										actualUdcScan=null;
										if(productlot_util!=null)
											productlot_util.setText(scan.getLot());
									} else {
										Toasty.error(_self, R.string.invalid_qrcode).show();
									}
								} else if (scanType!=null && scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)) {
									// Main-flow product scan: the whole scan (code, lot, serial,
									// quantities, state) is kept for the checks and the popup.
									actualproductscan=Utils.getProductScanBean(data);
									// The receiver runs on the main thread, so runOnUiThread runs
									// this at once. setText fires the text watcher, which stores
									// the text as a UDC code, so actualUdcScan must be nulled
									// after setText for the check below to see a product.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											productCode.setText(actualproductscan.getCode() + " - " + actualproductscan.getDesc());
											actualUdcScan=null;
										}
									});
								} else if (scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)) {
									// An order with a default source locator that is not a sales
									// order keeps that locator, so a locator scan is ignored here.
									if(orderBean.getLocatordefaultfrom()!=null && !orderBean.getIssotrx()){

									}else{
										// Otherwise the scanned locator becomes the source for the
										// next product check.
										actuallocatorscan = data;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												locationCode.setText(actuallocatorscan);
											}
										});
									}
								} else if (scanType!=null && scanType.equalsIgnoreCase(Utils.UDC_SCAN)) {
									// A UDC scan replaces a pending product. setText then fires
									// the text watcher, which stores the same id again, so the
									// field and the scan agree.
									actualUdcScan=Utils.getUdcIdFromScan(data);
									actualproductscan=null; //Setto prodotto a null per validare scansione multipla udc e prodotto
									runOnUiThread(()->{
										productCode.setText(actualUdcScan);
									});
								} else {
									Toasty.error(_self, R.string.invalid_barcode_qrcode).show();
								}
								// Locator and product are both known. Non-picking orders go
								// straight to the locator check, while picking and production
								// picking orders first ask whether the product sits in a UDC.
								if(actuallocatorscan!=null && actualproductscan!=null){
									//PRENELEVA
									if(!orderBean.isPickingOrder() && !orderBean.isProductionPickingOrder()) {
										checkProductLocators();
									}else //PRENOTA
										checkProductIsInUdc();

								}else if(actualUdcScan != null) {
									// A pending UDC without a product: inventory orders check
									// whether it was already counted, picking orders compare its
									// contents with the request, and other orders open its
									// details.
									if (orderBean.isInventoryOrderDocument()) {
										checkUdcAlreadyManaged();
									} else {
										if (orderBean.isPickingOrder() || orderBean.isProductionPickingOrder())
											isQtyPickingLessThanUdc();
										else {
											showMovementUdcInfos();
										}
									}
								}
							}
						}
					}
				}else{
					//Documento non in picking
					Toasty.error(_self, R.string.withdraw_products).show();
				}
			}
		}
	};

	/**
	 * Asks the server whether the scanned product at the scanned locator lies inside a UDC before
	 * picking it. If not, checkProductLocators follows. If it does, a second flag in the answer
	 * chooses between a dialog that can only close and a dialog that lets the user confirm taking
	 * the product out of the UDC.
	 */
	private void checkProductIsInUdc() {
		try {
			JSONObject jsonObject = new JSONObject();
			// The lot may be null. accumulate with a null value puts nothing, so the key is then
			// left out.
			jsonObject.accumulate("product", actualproductscan.getCode());
			jsonObject.accumulate("lot", actualproductscan.getLot());
			jsonObject.accumulate("locator", actuallocatorscan);

			// convert JSONObject to JSON to String
			String json = jsonObject.toString();

			// Set the request parameters
			StringEntity entity = new StringEntity(json, "UTF-8");
			entity.setContentType("application/json");

			// Set Headers
			client.addHeader("Authorization", "Bearer " + token);
			client.addHeader("Content-Type", "application/json; charset=utf-8");

			// lockInterface in onStart and unlockInterface in onFinish cover the screen for the
			// whole request, whatever its result.
			client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/checkproductisinudc", entity, "application/json", new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					lockInterface();
				}

				@Override
				public void onFinish() {
					unlockInterface();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String responseString = null;
					try {
						responseString = new String(responseBody);
						JSONObject response = new JSONObject(responseString);

						Log.e(TAG, response.toString());

						// An answer without "isInUdC" does nothing, and the scans stay pending.
						if (response.has("isInUdC")) {
							boolean isInUdc = response.getBoolean("isInUdC");
							if (isInUdc) {
								//non posso spostare il prodotto, se vuoi sposta intera udc
								if (response.has("isUdCinStorageToyota")) {
									// When "isInUdC" is true but this second flag is absent,
									// nothing happens either.
									boolean isudctoyota = response.getBoolean("isUdCinStorageToyota");
									// With the flag set the product cannot be taken. The only
									// button clears both fields and all three scans so the user
									// starts again.
									if (isudctoyota) {
										new MaterialAlertDialogBuilder(_self)
												.setTitle(R.string.dialog_check_product_automatic_locator_title)
												.setMessage(R.string.dialog_check_product_automatic_locator_message)
												.setNegativeButton(R.string.dialog_generic_close, (dialogInterface, i) -> {
													dialogInterface.dismiss();
													locationCode.setText("");
													productCode.setText("");
													actualUdcScan = null;
													actualproductscan = null;
													actuallocatorscan = null;
												})
												.setCancelable(false)
												.create()
												.show();
									} else {
										// Confirming goes on to the locator check as if the
										// product were loose; closing clears both fields and all
										// three scans.
										new MaterialAlertDialogBuilder(_self)
												.setTitle(R.string.dialog_dissociation_udc_product_dissociation_title)
												.setMessage(R.string.dialog_dissociation_udc_product_dissociation_message)
												.setPositiveButton(R.string.dialog_generic_confirm, (dialogInterface, i) -> {
													dialogInterface.dismiss();
													checkProductLocators();
												})
												.setNegativeButton(R.string.dialog_generic_close, (dialogInterface, i) -> {
													dialogInterface.dismiss();
													locationCode.setText("");
													productCode.setText("");
													actualUdcScan = null;
													actualproductscan = null;
													actuallocatorscan = null;
												})
												.setCancelable(false)
												.create()
												.show();
									}
								}
							} else {
								// The product is not in a UDC, so the locator check follows
								// directly.
								checkProductLocators();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// With a body, an expired-token status sends the user to login in a cleared task,
				// a server "error" text is shown, and otherwise the transport message. Without a
				// body, only the default and timeout statuses show the timeout toast; any other
				// status shows nothing.
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
					String responseString = null;

					try {
						// The body is parsed as JSON before the status test, so a body that is not
						// JSON ends in the catch and shows nothing.
						if (errorResponse != null) {
							responseString = new String(errorResponse);
							JSONObject response = new JSONObject(responseString);

							if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
								Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

								//Returning to LoginActivity
								Intent i = new Intent(_self, LoginActivity.class);
								// These flags start LoginActivity in a new, cleared task, so
								// pressing back does not return to this screen.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								_self.startActivity(i);
							} else if (response.has("error")) {
								String message = response.getString("error");
								Toasty.error(_self, message, Toast.LENGTH_LONG).show();
							} else {
								Toasty.error(_self, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						} else if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
							Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			});
		} catch (Exception ex) {

		}
	}

    /**
     * setUpInterface runs first because it sets _self, the views and the database used below. Only
     * then are the order and warehouse parsed, the default locator applied, and the bottom bar and
     * menu receiver wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking);
        preferences = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        gson = new Gson();
        // Ports 80 and 443 are given for plain and TLS connections.
        client = new AsyncHttpClient(80, 443);
        client.setTimeout(getResources().getInteger(R.integer.timeout));
        client.setConnectTimeout(getResources().getInteger(R.integer.timeout));
        SharedPreferences sharedPreferences = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        // The token is read once here; every request of this activity uses this value.
        token = sharedPreferences.getString(getString(R.string.preferences_key_token), "");
        userName = sharedPreferences.getString(getString(R.string.preferences_key_userName), "");
        setUpInterface();

        // Both the order JSON and the warehouse JSON must be present; otherwise the activity shows
        // an error and closes.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString(getString(R.string.extra_intent_order_json)) != null && getIntent().getExtras().getString(getString(R.string.extra_intent_warehouse)) != null) {
            orderBean = gson.fromJson(getIntent().getExtras().getString(getString(R.string.extra_intent_order_json)), OrderBean.class);
            warehouseBean = gson.fromJson(getIntent().getExtras().getString(getString(R.string.extra_intent_warehouse)), WarehouseBean.class);
            warehouse.setText(warehouseBean.getValue() + " - " + userName);
            // Reads the "filter" extra; it reads as false when absent.
            filterCheck = getIntent().getExtras().getBoolean("filter");
            // Locators of the order's warehouse from the local database become the source field's
            // suggestions.
            List locator = myDb.listlocatorByWarehouse(orderBean.getWarehouseValue());
            ArrayAdapter<String> locatorAdapter = new ArrayAdapter<String>(_self, android.R.layout.simple_dropdown_item_1line, locator);
            locationCode.setAdapter(locatorAdapter);

        } else {
            Toasty.error(this, R.string.activity_login_unknown_toast_error, Toasty.LENGTH_LONG).show();
            // finish only schedules closing, so return is needed to keep the code below from
            // reading the null orderBean.
            finish();
            return;
        }
        // A non-sales order with a default source locator starts with that locator already chosen,
        // so only a product scan is needed.
        if (orderBean.getLocatordefaultfrom() != null && !orderBean.getIssotrx()) {
            locationCode.setText(orderBean.getLocatordefaultfrom());
            actuallocatorscan = orderBean.getLocatordefaultfrom();
        }
        // Without the picking flag, the scan input and the ground-locator button are hidden; the
        // receiver also rejects scans for such orders.
        if (!orderBean.getIspicking()) {
            findViewById(R.id.layout_barcode_id).setVisibility(View.GONE);
            findViewById(R.id.button_ground_location).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_barcode_id).setVisibility(View.VISIBLE);
            findViewById(R.id.button_ground_location).setVisibility(View.VISIBLE);
        }
        setUpBottomAppBar();
        initMenuListener();

    }

    // Claims the Honeywell scanner and has its barcode data delivered as a broadcast
    private void claimScanner() {

        // The bundle asks the scanner service to deliver data as a broadcast with
        // ACTION_BARCODE_DATA.
        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION",
                ACTION_BARCODE_DATA);

        // The intent is restricted to the service package and names the imager scanner and a
        // profile. It is sent on every onResume.
        sendBroadcast(new Intent(ACTION_CLAIM_SCANNER)
                .setPackage("com.intermec.datacollectionservice")
                .putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
                .putExtra(EXTRA_PROFILE, "MyProfile1")
                .putExtra(EXTRA_PROPERTIES, properties));
    }

    /**
     * Gives the scanner back in onPause, so that another app can claim it while this one is in the
     * background.
     */
    private void releaseScanner() {

        sendBroadcast(new Intent(ACTION_RELEASE_SCANNER)
                .setPackage("com.intermec.datacollectionservice"));
    }

    /**
     * Undoes onResume: both receivers are unregistered and the scanner is released.
     * unregisterReceiver throws for a receiver that is not registered, so these calls rely on
     * onResume having registered them.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (menuReceiver != null) {
            unregisterReceiver(menuReceiver);
        }
        unregisterReceiver(barcodeDataReceiver);
        releaseScanner();
    }

    /**
     * Each time the screen comes to the front, registers the receivers, claims the scanner and
     * reloads the order lines, so that changes made elsewhere show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
        claimScanner();
        if (menuReceiver != null) {

            registerReceiver(menuReceiver, new IntentFilter(getString(R.string.broadcast_intent_menu_click)));
        }
        // Restores the default source locator, which a finished or cancelled flow may have
        // cleared.
        if (orderBean.getLocatordefaultfrom() != null && !orderBean.getIssotrx()) {
            locationCode.setText(orderBean.getLocatordefaultfrom());
        }
        if (orderBean.getLocatordefaultfrom() != null && !orderBean.getIssotrx()) {
            locationCode.setText(orderBean.getLocatordefaultfrom());
            actuallocatorscan = orderBean.getLocatordefaultfrom();
        }
        // Full reload of the lines from the server, replacing the cards on screen.
        loadlines();
    }

    // Hides the keyboard when touching outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked. If the focused view is a text field and
        // the touch falls outside its on-screen rectangle, focus is cleared and the keyboard
        // hidden. Raw coordinates are screen-based, like the global rectangle. The event is always
        // passed on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * For picking orders, asks whether the scanned UDC holds more than the order line requests. A
     * divergence asks the user to confirm before the UDC details open, no divergence opens them
     * directly, and an answer without "qtyDivergence" does nothing.
     */
    private void isQtyPickingLessThanUdc() {
        // The pending UDC text goes through the id extraction again and must parse as an integer.
        // Otherwise the error toast ends the flow with the scan still pending.
        String udcId = Utils.getUdcIdFromScan(this.actualUdcScan);
        int validId = 0;

        try {
            validId = Integer.parseInt(udcId);
        } catch (NumberFormatException nfe) {
            Toasty.error(_self, R.string.udc_number_format_exception, Toasty.LENGTH_LONG).show();
            return;
        }

        Gson gson = new Gson();
        UdcBean udcBean = new UdcBean();
        udcBean.setId(validId);


        try {
            JSONObject json = new JSONObject();
            json.accumulate("orderId", orderBean.getOrderId());
            // gson.toJson returns a String, so "udc" is sent as a string holding the bean's JSON,
            // not as a nested object.
            json.accumulate("udc", gson.toJson(udcBean));
            json.accumulate("doctypeId", orderBean.getDoctypeId());


            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            client.post(this._self, Utils.getApiUrl(this._self) + "rest/service/ipvp/checkudcismorethanrequest", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    lockInterface();
                }

                @Override
                public void onFinish() {
                    unlockInterface();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String jsonRespuesta = new String(response);
                        JSONObject jsonObj = new JSONObject(jsonRespuesta);
                        Log.e(TAG, jsonObj.toString());
                        if (jsonObj.has("qtyDivergence")) {
                            boolean qtyDivergence = jsonObj.getBoolean("qtyDivergence");
                            if (qtyDivergence) {
                                new MaterialAlertDialogBuilder(PickingActivity.this._self)
                                        .setTitle(R.string.dialog_check_udc_picking_divergence_title)
                                        .setMessage(R.string.dialog_check_udc_picking_divergence_message)
                                        .setPositiveButton(R.string.dialog_generic_confirm, (dialog, which) -> {
                                            dialog.dismiss();
                                            showMovementUdcInfos();
                                        }).setNegativeButton(R.string.dialog_generic_cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                }).setCancelable(false)
                                        .create().show();
                            } else {
                                showMovementUdcInfos();

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            String respuesta = new String(responseBody);
                            JSONObject json = new JSONObject(respuesta);
                            if (statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(PickingActivity.this._self, R.string.activity_homescreen_http_expired_token_toast_error, Toasty.LENGTH_LONG).show();
                                Intent intent;
                                intent = new Intent(PickingActivity.this._self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PickingActivity.this._self.startActivity(intent);
                            } else {
                                if (json.has("error")) {
                                    String e = json.getString("error");

                                    Toasty.error(PickingActivity.this._self, e, Toasty.LENGTH_LONG).show();
                                } else {
                                    Toasty.error(PickingActivity.this._self, error.getMessage(), Toasty.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(PickingActivity.this._self, R.string.activity_homescreen_http_timeout_toast_error, Toasty.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
        }
    }

    /**
     * For inventory orders, asks whether the scanned UDC was already counted in this order. A
     * blank scan does nothing and a non-numeric one shows an error.
     */
    private void checkUdcAlreadyManaged() {
        if (this.actualUdcScan == null || this.actualUdcScan.trim().isEmpty()) {
            return;
        }
        String udcId = Utils.getUdcIdFromScan(this.actualUdcScan);
        int validId = 0;
        try {
            validId = Integer.parseInt(udcId);
        } catch (NumberFormatException nfe) {
            Toasty.error(_self, R.string.udc_number_format_exception, Toasty.LENGTH_LONG).show();
            return;
        }
        Gson gson = new Gson();
        UdcBean udcBean = new UdcBean();
        udcBean.setId(validId);


        try {
            JSONObject json = new JSONObject();
            json.accumulate("orderId", orderBean.getOrderId());
            json.accumulate("udc", gson.toJson(udcBean));

            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            client.post(this._self, Utils.getApiUrl(this._self) + "rest/service/ipvp/checkudcinventorymanaged", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    lockInterface();
                }

                @Override
                public void onFinish() {
                    unlockInterface();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String jsonRespuesta = new String(response);
                        JSONObject jsonObj = new JSONObject(jsonRespuesta);
                        Log.e(TAG, jsonObj.toString());
                        // The details open only when a source locator is known. Without one the
                        // UDC stays pending. Selecting a locator in the source field, or pressing
                        // the ground-locator button, then opens the inventory details directly.
                        if (PickingActivity.this.actuallocatorscan != null) {
                            // An "error" key in a success answer means the UDC was already
                            // counted. The user may still open the details to count it again, or
                            // cancel.
                            if (jsonObj.has("error")) {

                                new MaterialAlertDialogBuilder(PickingActivity.this._self)
                                        .setTitle(R.string.inventory_udc_already_managed_title)
                                        .setMessage(R.string.inventory_udc_already_managed_message)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.dialog_generic_confirm, (dialog, which) -> showInventoryUdcInfos())
                                        .setNegativeButton(R.string.dialog_generic_cancel, (dialog, which) -> dialog.dismiss())
                                        .create().show();

                            } else {
                                showInventoryUdcInfos();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            String respuesta = new String(responseBody);
                            JSONObject json = new JSONObject(respuesta);
                            if (statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(PickingActivity.this._self, R.string.activity_homescreen_http_expired_token_toast_error, Toasty.LENGTH_LONG).show();
                                Intent intent;
                                intent = new Intent(PickingActivity.this._self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PickingActivity.this._self.startActivity(intent);
                            } else {
                                if (json.has("error")) {
                                    String e = json.getString("error");

                                    Toasty.error(PickingActivity.this._self, e, Toasty.LENGTH_LONG).show();
                                } else {
                                    Toasty.error(PickingActivity.this._self, error.getMessage(), Toasty.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(PickingActivity.this._self, R.string.activity_homescreen_http_timeout_toast_error, Toasty.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
        }
    }

    /**
     * Binds the views, opens the database, loads the business partners and wires the listeners of
     * the product and locator fields. It must run before anything that uses _self or myDb.
     */
    private void setUpInterface(){
        _self = this;
        container = findViewById(R.id.activity_picking_container);

        warehouse = findViewById(R.id.activity_picking_bottom_app_bar_title);
        locationCode = findViewById(R.id.activity_picking_location_code);
        productCode = findViewById(R.id.activity_picking_product_code);

        progressBar = findViewById(R.id.activity_picking_progress_bar);
        backgroundProgressLayout = findViewById(R.id.activity_picking_background_progress_bar);
        relativeBackgroundLayout = findViewById(R.id.activity_picking_background_relative_panel);

        myDb = new DBManager(_self);
        countQta = BigDecimal.ZERO;
        countQtaSecondary = BigDecimal.ZERO;
        lotSyncList = new ArrayList<LotSyncBean>();
        bPartnerSyncList = new ArrayList<BPartnerSyncBean>();
        responseListBPartner = new ArrayList<String>();

        // Column 0 holds the partner id and column 1 the name. An empty table means the local data
        // was never synchronised, so the user is told to update it.
        Cursor data = myDb.getAllBpartner();
        if(data.getCount()==0){
            Toasty.error(_self, _self.getString(R.string.update_system_data_alert), Toast.LENGTH_LONG).show();
        } else {
            while (data.moveToNext()) {
                BPartnerSyncBean bpartner = new BPartnerSyncBean();
                bpartner.setC_bpartner_id(data.getInt(0));
                bpartner.setName(data.getString(1));
                bPartnerSyncList.add(bpartner);
            }
            try {
                // The names are collected by serialising the partner list to JSON and reading each
                // "name" back.
                String bjson = gson.toJson(bPartnerSyncList);
                JSONArray jary = new JSONArray(bjson);
                for(int i = 0; i<jary.length();i++){
                    String rbpartner = jary.getJSONObject(i).getString("name");
                    responseListBPartner.add(rbpartner);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Picking a product suggestion splits its text at the first " - ": "AB12 - Bolt M6" gives
        // code "AB12" and description "Bolt M6". The lot stays null.
        productCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object selectedItem = parent.getItemAtPosition(position);
                if(selectedItem != null){
                    int separator = selectedItem.toString().indexOf(" - ");
                    ProductScanBean selectedProduct = new ProductScanBean();
                    selectedProduct.setCode(selectedItem.toString().substring(0, separator).trim());
                    selectedProduct.setDesc( selectedItem.toString().substring(separator + 3).trim());
                    actualproductscan = selectedProduct;
                    // The completion has already set the text and fired the text watcher, which
                    // stored the text as a UDC code. This line resets it so the product path is
                    // taken.
                    actualUdcScan = null;
                    // The check starts only if a source locator is already known; otherwise the
                    // product waits for a locator.
                    if(actuallocatorscan != null)
                        checkProductLocators();
                }
                else {
                    actualproductscan = null;
                    actualUdcScan = null;
                }
            }
        });
        // Any non-empty text, typed or set by code, becomes the pending UDC code, and product
        // paths clear it right after setting the text. Emptying the field drops both pending
        // scans.
        productCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().equals("")){
                    actualproductscan = null;
                    actualUdcScan = null;
                }
                else {
                    actualUdcScan = s.toString();
                    Log.d(TAG, "UDC Code: " + actualUdcScan);
                }
            }
        });

        // Selecting a source locator completes whichever scan is pending. A product goes to the
        // locator check, and a UDC goes to the inventory or movement details.
        locationCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object selectedLocator = parent.getItemAtPosition(position);
                if(selectedLocator != null){
                    actuallocatorscan = selectedLocator.toString();
                }
                else
                    actuallocatorscan = null;

                if(actualproductscan != null)
                    checkProductLocators();
                else if (actualUdcScan != null)
                    if(orderBean.isInventoryOrderDocument())
                        showInventoryUdcInfos();
                    else
                        showMovementUdcInfos();
            }
        });
        // Emptying the field forgets the locator, but typed text is never stored. Only a
        // selection, a scan or the ground button sets actuallocatorscan.
        locationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().equals("")){
                    actuallocatorscan = null;
                }
            }
        });
        // Product suggestions come from ProductAdapterArray. The click listener above reads each
        // item's text as "code - description".
        ProductAdapterArray productAdapter = new ProductAdapterArray(this, android.R.layout.simple_dropdown_item_1line);
        productCode.setAdapter(productAdapter);

    }

    /**
     * Wires the bottom bar. The navigation icon opens the bottom sheet menu, the floating button
     * toggles the document actions, and each action hides all of them before it runs.
     */
    private void setUpBottomAppBar() {
        bottomAppBar = findViewById(R.id.activity_picking_bottom_app_bar);
        setSupportActionBar(bottomAppBar);

        bottomAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "navigation");
                BottomSheetNavigationFragment bottomSheetDialogFragment = BottomSheetNavigationFragment.newInstance();
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
            }
        });


        findViewById(R.id.activity_picking_bottom_app_bar_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If any action is showing, the tap closes the menu. Otherwise the buttons depend
                // on the order: inserted and completed offers reopen; inserted and open offers
                // complete and delete; a sales order offers info and ship; anything else offers
                // the move to the default locator.
                if(findViewById(R.id.button_unlock_document).getVisibility() ==View.VISIBLE || findViewById(R.id.button_lock_document).getVisibility() ==View.VISIBLE || findViewById(R.id.button_ship_document).getVisibility() ==View.VISIBLE || findViewById(R.id.button_delete_document).getVisibility() ==View.VISIBLE  || findViewById(R.id.button_info_order).getVisibility() ==View.VISIBLE || findViewById(R.id.button_ground_document).getVisibility() ==View.VISIBLE){
                    findViewById(R.id.button_lock_document).setVisibility(View.GONE);
                    findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
                    findViewById(R.id.button_ship_document).setVisibility(View.GONE);
                    findViewById(R.id.button_delete_document).setVisibility(View.GONE);
                    findViewById(R.id.button_info_order).setVisibility(View.GONE);
                    findViewById(R.id.button_ground_document).setVisibility(View.GONE);
                }
                else {

                    if(orderBean.getIsdocinsert()){
                        if(orderBean.getDocstatus().equalsIgnoreCase("CO"))
                            findViewById(R.id.button_unlock_document).setVisibility(View.VISIBLE);
                        else {
                            findViewById(R.id.button_lock_document).setVisibility(View.VISIBLE);
                            findViewById(R.id.button_delete_document).setVisibility(View.VISIBLE);
                        }
                    } else if (orderBean.getIssotrx()){
                        findViewById(R.id.button_info_order).setVisibility(View.VISIBLE);
                        findViewById(R.id.button_ship_document).setVisibility(View.VISIBLE);
                    }
                    else {
                        findViewById(R.id.button_ground_document).setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        // Every action button hides all the actions before starting, so the menu is closed while
        // its dialogs run.
        findViewById(R.id.button_ship_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.button_ship_document).setVisibility(View.GONE);
                findViewById(R.id.button_lock_document).setVisibility(View.GONE);
                findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
                findViewById(R.id.button_delete_document).setVisibility(View.GONE);
                findViewById(R.id.button_ground_document).setVisibility(View.GONE);
                findViewById(R.id.button_info_order).setVisibility(View.GONE);
                ship_document();
            }
        });
        findViewById(R.id.button_lock_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.button_ship_document).setVisibility(View.GONE);
                findViewById(R.id.button_lock_document).setVisibility(View.GONE);
                findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
                findViewById(R.id.button_delete_document).setVisibility(View.GONE);
                findViewById(R.id.button_info_order).setVisibility(View.GONE);
                findViewById(R.id.button_ground_document).setVisibility(View.GONE);
                lock_document();
            }
        });
        findViewById(R.id.button_unlock_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.button_ship_document).setVisibility(View.GONE);
                findViewById(R.id.button_lock_document).setVisibility(View.GONE);
                findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
                findViewById(R.id.button_delete_document).setVisibility(View.GONE);
                findViewById(R.id.button_info_order).setVisibility(View.GONE);
                findViewById(R.id.button_ground_document).setVisibility(View.GONE);
                unlock_document();
            }
        });
        // Fills the warehouse's default locator as the source and continues like a locator
        // selection. When the database has no default, nothing changes.
        findViewById(R.id.button_ground_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String locator = myDb.getDefaultLocatorByWarehouse(orderBean.getWarehouseValue());
                if(locator != null){
                    locationCode.setText(locator);
                    actuallocatorscan = locator;
                    if(actualproductscan != null)
                        checkProductLocators();
                    else if (actualUdcScan != null)
                    if(orderBean.isInventoryOrderDocument())
                        showInventoryUdcInfos();
                    else
                        showMovementUdcInfos();
                }
            }
        });
        findViewById(R.id.button_delete_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.button_ship_document).setVisibility(View.GONE);
                findViewById(R.id.button_lock_document).setVisibility(View.GONE);
                findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
                findViewById(R.id.button_delete_document).setVisibility(View.GONE);
                findViewById(R.id.button_info_order).setVisibility(View.GONE);
                findViewById(R.id.button_ground_document).setVisibility(View.GONE);
                delete_document();
            }
        });

        findViewById(R.id.button_info_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.button_ship_document).setVisibility(View.GONE);
                findViewById(R.id.button_lock_document).setVisibility(View.GONE);
                findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
                findViewById(R.id.button_delete_document).setVisibility(View.GONE);
                findViewById(R.id.button_info_order).setVisibility(View.GONE);
                findViewById(R.id.button_ground_document).setVisibility(View.GONE);
                info_document();
            }
        });
        findViewById(R.id.button_ground_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.button_ship_document).setVisibility(View.GONE);
                findViewById(R.id.button_lock_document).setVisibility(View.GONE);
                findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
                findViewById(R.id.button_delete_document).setVisibility(View.GONE);
                findViewById(R.id.button_info_order).setVisibility(View.GONE);
                findViewById(R.id.button_ground_document).setVisibility(View.GONE);
                ground_document();
            }
        });

        // All actions start hidden; the floating button shows the ones that fit the order.
        findViewById(R.id.button_delete_document).setVisibility(View.GONE);
        findViewById(R.id.button_lock_document).setVisibility(View.GONE);
        findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
        findViewById(R.id.button_ship_document).setVisibility(View.GONE);
        findViewById(R.id.button_info_order).setVisibility(View.GONE);
        findViewById(R.id.button_ground_document).setVisibility(View.GONE);
    }

	/**
	 * Completes the document after a yes/no question. The body is a MovementBean with the order id
	 * and, for receiving documents, one quality check per order line answered in the info dialog.
	 * Success shows the server message and closes the screen.
	 */
	public void lock_document() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PickingActivity.this);
		builder.setTitle(R.string.complete_document);
		builder.setMessage(
				 R.string.yes_to_complete)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_generic_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						try {
							MovementBean movementBean = new MovementBean();
							movementBean.setOrderId(orderBean.getOrderId());

							// Lines whose info dialog was never submitted have no entry, so no
							// check is sent for them.
							if (orderBean.isISRecevingDocument() && isQualityCheckMap != null) {
								List<ISQualityCheckBean> isQualityCheckList = new ArrayList<>();
								Set<Integer> keys = isQualityCheckMap.keySet();
								for (Integer key : keys) {
									ISQualityCheckBean qualityCheckBean = new ISQualityCheckBean();
									qualityCheckBean.setOrderLineId(key);
									qualityCheckBean.setPassed(isQualityCheckMap.get(key));
									isQualityCheckList.add(qualityCheckBean);
								}
								movementBean.setIsQualityCheckList(isQualityCheckList);
							}

							Gson gson = new Gson();
							String json = gson.toJson(movementBean);

							StringEntity entity = new StringEntity(json, "UTF-8");
							entity.setContentType("application/json");

							client.addHeader("Authorization", "Bearer " + token);
							client.addHeader("Content-Type", "application/json; charset=utf-8");
							// The body is the Gson form of the bean, so fields Gson leaves out
							// when null are not sent.
							client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/lockdocument",
									entity, "application/json", new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
									relativeBackgroundLayout.setClickable(true);
									relativeBackgroundLayout.setFocusable(true);
									progressBar.setVisibility(View.VISIBLE);
									backgroundProgressLayout.setVisibility(View.VISIBLE);
								}

								@Override
								public void onFinish() {
									relativeBackgroundLayout.setClickable(false);
									relativeBackgroundLayout.setFocusable(false);
									progressBar.setVisibility(View.GONE);
									backgroundProgressLayout.setVisibility(View.GONE);
								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] response) {
									try {
										String temp = new String(response);
										JSONObject obj = new JSONObject(temp);
										Log.e(TAG, obj.toString());
										Toasty.info(_self, obj.getString("message"), Toast.LENGTH_SHORT)
												.show();
										// The lines are not redrawn; the activity closes and the
										// previous screen takes over.
										finish();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
									try {
										if (response != null) {
											String temp = new String(response);
											JSONObject obj = new JSONObject(temp);
											if (statusCode == _self.getResources()
													.getInteger(R.integer.error_http_expired_token)) {
												Toasty.error(_self, R.string
														.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG)
														.show();
												Intent intent = new Intent(_self, LoginActivity.class);
												intent.setFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
																| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												_self.startActivity(intent);
												return;
											}
											// A server error containing the Italian text below
											// opens a dialog that stays until dismissed. The match
											// is on that exact wording, so any other text falls
											// through to the toast.
											if (obj.has("error")) {
												String errorMessage = obj.getString("error");
												if (errorMessage != null
														&& errorMessage.contains("è necessario inviare anche l'IS pilota")) {
													new AlertDialog.Builder(PickingActivity.this)
															.setTitle("Controllo IS Pilota")
															.setMessage(errorMessage)
															.setPositiveButton("OK", null)
															.setCancelable(true)
															.create()
															.show();
													return;
												}
												Toasty.error(_self, errorMessage, Toast.LENGTH_LONG).show();
												return;
											}
											Toasty.error(_self, e.getMessage(), Toast.LENGTH_LONG).show();
										} else {
											if (statusCode == _self.getResources()
													.getInteger(R.integer.error_http_default_status_code) || statusCode == _self
													.getResources()
													.getInteger(R.integer.error_http_timeout_status_code)) {
												Toasty.error(_self, R.string
														.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG)
														.show();
											}
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							});
						} catch (Exception e) {
						}
					}
				}).setNegativeButton(R.string.dialog_generic_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reopens a completed document after confirmation, sending only the order id. Success shows
	 * the server message and closes the screen.
	 */
	public void unlock_document() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PickingActivity.this);
		builder.setTitle(R.string.reopen_document);
		builder.setMessage(
				 R.string.yes_to_reopen)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_generic_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						try {

							JSONObject jsonParams = new JSONObject();
							jsonParams.accumulate("orderId", orderBean.getOrderId());

							StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
							entity.setContentType("application/json");

							client.addHeader("Authorization", "Bearer " + token);
							client.addHeader("Content-Type", "application/json; charset=utf-8");
							client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/unlockdocument",
									entity, "application/json", new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
									relativeBackgroundLayout.setClickable(true);
									relativeBackgroundLayout.setFocusable(true);
									progressBar.setVisibility(View.VISIBLE);
									backgroundProgressLayout.setVisibility(View.VISIBLE);
								}

								@Override
								public void onFinish() {
									relativeBackgroundLayout.setClickable(false);
									relativeBackgroundLayout.setFocusable(false);
									progressBar.setVisibility(View.GONE);
									backgroundProgressLayout.setVisibility(View.GONE);
								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] response) {
									try {
										String temp = new String(response);
										JSONObject obj = new JSONObject(temp);
										Log.e(TAG, obj.toString());
										Toasty.info(_self, obj.getString("message"), Toast.LENGTH_SHORT)
												.show();
										finish();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
									try {
										if (response != null) {
											String temp = new String(response);
											if (statusCode == _self.getResources()
													.getInteger(R.integer.error_http_expired_token)) {
												Toasty.error(_self, R.string
														.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG)
														.show();
												Intent intent = new Intent(_self, LoginActivity.class);
												intent.setFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
																| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												_self.startActivity(intent);
												return;
											}
											// Unlike lock_document, this handler does not read a
											// server "error" text; the transport message is shown.
											Toasty.error(_self, e.getMessage()).show();
										} else {
											if (statusCode == _self.getResources()
													.getInteger(R.integer.error_http_default_status_code) || statusCode == _self
													.getResources()
													.getInteger(R.integer.error_http_timeout_status_code)) {
												Toasty.error(_self, R.string
														.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG)
														.show();
											}
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							});
						} catch (Exception e) {
						}
					}
				}).setNegativeButton(R.string.dialog_generic_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Checks every order line for unpicked quantity, then hands the result to the force-close
	 * question of a production picking or to the not-all-picked confirmation.
	 */
	public void ship_document() {
		// Totals per product value: valueQtyEntered sums the requested quantities and
		// valueQtyMovement the moved ones over every line with that product.
		Map<String, BigDecimal> valueQtyEntered = new HashMap<>();
		Map<String, BigDecimal> valueQtyMovement = new HashMap<>();
		// Stays true only if every open line has moved at least what it requests; a closed line
		// never clears it.
		boolean isallpicking = true;

		for (ProductBean orderline : orderlines) {

			BigDecimal qtyEntered = BigDecimal.ZERO;
			BigDecimal qtyMovement = BigDecimal.ZERO;

			// Missing quantities count as zero, so a line with no movement yet compares 10 entered
			// to 0 moved.
			if (orderline.getQtyentered() != null) {
				qtyEntered = orderline.getQtyentered();
			}

			if (orderline.getQtymovement() != null) {
				qtyMovement = orderline.getQtymovement();
			}
			// Example: an open line with 10 entered and 7 moved clears the flag, while the same
			// line marked closed does not.
			if (qtyEntered.compareTo(qtyMovement) > 0 && !orderline.getIslineclose())
				isallpicking = false;

			if (!valueQtyEntered.containsKey(orderline.getValueProduct()))
				valueQtyEntered.put(orderline.getValueProduct(), BigDecimal.ZERO);

			if (!valueQtyMovement.containsKey(orderline.getValueProduct()))
				valueQtyMovement.put(orderline.getValueProduct(), BigDecimal.ZERO);

			// Closed lines still count in the totals. Two lines of "P1" with 10 and 5 entered and
			// 10 and 2 moved give 15 against 12, so P1 counts as short.
			valueQtyEntered.put(orderline.getValueProduct(),
					valueQtyEntered.get(orderline.getValueProduct()).add(qtyEntered));
			valueQtyMovement.put(orderline.getValueProduct(),
					valueQtyMovement.get(orderline.getValueProduct()).add(qtyMovement));

		}
		// A production picking with a product moved below its entered total asks to force the close.
		if (orderBean.isProductionPickingOrder()) {
			// HashMap order is unspecified, so when several products are short, which one the
			// message names cannot be predicted. Only the first one found is reported.
			for (String value : valueQtyEntered.keySet()) {
				if (valueQtyMovement.get(value).compareTo(valueQtyEntered.get(value)) < 0) {
					checkAndConfirmForceCloseProductionPicking(value);
					return;
				}
			}
		}
		checkAndConfirmNotAllPicked(isallpicking);
	}

	/**
	 * Builds the force-close question for a production picking in which a product was moved below
	 * its request, naming that product when its value is known. Yes leads to the shipping
	 * confirmation with both the close and force flags set; no leaves everything as it was.
	 */
	private void checkAndConfirmForceCloseProductionPicking(String errorProductValue) {
		String defaultMessage = getResources().getString(
				R.string.dialog_force_close_production_picking_generic_message);
		String specificMessage = defaultMessage;

		if (errorProductValue != null && !errorProductValue.isEmpty()) {
			specificMessage = String.format(
					getResources().getString(R.string.dialog_force_close_production_picking_product_message),
					errorProductValue
			);
		}

		new MaterialAlertDialogBuilder(PickingActivity.this)
				.setTitle(getResources().getString(R.string.dialog_force_close_production_picking_title))
				.setMessage(specificMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_generic_yes, (dialog, which) ->
						ship_document_call(true, true)
				)
				.setNegativeButton(R.string.dialog_generic_no, (dialog, which) ->
						dialog.dismiss()
				)
				.create()
				.show();
	}

	/**
	 * When everything was picked, the shipment is confirmed without closing lines. Otherwise yes
	 * closes the unpicked lines and no ships only what was picked; either answer leads to the
	 * shipping confirmation.
	 */
	private void checkAndConfirmNotAllPicked(boolean isallpicking) {
		if (!isallpicking) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PickingActivity.this);
			builder.setTitle(R.string.items_in_order);
			builder.setMessage(
					R.string.attention_pressing_yes);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_generic_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					ship_document_call(true, false);

				}
			});
			builder.setNegativeButton(R.string.dialog_generic_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					ship_document_call(false, false);
				}
			});
			builder.show();
		} else {
			ship_document_call(false, false);
		}

	}

	/**
	 * Last confirmation before shipping; its title says whether open lines will be closed. A
	 * success answer with an "error" key only shows the error and keeps the screen; otherwise the
	 * message is shown and the screen closes.
	 */
	public void ship_document_call(final boolean allclose, final boolean forcedPickingClose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PickingActivity.this);
		if (allclose)
			builder.setTitle(R.string.create_shipment_closing_order);
		else
			builder.setTitle(R.string.create_shipment_picked_items);

		builder.setMessage(
				 R.string.yes_to_complete)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_generic_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						try {

							JSONObject jsonParams = new JSONObject();
							jsonParams.accumulate("orderId", orderBean.getOrderId());
							jsonParams.accumulate("doctypeId", orderBean.getDoctypeId());
							// closeline is sent as the text "true" or "false", while
							// forcedPickingClose is sent as a JSON boolean.
							jsonParams.accumulate("closeline", allclose + "");
							jsonParams.accumulate("forcedPickingClose", forcedPickingClose);

							StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
							entity.setContentType("application/json");

							client.addHeader("Authorization", "Bearer " + token);
							client.addHeader("Content-Type", "application/json; charset=utf-8");
							client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/shipdocument",
									entity, "application/json", new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
									relativeBackgroundLayout.setClickable(true);
									relativeBackgroundLayout.setFocusable(true);
									progressBar.setVisibility(View.VISIBLE);
									backgroundProgressLayout.setVisibility(View.VISIBLE);
								}

								@Override
								public void onFinish() {
									relativeBackgroundLayout.setClickable(false);
									relativeBackgroundLayout.setFocusable(false);
									progressBar.setVisibility(View.GONE);
									backgroundProgressLayout.setVisibility(View.GONE);
								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] response) {
									try {
										String temp = new String(response);
										JSONObject obj = new JSONObject(temp);
										Log.e(TAG, obj.toString());
										if (obj.has("error")) {
											Toasty.error(_self, obj.getString("error"), Toast.LENGTH_LONG)
													.show();
										} else {
											Toasty.info(_self, obj.getString("message"), Toast.LENGTH_SHORT)
													.show();
											finish();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
									try {
										if (response != null) {
											String temp = new String(response);
											JSONObject obj = new JSONObject(temp);
											if (statusCode == _self.getResources()
													.getInteger(R.integer.error_http_expired_token)) {
												Toasty.error(_self, R.string
														.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG)
														.show();
												Intent intent = new Intent(_self, LoginActivity.class);
												intent.setFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
																| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												_self.startActivity(intent);
												return;
											}
											if (obj.has("error")) {
												Toasty.error(_self, obj.getString("error"), Toast.LENGTH_LONG)
														.show();
											} else {
												Toasty.error(_self, e.getMessage()).show();
											}
										} else {
											if (statusCode == _self.getResources()
													.getInteger(R.integer.error_http_default_status_code) || statusCode == _self
													.getResources()
													.getInteger(R.integer.error_http_timeout_status_code)) {
												Toasty.error(_self, R.string
														.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG)
														.show();
											}
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							});
						} catch (Exception ignored) {
						}
					}
				}).setNegativeButton(R.string.dialog_generic_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

    /**
     * Deletes the document after confirmation, sending only the order id. Success shows the server
     * message and closes the screen.
     */
    public void delete_document() {
        //Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_docuemnt);
        builder.setMessage(R.string.yes_to_delete).setCancelable(false).setPositiveButton(R.string.dialog_generic_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.accumulate("orderId", orderBean.getOrderId());
                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                    entity.setContentType("application/json");

                    client.addHeader("Authorization", "Bearer " + token);
                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/deletedocument", entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is started
                            //Disable all the widgets
                            relativeBackgroundLayout.setClickable(true);
                            relativeBackgroundLayout.setFocusable(true);
                            progressBar.setVisibility(View.VISIBLE);
                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                        }

                        public void onFinish() {
                            //Enable all the widgets
                            relativeBackgroundLayout.setClickable(false);
                            relativeBackgroundLayout.setFocusable(false);
                            progressBar.setVisibility(View.GONE);
                            backgroundProgressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String s = new String(response);

                                JSONObject jsonObject = new JSONObject(s);
                                Log.e(TAG, jsonObject.toString());

                                Toasty.info(_self, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                finish();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            try {
                                if (errorResponse != null) {
                                    String s = new String(errorResponse);

                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(_self, LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        _self.startActivity(intent);

                                        return;
                                    }

                                    // This handler does not read a server "error" text; the
                                    // transport message is shown.
                                    Toasty.error(_self, e.getMessage()).show();
                                } else {
                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            } catch (Exception Ex) {
                                Ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception Ex) {
                }
            }
        }).setNegativeButton(R.string.dialog_generic_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        //Show dialog
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Opens a full-screen dialog with the document's shipping data (weights, packages, notes,
     * appearance), fills it from infodocument and saves it through updateorder. The dialog is
     * shown at once and filled when the answer arrives.
     */
    public void info_document() {
        LayoutInflater mInflater = LayoutInflater.from(_self);
        LinearLayout infoLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_update_order, null);

        AlertDialog infoDialog = new AlertDialog.Builder(_self, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                .setView(infoLayout)
                .create();

        AutoCompleteTextView tvEditText = infoLayout.findViewById(R.id.dialog_order_aspetto);
        // Appearance names from the local database are suggested once one character has been
        // typed.
        List<String> aspettiList = myDb.listAspetti();
        ArrayAdapter<String> aspettiAdapter = new ArrayAdapter <String> (_self, android.R.layout.simple_list_item_1, aspettiList);
        tvEditText.setThreshold(1);
        tvEditText.setAdapter(aspettiAdapter);

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.accumulate("orderId", orderBean.getOrderId());
            jsonParams.accumulate("doctypeId", orderBean.getDoctypeId());
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/infodocument", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    //Disable all the widgets
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                public void onFinish() {
                    //Enable all the widgets
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String s = new String(response);

                        JSONObject jsonObject = new JSONObject(s);
                        Log.e(TAG, jsonObject.toString());

                        // The answer is read as an OrderBean to fill the fields.
                        OrderBean tmpOrder = gson.fromJson(jsonObject.toString(), OrderBean.class);

                        //Set default values
                        ((ExtendedEditText)infoLayout.findViewById(R.id.dialog_order_peso_netto)).setText(tmpOrder.getNetweight() + "");
                        ((ExtendedEditText)infoLayout.findViewById(R.id.dialog_order_peso_lordo)).setText(tmpOrder.getGrossweight() + "");
                        ((ExtendedEditText)infoLayout.findViewById(R.id.dialog_order_bancali)).setText(tmpOrder.getColli() + "");
                        ((EditText)infoLayout.findViewById(R.id.dialog_order_note)).setText(tmpOrder.getNote());
                        // The stored appearance code is turned into its display name; without a
                        // code the field stays empty.
                        if (tmpOrder.getAspetti() != null) {
                            String aspetto = myDb.getAspettoByValue(tmpOrder.getAspetti());
                            ((AutoCompleteTextView)infoLayout.findViewById(R.id.dialog_order_aspetto)).setText(aspetto);
                        } else {
                            ((AutoCompleteTextView)infoLayout.findViewById(R.id.dialog_order_aspetto)).setText("");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    try {
                        if (errorResponse != null) {
                            String s = new String(errorResponse);

                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                Intent intent = new Intent(_self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                _self.startActivity(intent);

                                return;
                            }

                            Toasty.error(_self, e.getMessage()).show();
                        } else {
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    } catch (Exception Ex) {
                        Ex.printStackTrace();
                    }
                }
            });
        } catch (Exception Ex) {
        }

        infoLayout.findViewById(R.id.dialog_order_info_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
            }
        });

        infoLayout.findViewById(R.id.dialog_order_info_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden, not dismissed, so the same dialog with the user's input can come back
                // when saving fails.
                infoDialog.hide();

                final String netweight = ((ExtendedEditText) infoLayout.findViewById(R.id.dialog_order_peso_netto)).getText().toString();
                final String grossweight = ((ExtendedEditText) infoLayout.findViewById(R.id.dialog_order_peso_lordo)).getText().toString();
                final String banc = ((ExtendedEditText) infoLayout.findViewById(R.id.dialog_order_bancali)).getText().toString();
                final String note = ((EditText) infoLayout.findViewById(R.id.dialog_order_note)).getText().toString();
                final String aspetto = ((AutoCompleteTextView) infoLayout.findViewById(R.id.dialog_order_aspetto)).getText().toString();

                String aspettoLine = "";
                if (aspetto != null && !aspetto.equals("")) {
                    // The chosen name is turned back into its code; an empty field sends an empty
                    // string.
                    aspettoLine = myDb.getAspettoByName(aspetto);
                }

                try {
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.accumulate("orderId", orderBean.getOrderId());
                    jsonParams.accumulate("doctypeId", orderBean.getDoctypeId());
                    jsonParams.accumulate("note", note);
                    // Packages and weights must parse as numbers. An empty or malformed field
                    // throws here, and the catch below shows the dialog again without sending
                    // anything.
                    jsonParams.accumulate("colli", new Integer(banc));
                    jsonParams.accumulate("aspetti", aspettoLine);
                    jsonParams.accumulate("netweight", new BigDecimal(netweight));
                    jsonParams.accumulate("grossweight", new BigDecimal(grossweight));
                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                    entity.setContentType("application/json");

                    client.addHeader("Authorization", "Bearer " + token);
                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/updateorder", entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is started
                            //Disable all the widgets
                            relativeBackgroundLayout.setClickable(true);
                            relativeBackgroundLayout.setFocusable(true);
                            progressBar.setVisibility(View.VISIBLE);
                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                        }

                        public void onFinish() {
                            //Enable all the widgets
                            relativeBackgroundLayout.setClickable(false);
                            relativeBackgroundLayout.setFocusable(false);
                            progressBar.setVisibility(View.GONE);
                            backgroundProgressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String s = new String(response);

                                JSONObject jsonObject = new JSONObject(s);
                                Log.e(TAG, jsonObject.toString());

                                // Success only closes the dialog; the lines are not reloaded.
                                infoDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // Brings back the dialog hidden at submit.
                            infoDialog.show();
                            try {
                                if (errorResponse != null) {
                                    String s = new String(errorResponse);

                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(_self, LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        _self.startActivity(intent);

                                        return;
                                    }

                                    Toasty.error(_self, e.getMessage()).show();
                                } else {
                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            } catch (Exception Ex) {
                                Ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception Ex) {
                    // Invalid input: bring the hidden dialog back
                    infoDialog.show();
                }
            }
        });

        infoDialog.show();
    }

    /**
     * After confirmation, asks the server to move the order to the default locator, sending only
     * the order id. Success shows the server message and closes the screen.
     */
    public void ground_document() {
        //Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.take_order_question);
        builder.setMessage(R.string.alert_dialog_confirm_movement).setCancelable(false).setPositiveButton(R.string.dialog_generic_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.accumulate("orderId", orderBean.getOrderId());
                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                    entity.setContentType("application/json");

                    client.addHeader("Authorization", "Bearer " + token);
                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/movementtodefaultlocator", entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is started
                            //Disable all the widgets
                            relativeBackgroundLayout.setClickable(true);
                            relativeBackgroundLayout.setFocusable(true);
                            progressBar.setVisibility(View.VISIBLE);
                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                        }

                        public void onFinish() {
                            //Enable all the widgets
                            relativeBackgroundLayout.setClickable(false);
                            relativeBackgroundLayout.setFocusable(false);
                            progressBar.setVisibility(View.GONE);
                            backgroundProgressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String s = new String(response);

                                JSONObject jsonObject = new JSONObject(s);
                                Log.e(TAG, jsonObject.toString());

                                Toasty.info(_self, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                finish();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            try {
                                if (errorResponse != null) {
                                    String s = new String(errorResponse);

                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(_self, LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        _self.startActivity(intent);

                                        return;
                                    }

                                    // The body is parsed after the expired-token check. If it is
                                    // not JSON, the catch shows the unknown-error message.
                                    JSONObject details = new JSONObject(s);

                                    if (details.has("error")) {
                                        Toasty.error(_self, details.getString("error"), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toasty.error(_self, e.getMessage()).show();
                                    }
                                } else {
                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            } catch (Exception Ex) {
                                Ex.printStackTrace();
                                Toasty.error(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception Ex) {
                }
            }
        }).setNegativeButton(R.string.dialog_generic_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        //Show dialog
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Builds one card per order line from the JSON array and adds each line to orderlines. With
     * append true the screen and list are cleared first and cards go to the end. With append false
     * nothing is cleared and new cards go on top, which is how the lines returned by a movement
     * are inserted. Inventory orders group cards under one block per UDC.
     */
    private void loadOrderLines(JSONArray jsonArray, boolean append) {

        try {
            // The flag controls both clearing and card position, so a full reload must pass true.
            if (append) {
                container.removeAllViews();
                orderlines.clear();
            }
            Log.e(TAG, jsonArray.toString());
            for (int i=0; i<jsonArray.length(); i++) {

                // Each element becomes a ProductBean that the card and its click handler keep.
                final ProductBean productBean = gson.fromJson(jsonArray.get(i).toString(), ProductBean.class);

                orderlines.add(productBean);


                LinearLayout linearLayout;
                // The same margin is applied on all four sides of each card.
                int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
                LayoutInflater inflater = getLayoutInflater();
                linearLayout = (LinearLayout) inflater
                        .from(PickingActivity.this).inflate(R.layout.card_order_product, null);

                MaterialTextView code = linearLayout.findViewById(R.id.card_order_product_code);
                code.setText(productBean.getValueProduct());

                MaterialTextView name = linearLayout.findViewById(R.id.card_order_product_name);
                name.setText(productBean.getName());

                MaterialTextView quantity = linearLayout.findViewById(R.id.card_order_product_quantity);
                // The requested quantity is shown as the BigDecimal's text, keeping its scale, so
                // 10.000 stays "10.000".
                quantity.setText(String.valueOf(productBean.getQtyentered()));

                MaterialTextView qtymovement = linearLayout.findViewById(R.id.card_order_product_qtymovement);
                // A line with no movements shows 0.
                if (productBean.getQtymovement() != null) {
                    qtymovement.setText(String.valueOf(productBean.getQtymovement()));
                }
                else {
                    qtymovement.setText("0");
                }

                MaterialTextView promisedDate = linearLayout.findViewById(R.id.card_order_datepromised);
                if (productBean.getDatepromised() != null) {
                    promisedDate.setText(productBean.getDatepromised());
                }

                // Stock rows are listed when the line has locators. Outside production pickings,
                // the from/to labels of the card are hidden, since the rows already show the
                // locators.
                if ((productBean.getLocators() != null) && ( ! productBean.getLocators().isEmpty() )) {


                    if ( ! orderBean.isProductionPickingOrder()) {
                        linearLayout.findViewById(R.id.ubic_from_label).setVisibility(View.GONE);
                        linearLayout.findViewById(R.id.ubic_to_label).setVisibility(View.GONE);

                        linearLayout.findViewById(R.id.card_order_product_location).setVisibility(View.GONE);
                        linearLayout.findViewById(R.id.card_order_product_location_to).setVisibility(View.GONE);
                    }

                    for (LocatorBean locatorBean : productBean.getLocators()) {

                        LayoutInflater inflaterLocator = getLayoutInflater();
                        LinearLayout linearLayoutLocator = (LinearLayout) inflaterLocator.from(PickingActivity.this).inflate(R.layout.locator_picking_line, null );


                        MaterialTextView tv1 = linearLayoutLocator.findViewById(R.id.locator_picking_locator);
                        tv1.setText(locatorBean.getLocatorid());

                        MaterialTextView tv2 = linearLayoutLocator.findViewById(R.id.locator_picking_lot);
                        tv2.setText(locatorBean.getLotname());

                        MaterialTextView tv3 = linearLayoutLocator.findViewById(R.id.locator_picking_qty);
                        // Two decimals in the default locale: 3.5 shows as "3.50", or "3,50" where
                        // the comma is the decimal mark.
                        tv3.setText(String.format("%.2f", locatorBean.getQtyonhand().doubleValue()));

                        int udcId = locatorBean.getUdcId();

                        MaterialTextView tv4 = linearLayoutLocator.findViewById(R.id.locator_picking_udc);
                        // A UDC id of 0 or less shows as "-".
                        tv4.setText(  udcId > 0 ? Integer.toString(udcId) : "-");


                        LinearLayout list = linearLayout.findViewById(R.id.layout_order_product);
                        list.addView(linearLayoutLocator);
                    }
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                layoutParams.setMargins(margin, margin, margin, margin);
                linearLayout.setLayoutParams(layoutParams);
                MaterialButton openAllAttributes = linearLayout.findViewById(R.id.card_order_product_open_attributes_button);
                int sapi = Build.VERSION.SDK_INT;

                // Card colour for open lines with movements: green once moved reaches entered (10
                // of 10), yellow while short (4 of 10). On receiving documents a green line turns
                // darker green once a quality answer is stored for it.
                if ((productBean.getQtymovement() != null) && ( ! productBean.getIslineclose())){
                    if (productBean.getQtymovement().compareTo(productBean.getQtyentered()) >= 0) {
                        // Before API 16 only setBackgroundDrawable exists; setBackground is used
                        // from then on.
                        if (sapi < Build.VERSION_CODES.JELLY_BEAN) {
                            linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_ok));
                        }
                        else {
                            linearLayout.setBackground(ContextCompat.getDrawable(_self, R.drawable.design_box_borders_ok));
                        }
                        openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.green));

                        if (orderBean != null && orderBean.isISRecevingDocument()) {
                            if (isQualityCheckMap != null ) {
                                // Any stored answer counts, passed or not.
                                if (isQualityCheckMap.containsKey(productBean.getOrderlineId())){
                                    //Tutto ok (colore doppio verdea)
                                    openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.cactus_green_darker));
                                }
                            }
                        }


                    }
                    else {
                        if (sapi < Build.VERSION_CODES.JELLY_BEAN) {
                            linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_partial));
                        }
                        else {
                            linearLayout.setBackground(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_partial));
                        }
                        openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.yellow));
                    }
                }
                else {
                    // Lines with no movements, or closed lines: closed lines are green; open lines
                    // with stock rows whose stock covers the request are yellow; the rest keep the
                    // layout's default look.
                    if (productBean.getIslineclose()) {
                        if (sapi < Build.VERSION_CODES.JELLY_BEAN) {
                            linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_ok));
                        }
                        else {
                            linearLayout.setBackground(ContextCompat.getDrawable(_self, R.drawable.design_box_borders_ok));
                        }
                        openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.green));

                    }
                    else {
                        if (productBean.getLocators() != null) {
                            if ( ( ! productBean.getLocators().isEmpty() ) && ( productBean.getQtyonhand().compareTo(productBean.getQtyentered()) >= 0)) {
                                if (sapi < Build.VERSION_CODES.JELLY_BEAN) {
                                    linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_partial));
                                }
                                else {
                                    linearLayout.setBackground(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_partial));
                                }
                                openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.yellow));
                            }
                        }
                    }
                }


                // Tapping the button opens the line's detail dialog, built anew each time from the
                // ProductBean captured for this card.
                openAllAttributes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        // Used to reformat the lot date; if formatting fails, the stored text is
                        // shown as it is.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());


                        LayoutInflater inflater = getLayoutInflater();

                        LinearLayout dialogLayout = (LinearLayout) inflater
                                .from(_self).inflate(R.layout.dialog_product_info, null);

                        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(_self).setView(dialogLayout);
                        AlertDialog alertDialog = materialAlertDialogBuilder.create();

                        Button dialogProductInfoButton = dialogLayout.findViewById(R.id.dialog_product_info_submit);
                        Button buttonDialogProductCancelButton = dialogLayout.findViewById(R.id.dialog_product_cancel_button);
                        LinearLayout attributesContainer = dialogLayout.findViewById(R.id.dialog_product_info_attributes_plain_container);


                        MaterialTextView productName = dialogLayout.findViewById(R.id.dialog_product_info_title);

                        MaterialTextView productNameAttr = dialogLayout.findViewById(R.id.dialog_product_info_name);

                        MaterialTextView productBatchNumber = dialogLayout.findViewById(R.id.dialog_product_info_batch_number);
                        MaterialTextView productQuantity = dialogLayout.findViewById(R.id.dialog_product_info_quantity);
                        MaterialTextView productExpirationDate = dialogLayout.findViewById(R.id.dialog_product_info_expiration_date);
                        MaterialTextView productExpirationDateLabel = dialogLayout.findViewById(R.id.dialog_product_info_expirationWrite_date);

                        CheckBox chkProductLineclose = dialogLayout.findViewById(R.id.dialog_product_line_closex);

                        CheckBox chkIsQualityCheck = dialogLayout.findViewById(R.id.dialog_product_line_is_qualitycheck);

                        // The line-close box is shown for sales lines only, ticked when the line
                        // is already closed. Submit sends its state only when it is shown.
                        if (productBean.getIssotrx()) {
                            chkProductLineclose.setVisibility(View.VISIBLE);
                            if (productBean.getIslineclose()) {
                                chkProductLineclose.setChecked(true);
                            }
                            else {
                                chkProductLineclose.setChecked(false);
                            }
                        }
                        else {
                            chkProductLineclose.setVisibility(View.GONE);
                        }
                        // The quality box appears for receiving documents. An answer stored
                        // earlier in isQualityCheckMap overrides the bean's own flag.
                        if (orderBean.isISRecevingDocument()) {

                            chkIsQualityCheck.setVisibility(View.VISIBLE);
                            if (isQualityCheckMap != null) {
                                if (isQualityCheckMap.containsKey(productBean.getOrderlineId())) {
                                    productBean.setISQualityCheckPassed(isQualityCheckMap.get(productBean.getOrderlineId()) );
                                }
                            }

                            chkIsQualityCheck.setChecked(productBean.getISQualityCheckPassed());
                        }
                        else {
                            chkIsQualityCheck.setVisibility(View.GONE);
                        }


                        // Inserted documents that are still open offer the cancel button, with a
                        // green title and submit button.
                        if (orderBean.getIsdocinsert() && ( ! orderBean.getDocstatus().equalsIgnoreCase("CO") )) {
                            buttonDialogProductCancelButton.setVisibility(View.VISIBLE);

                            productName.setTextColor(getResources().getColor(R.color.green));
                            dialogProductInfoButton.setBackgroundColor(getResources().getColor(R.color.green));
                        }

                        attributesContainer.setVisibility(View.VISIBLE);

                        productNameAttr.setText(productBean.getName());

                        // A missing or empty lot shows "----".
                        if ((productBean.getLot() == null) || (productBean.getLot().isEmpty()) ) {
                            productBatchNumber.setText("----");
                        }
                        else {
                            productBatchNumber.setText(productBean.getLot());
                        }

                        // Without a lot date, both the date and its label are hidden.
                        if ((productBean.getDatefrom() == null) || (productBean.getDatefrom().isEmpty())) {
                            productExpirationDate.setVisibility(View.GONE);
                            productExpirationDateLabel.setVisibility(View.GONE);
                        }
                        else {
                            productExpirationDate.setText(productBean.getDatefrom());
                        }

                        // A missing requested quantity shows 0; otherwise its double value is
                        // shown, so 10.000 becomes "10.0".
                        if (productBean.getQtyentered() == null) {
                            productQuantity.setText("0");
                        }
                        else {
                            productQuantity.setText(productBean.getQtyentered().doubleValue() + "");
                        }

                        MaterialTextView productLocation = dialogLayout.findViewById(R.id.dialog_product_movement_location);
                        productLocation.setText(productBean.getLocation());


                        // The same date view is looked up again and filled a second time, now
                        // through the date formatter.
                        productExpirationDate = dialogLayout.findViewById(R.id.dialog_product_info_expiration_date);

                        if ((productBean.getDatefrom() == null) || (productBean.getDatefrom().isEmpty())) {
                            productExpirationDate.setVisibility(View.GONE);
                            productExpirationDateLabel.setVisibility(View.GONE);
                        }
                        else {
                            try {
                                String date = sdf.format(productBean.getDatefrom());
                                productExpirationDate.setText(date);
                            }
                            catch (Exception e) {
                                productExpirationDate.setText(productBean.getDatefrom());
                            }

                        }

                        // The line's attributes are listed read-only with their label and display
                        // value.
                        if (productBean.getAttributes() != null) {
                            for (final AttributeValueBean attributeBean : productBean.getAttributes()) {

                                LayoutInflater inf = getLayoutInflater();
                                LinearLayout layout = (LinearLayout) inf
                                        .from(PickingActivity.this._self).inflate(R.layout.product_readonly_attribute, null);

                                MaterialTextView label = layout.findViewById(R.id.dialog_product_attribute_label);
                                label.setText(attributeBean.getLabel());


                                MaterialTextView value = layout.findViewById(R.id.dialog_product_attribute_value);
                                value.setText(attributeBean.getDisplayvalue());

                                attributesContainer.addView(layout);
                            }
                        }

                        // Kept in the field so the submit handler can send the edited CONAI values
                        // of these movement rows.
                        movements = productBean.getMovementlines();

                        if (movements != null) {
                            for (final ProductBean movement : movements) {

                                LayoutInflater inflaterMovement = getLayoutInflater();
                                LinearLayout linearLayoutLocatorMovement = (LinearLayout) inflaterMovement.from(PickingActivity.this._self).inflate(R.layout.dialog_product_info_movement, null );

                                MaterialTextView tvex = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_qty);

                                // Each movement row shows its entered quantity, or the moved one
                                // when no entered quantity is set.
                                if (movement.getQtyentered() != null) {
                                    tvex.setText(movement.getQtyentered().doubleValue() + "");
                                }
                                else {
                                    tvex.setText(movement.getQtymovement().doubleValue() + "");
                                }

                                MaterialTextView tvex1 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_location_to);
                                tvex1.setText(movement.getLocationTo());

                                MaterialTextView tvex2 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_lotto);
                                tvex2.setText(movement.getLot());

                                MaterialTextView tvex3 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_scadenzalotto);
                                tvex3.setText(movement.getDatefrom());

                                MaterialTextView tvex4 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_location);
                                tvex4.setText(movement.getLocation());

                                MaterialTextView tvex5 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_udc);
                                // The UDC id is shown as a number, 0 included.
                                tvex5.setText(Integer.toString(movement.getUdcId()) );

                                // An existing CONAI value is filled in first; the watcher added
                                // next sees only later edits.
                                if (movement.getConai() != null) {
                                    EditText tvex6 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_conai);
                                    tvex6.setText(movement.getConai().doubleValue() + "");
                                }

                                // Edits are written straight back into the movement bean, which
                                // the submit handler serialises. Clearing the field, or text that
                                // is not yet a number such as ".", stores zero rather than null.
                                EditText tvex6 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_conai);
                                tvex6.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        if ((s != null) && (! s.toString().isEmpty())) {
                                            try {
                                                movement.setConai(new BigDecimal(s.toString()));
                                            } catch (NumberFormatException e) {
                                                movement.setConai(BigDecimal.ZERO);
                                            }
                                        }
                                        else {
                                            movement.setConai(BigDecimal.ZERO);
                                        }
                                    }
                                });

                                // The movement's own attributes are appended inside its row.
                                if (movement.getAttributes() != null) {

                                    for (final AttributeValueBean attributeBean : movement.getAttributes()) {

                                        LayoutInflater inf = getLayoutInflater();
                                        LinearLayout layout = (LinearLayout) inf
                                                .from(PickingActivity.this._self).inflate(R.layout.product_readonly_attribute, null);

                                        MaterialTextView label = layout.findViewById(R.id.dialog_product_attribute_label);
                                        label.setText(attributeBean.getLabel());


                                        MaterialTextView value = layout.findViewById(R.id.dialog_product_attribute_value);
                                        value.setText(attributeBean.getDisplayvalue());

                                        linearLayoutLocatorMovement.addView(layout);
                                    }
                                }

                                Button deleteMovement = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_cancel_button_movement);

                                // Deletes one movement line of this order line. The dialog closes
                                // first, then the movement and order line ids are posted; success
                                // removes the card and reloads all lines.
                                deleteMovement.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        alertDialog.dismiss();

                                        try {
                                            JSONObject jsonParam = new JSONObject();
                                            jsonParam.accumulate("movementlineId", movement.getMovementlineId());
                                            jsonParam.accumulate("orderlineId", productBean.getOrderlineId());

                                            StringEntity entity = new StringEntity(jsonParam.toString(),"UTF-8");
                                            entity.setContentType("application/json");

                                            client.addHeader("Authorization", "Bearer " + token);
                                            client.addHeader("Content-Type", "application/json; charset=utf-8");

                                            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/" + "deletemovement", entity, "application/json", new AsyncHttpResponseHandler() {


                                                @Override
                                                public void onStart() {

                                                    relativeBackgroundLayout.setClickable(true);
                                                    relativeBackgroundLayout.setFocusable(true);

                                                    progressBar.setVisibility(View.VISIBLE);

                                                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onFinish() {

                                                    relativeBackgroundLayout.setClickable(false);
                                                    relativeBackgroundLayout.setFocusable(false);

                                                    progressBar.setVisibility(View.GONE);

                                                    backgroundProgressLayout.setVisibility(View.GONE);
                                                }
                                                @Override
                                                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                                                    try {
                                                        String message = new String(responseBody);

                                                        JSONObject json = new JSONObject(message);

                                                        Log.e(TAG, json.toString());

                                                        Toasty.info(_self, R.string.product_removed).show();

                                                        alertDialog.dismiss();

                                                        // The dialog is gone, so its movement rows are
                                                        // forgotten.
                                                        movements = null;

                                                        // In inventory orders the card's parent is a UDC
                                                        // block whose first child is its label, so a block
                                                        // left with only the label is removed as well. For
                                                        // other orders the parent is container itself, and
                                                        // the second step changes nothing.
                                                        ViewGroup parent = (ViewGroup) linearLayout.getParent();
                                                        parent.removeView(linearLayout);

                                                        if ((container.getChildCount() > 0) && (parent.getChildCount() <= 1)) {
                                                            container.removeView(parent);
                                                        }

                                                        // The lines are rebuilt from the server, which
                                                        // replaces the card just removed.
                                                        loadlines();

                                                    }
                                                    catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                                                    try {
                                                        if (responseBody != null) {

                                                            String message = new String(responseBody);

                                                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                                                Intent intent = new Intent(_self, LoginActivity.class);
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                _self.startActivity(intent);
                                                            }
                                                            else {
                                                                // This handler does not read a server "error" text;
                                                                // the transport message is shown.
                                                                Toasty.error(_self, error.getMessage()).show();
                                                            }
                                                        }
                                                        else {
                                                            if ( (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) || (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) ) {
                                                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                attributesContainer.addView(linearLayoutLocatorMovement);
                            }
                        }


                        // Saves the dialog: the line-close flag when its box is shown, and the
                        // CONAI of each movement row. The quality answer is stored only locally in
                        // isQualityCheckMap; lock_document sends it later.
                        dialogProductInfoButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                try {

                                    JSONObject jsonParam = new JSONObject();
                                    jsonParam.accumulate("orderlineId", productBean.getOrderlineId());

                                    if (chkProductLineclose.getVisibility() == View.VISIBLE) {
                                        jsonParam.accumulate("islineclose", chkProductLineclose.isChecked());
                                    }

                                    if (chkIsQualityCheck.getVisibility() == View.VISIBLE) {
                                        if (isQualityCheckMap == null) {
                                            isQualityCheckMap = new HashMap<>();
                                        }
                                        // The answer is stored before the request, so it is kept
                                        // even if setconai fails.
                                        productBean.setISQualityCheckPassed(chkIsQualityCheck.isChecked());
                                        isQualityCheckMap.put(productBean.getOrderlineId(), productBean.getISQualityCheckPassed());
                                    }

                                    if (movements != null) {

                                        JSONArray jsonArrayMovements = new JSONArray();
                                        for (final ProductBean movement : movements) {

                                            JSONObject jsonConai = new JSONObject();
                                            // A null CONAI is left out of its entry, since
                                            // accumulate with null puts nothing.
                                            jsonConai.accumulate("conai", movement.getConai());
                                            jsonConai.accumulate("movementlineId", movement.getMovementlineId());

                                            jsonArrayMovements.put(jsonConai);
                                        }

                                        // Without movement rows, no "movementlines" key is sent.
                                        jsonParam.accumulate("movementlines", jsonArrayMovements);
                                    }

                                    StringEntity entity = new StringEntity(jsonParam.toString(),"UTF-8");
                                    entity.setContentType("application/json");

                                    client.addHeader("Authorization", "Bearer " + token);
                                    client.addHeader("Content-Type", "application/json; charset=utf-8");

                                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/" + "setconai", entity, "application/json", new AsyncHttpResponseHandler() {


                                        @Override
                                        public void onStart() {

                                            relativeBackgroundLayout.setClickable(true);
                                            relativeBackgroundLayout.setFocusable(true);

                                            progressBar.setVisibility(View.VISIBLE);

                                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onFinish() {

                                            relativeBackgroundLayout.setClickable(false);
                                            relativeBackgroundLayout.setFocusable(false);

                                            progressBar.setVisibility(View.GONE);

                                            backgroundProgressLayout.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                                            try {

                                                String message = new String(responseBody);

                                                JSONObject json = new JSONObject(message);

                                                Log.e(TAG, json.toString());

                                                // Forgets the saved rows, then removes the card and
                                                // reloads as the delete handler does.
                                                movements = null;

                                                alertDialog.dismiss();


                                                ViewGroup parent = (ViewGroup) linearLayout.getParent();
                                                parent.removeView(linearLayout);

                                                if ((container.getChildCount() > 0) && (parent.getChildCount() <= 1)) {
                                                    container.removeView(parent);
                                                }
                                                loadlines();

                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                                            try {
                                                if (responseBody != null) {

                                                    String message = new String(responseBody);

                                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                                        Intent intent = new Intent(_self, LoginActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        _self.startActivity(intent);
                                                    }
                                                    else {
                                                        Toasty.error(_self, error.getMessage()).show();
                                                    }
                                                }
                                                else {
                                                    if ( (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) || (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) ) {
                                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                                // The dialog closes as soon as the request is sent, without
                                // waiting for its result.
                                alertDialog.dismiss();
                            }
                        });

                        // Cancels the line's picking by posting a movement with cancelOperation
                        // true, quantity 1, and the line's product, location and lot. Success
                        // removes the card; the lines are reloaded only for non-inventory orders
                        // whose line carries a UDC.
                        buttonDialogProductCancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                alertDialog.dismiss();


                                try {

                                    JSONObject jsonParam = new JSONObject();
                                    jsonParam.accumulate("warehouseId", warehouseBean.getWarehouseId());
                                    jsonParam.accumulate("orderlineId", productBean.getOrderlineId());
                                    jsonParam.accumulate("orderId", orderBean.getOrderId());
                                    jsonParam.accumulate("productBarCode", productBean.getValueProduct());
                                    jsonParam.accumulate("locationBarCode", productBean.getLocation());
                                    jsonParam.accumulate("lotValue", productBean.getLot());
                                    jsonParam.accumulate("qta", 1);
                                    jsonParam.accumulate("cancelOperation", true);

                                    StringEntity entity = new StringEntity(jsonParam.toString(),"UTF-8");
                                    entity.setContentType("application/json");

                                    client.addHeader("Authorization", "Bearer " + token);
                                    client.addHeader("Content-Type", "application/json; charset=utf-8");

                                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/" + "movement", entity, "application/json", new AsyncHttpResponseHandler() {


                                        @Override
                                        public void onStart() {

                                            relativeBackgroundLayout.setClickable(true);
                                            relativeBackgroundLayout.setFocusable(true);

                                            progressBar.setVisibility(View.VISIBLE);

                                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onFinish() {

                                            relativeBackgroundLayout.setClickable(false);
                                            relativeBackgroundLayout.setFocusable(false);

                                            progressBar.setVisibility(View.GONE);

                                            backgroundProgressLayout.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                                            try {

                                                String message = new String(responseBody);

                                                // This answer is read as a JSON array; a body that
                                                // is not an array ends in the catch and the card
                                                // stays.
                                                JSONArray json = new JSONArray(message);

                                                Log.e(TAG, json.toString());

                                                Toasty.info(_self, R.string.product_removed).show();

                                                alertDialog.dismiss();

                                                ViewGroup parent = (ViewGroup) linearLayout.getParent();
                                                parent.removeView(linearLayout);

                                                if ((container.getChildCount() > 0) && (parent.getChildCount() <= 1)) {
                                                    container.removeView(parent);
                                                }

                                                // For other lines the card is only removed, and the
                                                // remaining cards keep what was last loaded.
                                                if ( ! orderBean.isInventoryOrderDocument()) {
                                                   if ( productBean.getUdcId() > 0) {
                                                       loadlines();
                                                   }
                                                }
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                                            try {
                                                if (responseBody != null) {

                                                    String message = new String(responseBody);

                                                    JSONObject jsonResponse = new JSONObject(message);

                                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                                        Intent intent = new Intent(_self, LoginActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        _self.startActivity(intent);
                                                    }
                                                    else {
                                                        if (jsonResponse.has("error")) {
                                                            Toasty.error(_self, jsonResponse.getString("error"), Toast.LENGTH_LONG).show();
                                                        }
                                                        else {
                                                            Toasty.error(_self, error.getMessage()).show();
                                                        }
                                                    }
                                                }
                                                else {
                                                    if ( (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) || (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) ) {
                                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                        // show it
                        alertDialog.show();
                    }
                });

                // Source and destination locations of the line on the card.
                MaterialTextView lp = linearLayout.findViewById(R.id.card_order_product_location);
                lp.setText(productBean.getLocation());

                MaterialTextView lpTo = linearLayout.findViewById(R.id.card_order_product_location_to);
                lpTo.setText(productBean.getLocationTo());

                View udcContainer = linearLayout.findViewById(R.id.udc_container);
                // The UDC row appears only for lines with a positive UDC id.
                udcContainer.setVisibility(productBean.getUdcId() > 0 ? View.VISIBLE : View.GONE);

                MaterialTextView textViewUdc = linearLayout.findViewById(R.id.textViewUdC);
                textViewUdc.setText(Integer.toString(productBean.getUdcId()) );

                //////////////////////////////////////IS_Deliveting_document
                linearLayout.findViewById(R.id.is_progressivecode_container).setVisibility( orderBean.isISDeliveringDocument() ? View.VISIBLE : View.GONE);


                // The progressive code row is shown only for delivering documents; a null code
                // shows as empty.
                MaterialTextView textViewISProgressiveCode = linearLayout.findViewById(R.id.textViewISProgressiveCode);
                String progressiveCode = productBean.getProgressiveCode();
                textViewISProgressiveCode.setText( progressiveCode == null ? "" : progressiveCode );

                ////////////////////////////////// Inventory_Document


                if (orderBean.isInventoryOrderDocument()) {


                    // Inventory orders put each card in a block per UDC, found by its label text.
                    // Id 0 uses "No " plus the UDC word; any other id uses the word, ": " and the
                    // id. With the word "UDC" and id 42 the label reads "UDC: 42", and it is
                    // matched by stripping "UDC: " and comparing "42".
                    int udcId = productBean.getUdcId();

                    Log.d(TAG, "CONTIENE UDC ID? -> " + productBean.getUdcId());
                    LinearLayout udcCardContainer = null;

                    for (int k = 0; k < container.getChildCount(); k++) {

                        udcCardContainer = (LinearLayout) container.getChildAt(k);

                        // The label is child 0 of each block, so for inventory orders container
                        // must hold only such blocks.
                        MaterialTextView labelView = (MaterialTextView) udcCardContainer.getChildAt(0);

                        String udcId_ = labelView.getText().toString().trim();

                        String labelViewText = getResources().getString(R.string.udc);

                        if (    (udcId == 0 && udcId_.equalsIgnoreCase("No " + labelViewText))
                             || (udcId_.replace(labelViewText + ": ","").equals(Integer.toString(udcId)))
                           ) {
                            break;
                        }
                        else {
                            udcCardContainer = null;
                        }
                    }

                    // No block exists yet for this UDC, so a new one with its label is appended.
                    if (udcCardContainer == null) {

                        LayoutInflater inflaterUDC = getLayoutInflater();
                        LinearLayout udcCardContainer_ = (LinearLayout) inflaterUDC.from(PickingActivity.this).inflate(R.layout.udc_products_card_container, null);


                        MaterialTextView labelView = udcCardContainer_.findViewById(R.id.udc_products_card_container_label);
                        String labelViewText = getResources().getString(R.string.udc);

                        String udcLabelText = udcId == 0 ? "No " + labelViewText  : labelViewText + ": "  + udcId;
                        labelView.setText(udcLabelText);

                        container.addView(udcCardContainer_);
                        udcCardContainer = udcCardContainer_;
                    }

                    // The block's params were created by container when the block was added, so
                    // they carry margins that can be set.
                    ViewGroup.MarginLayoutParams paramsUDC = (ViewGroup.MarginLayoutParams) udcCardContainer.getLayoutParams();
                    paramsUDC.setMargins(10,5,10,5);


                    // A full load appends in server order. An inserted line goes to index 1, right
                    // under the label, so the newest lines come first.
                    if (append) {
                        udcCardContainer.addView(linearLayout);
                    }
                    else {
                        udcCardContainer.addView(linearLayout, 1);
                    }
                }
                else {
                    ///////////normale
                    if (append) {
                        // Outside inventory orders, a full load appends and an insert goes to the
                        // top.
                        container.addView(linearLayout);
                    } else {
                        container.addView(linearLayout, 0);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the overlay take touches and shows the progress views; unlockInterface undoes both.
     * Several request handlers call the pair from onStart and onFinish.
     */
    private void lockInterface (){
        relativeBackgroundLayout.setClickable(true);
        relativeBackgroundLayout.setFocusable(true);
        progressBar.setVisibility(View.VISIBLE);
        backgroundProgressLayout.setVisibility(View.VISIBLE);

    }

    private void unlockInterface (){
        relativeBackgroundLayout.setClickable(false);
        relativeBackgroundLayout.setFocusable(false);
        progressBar.setVisibility(View.GONE);
        backgroundProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Ends a product flow without a movement. The given dialog is closed, the popup flag and
     * destination field are reset, the source locator is cleared unless a default must stay, and
     * the product and UDC scans are dropped.
     */
    private void dismissDialog(AlertDialog alertDialog) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        ispopupopen = false;
        locationCodeTo = null;
        // A default source locator stays only for non-sales orders, and inserted documents clear
        // it anyway. A non-sales, non-inserted order with a default keeps it for the next scan.
        if (orderBean.getLocatordefaultfrom() == null  || orderBean.getIssotrx() ) {
            locationCode.setText("");
            actuallocatorscan = null;
        }
        if (orderBean.getIsdocinsert()) {
            locationCode.setText("");
            actuallocatorscan = null;
        }
        // Si se sale de la apertura de producto, tambien reinicio productocode para poder escanear de nuevo
        productCode.setText("");
        actualproductscan = null;
        actualUdcScan = null;
    }

    //Hide keyboard
    private void closeKeyboard() {
        // Hides the soft keyboard for the focused view, if there is one.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }



    /**
     * Starts the locator check for the scanned product. The request data goes into DialogLocators
     * and the screen is locked. The callbacks below unlock it and decide whether the add-product
     * popup opens, a locator must be chosen, or the scan is reset.
     */
    private void checkProductLocators(){
        try {
            MovementBean movementBean = new MovementBean();
            movementBean.setOrderId(orderBean.getOrderId());
            movementBean.setLocationBarCode(locationCode.getText().toString());
            movementBean.setProductBarCode(actualproductscan.getCode());
            movementBean.setDoctypeId(orderBean.getDoctypeId());
            movementBean.setLotValue(actualproductscan.getLot());
            movementBean.setSerial(actualproductscan.getSerial());
            movementBean.setWarehouseId(warehouseBean.getWarehouseId());
            final DialogLocators dial = new DialogLocators(_self, getLayoutInflater(), movementBean);
            lockInterface();

            dial.addDialogLocatorsCallback(new IDialogLocatorsCallback() {
                @Override
                public void onSelectLocator(LocatorBean selectLocator) {
                    // A chosen locator is accepted only in this order's warehouse; it then
                    // replaces the source and opens the popup. Otherwise an error is shown and the
                    // scans stay as they were.
                    if (selectLocator != null && selectLocator.getWarehouseid()!=null && selectLocator.getWarehouseid().equals(warehouseBean.getWarehouseId())){
                        final String locatorValue = selectLocator.getValue();
                        actuallocatorscan = locatorValue;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                locationCode.setText(locatorValue);
                            }
                        });

                        openpopup();
                    }else{
                        //No locator selected or it belongs to another warehouse.
                        Toasty.error(_self, R.string.error_wrong_warehouse, Toast.LENGTH_LONG).show();

                    }
                }

                @Override
                public void onDismissDialog() {
                    // Closing the chooser resets the flow with no dialog to close.
                    dismissDialog(null);
                }

                @Override
                public void onGetLocatorsSuccess(LocatorProductBean loc) {
                    unlockInterface();
                    //Check if locator exists
                    Cursor cursor = myDb.getIdLocator(locationCode.getText().toString());
                    // The source text must exist as a locator in the local database. The cursor is
                    // closed once the answer is known.
                    boolean locatorFound = cursor.moveToNext();
                    cursor.close();
                    if (locatorFound) {
                        // When this is false, a scanned locator that does not hold the product is
                        // still accepted.
                        boolean checkNegativeTransaction = loc.isCheckNegativeTransaction();
                        //Alocator scned exists

                        List<LocatorBean> locatorsAvailable = loc.getLocators();
                        boolean isLocatorPresent = false;
                        //CHeck if locator scanned is avaible or not.
                        for(LocatorBean currentLocator : locatorsAvailable){
                            // The scanned locator is looked for among the locators holding the
                            // product; every other one with a value is added to the chooser.
                            if (currentLocator.getValue()!=null && currentLocator.getValue().equals(actuallocatorscan)){
                                isLocatorPresent = true;
                            }
                            else if (currentLocator.getValue()!=null){
                              dial.addLocator(currentLocator);
                            }

                        }
                        // The popup opens when the scanned locator holds the product, when no
                        // locator holds it, or when negative transactions are not checked.
                        // Example: holders A1 and B2 and a scan of A1 open the popup; a scan of C3
                        // with the check on goes on below.
                        if (isLocatorPresent || locatorsAvailable.size() == 0 || !checkNegativeTransaction){
                            //Scanned locator is available, there are no locators or negative transactions are not checked
                            openpopup();
                        }else{
                            //This locator is not expected and it needs negative transaction hence we have to check if should continue or must change locator
                            //Given locator doesn't exists but may be exists in other location so here we ask if is the correct one so should choice
                            if (locatorsAvailable.size() == 1){
                                //Select locator is only one hence doesn't exists other in head hence should select this one and change.
                                LocatorBean locatorBean = locatorsAvailable.get(0);
                                // With a single holder, that locator replaces the scan after a
                                // warning, provided it is in this order's warehouse.
                                final String locatorValue = locatorBean.getValue();
                                if (locatorBean.getWarehouseid()!=null && locatorBean.getWarehouseid().equals(warehouseBean.getWarehouseId())) {
                                    actuallocatorscan = locatorValue;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            locationCode.setText(locatorValue);
                                        }
                                    });
                                    Toasty.warning(_self, R.string.product_found_in_other_locator, Toast.LENGTH_LONG).show();
                                    openpopup();
                                }else{
                                    //Locator is from another user warehouse must be wrong

                                    Toasty.error(_self , R.string.error_wrong_warehouse, Toast.LENGTH_LONG).show();
                                }


                            }else{
                                // Several holders: the user picks one in the chooser. ispopupopen
                                // is set so the receiver does not start another check meanwhile.
                                Toasty.warning(_self, R.string.product_not_found_in_locators, Toast.LENGTH_LONG).show();
                                ispopupopen = true;
                                closeKeyboard();
                                dial.show();
                            }
                        }
                    } else {
                        // The locator is unknown locally, so the flow is reset and the error
                        // shown.
                        dismissDialog(null);
                        Toasty.error(_self, R.string.locator_not_found).show();
                        productCode.setText("");
                        actualproductscan = null;
                        actualUdcScan = null;
                        ispopupopen = false;
                    }
                }

                @Override
                public void onGetLocatorsError(Exception ex) {
                    // On error the screen is unlocked and the product scan dropped; the locator
                    // stays.
                    unlockInterface();
                    productCode.setText("");
                    actualproductscan = null;
                    actualUdcScan = null;
                    ispopupopen = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the full-screen add-product popup for actualproductscan at the source locator. It
     * loads units, lots and attributes from the local database, sets up the destination when the
     * order has one, and asks getlocatorproductqty for the stock there, which may warn before the
     * user goes on. Submit validates the input and hands it to movement.
     */
    public void openpopup()
    {
        // Set first, so a scan arriving while the popup is built is already treated as a
        // destination scan.
        ispopupopen=true;

        // Values of an earlier popup are cleared so that an empty field here sends null.
        lotdate = null;
        lotvalue = null;
        qty1 = null;
        qty2 = null;
        conaid = null;

        attributes_map = new HashMap<>();

        LinearLayout popView = (LinearLayout) LayoutInflater.from(this._self).inflate(R.layout.dialog_add_product, null);

        AlertDialog dialog = new AlertDialog.Builder(this._self, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                .setView(popView)
                .create();

        ((MaterialTextView) popView.findViewById(R.id.dialog_add_product_code)).setText(this.actualproductscan.getCode());
        ((MaterialTextView) popView.findViewById(R.id.dialog_add_product_description)).setText(this.actualproductscan.getDesc());

        MaterialTextView dialogProductqtapicking = popView.findViewById(R.id.dialog_add_product_qtapicking);

        MaterialTextView qtasettinglocator = popView.findViewById(R.id.dialog_add_product_qty);

        String um = "";
        String umSec = "";
        // Column 0 is the primary unit and column 1 the secondary; with several rows the last one
        // wins. Without any row the method stops here, before anything is shown.
        Cursor umdata = this.myDb.getUmData(this.actualproductscan.getCode());
        if (umdata.getCount() == 0) {
            Toasty.error(_self, _self.getString(R.string.update_system_data_alert), Toast.LENGTH_LONG).show();
            ispopupopen = false;
            return;
        }

        while (umdata.moveToNext()) {
            um = umdata.getString(0);
            umSec = umdata.getString(1);
        }


        final ExtendedEditText quantity = popView.findViewById(R.id.dialog_add_product_quantity);
        quantity.setSuffix(" " + um);

        final ExtendedEditText quantitysecum = popView.findViewById(R.id.dialog_add_product_quantity_secondary_um);
        quantitysecum.setSuffix(" " + umSec);

        final ExtendedEditText conai = popView.findViewById(R.id.dialog_add_product_quantity_conai);
        conai.setSuffix(" KG");


        countQta = BigDecimal.ZERO;


        // Products without a secondary unit hide its quantity field.
        if (umSec == null || umSec.isEmpty()) {
            popView.findViewById(R.id.dialog_add_product_quantity_container_secondary_um).setVisibility(View.GONE);
        } else {
            popView.findViewById(R.id.dialog_add_product_quantity_container_secondary_um).setVisibility(View.VISIBLE);
            countQtaSecondary = BigDecimal.ZERO;
        }


        // "Ship all" copies the stock at the locator, filled in by the stock request, into the
        // quantity.
        popView.findViewById(R.id.button_shipall_quantity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quantity.setText(qtasettinglocator.getText());
            }
        });

        // Orders with a destination warehouse show the destination field, with suggestions from
        // that warehouse or, when none is set, from the source warehouse.
        if (orderBean.getIswarehouseto() == true) {
            (popView.findViewById(R.id.dialog_add_product_layout_locatorto)).setVisibility(View.VISIBLE);

            String warehouseCodeTo = orderBean.getWarehouseValueTo();

            if (warehouseCodeTo == null) {
                warehouseCodeTo = orderBean.getWarehouseValue();
            }

            List<String> locatorListTo = this.myDb.listlocatorByWarehouse(warehouseCodeTo);

            final ArrayAdapter<String> adapterTo = new ArrayAdapter<String>(_self, android.R.layout.simple_dropdown_item_1line, locatorListTo);
            locationCodeTo = popView.findViewById(R.id.dialog_add_product_input_locatorto);
            locationCodeTo.setAdapter(adapterTo);

            // Locator-changing documents with both code and lot ask the server for a preferred
            // destination. The bean carries the code in its name field, the lot, the destination
            // warehouse and the source locator. The answer is a plain locator name; an empty one
            // leaves the field alone.
            if (orderBean.isLocatorChangingDocument()) {
                if (actualproductscan.getCode() != null && !actualproductscan.getCode().trim().isEmpty() &&
                    actualproductscan.getLot() != null && !actualproductscan.getLot().trim().isEmpty())
                {
                    ProductBean productBean = new ProductBean();
                    productBean.setName(actualproductscan.getCode());
                    productBean.setLot(actualproductscan.getLot());
                    productBean.setWarehouseId(orderBean.getWarehouseIdTo());
                    productBean.setLocation(actuallocatorscan);  // locatore from

                    Gson gson1 = new Gson();
                    String jsonBean = gson1.toJson(productBean);

                    StringEntity entity = new StringEntity(jsonBean, "UTF-8");
                    entity.setContentType("application/json");

                    client.addHeader("Authorization", "Bearer " + token);
                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/getpreferredlocator", entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            relativeBackgroundLayout.setClickable(true);
                            relativeBackgroundLayout.setFocusable(true);
                            progressBar.setVisibility(View.VISIBLE);
                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFinish() {
                            relativeBackgroundLayout.setClickable(false);
                            relativeBackgroundLayout.setFocusable(false);
                            progressBar.setVisibility(View.GONE);
                            backgroundProgressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                String preferredLocatorName = new String(responseBody);
                                Log.e(TAG, preferredLocatorName);
                                // The answer arrives after the default destination below was set,
                                // so a non-empty preferred locator overrides it.
                                if (preferredLocatorName.trim().isEmpty())
                                    Log.i(TAG, "No preferred locator found..");
                                else
                                    locationCodeTo.setText(preferredLocatorName);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            try {
                                if (responseBody != null) {
                                    String responseString = new String(responseBody);
                                    JSONObject myJson = new JSONObject(responseString);
                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(_self, LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        _self.startActivity(intent);
                                    } else if (myJson.has("error")) {
                                        Toasty.error(_self, myJson.getString("error"), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toasty.error(_self, error.getMessage()).show();
                                    }
                                } else {
                                    if ((statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) ||
                                            (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }

            // The ground button fills the default locator of the destination warehouse, falling
            // back to the source warehouse. Without a default the field is unchanged.
            popView.findViewById(R.id.button_ground_location_to).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String whcode = orderBean.getWarehouseValueTo();

                    if (whcode == null) {
                        whcode = orderBean.getWarehouseValue();
                    }

                    String defaultlocator = myDb.getDefaultLocatorByWarehouse(whcode);
                    if (defaultlocator != null) {
                        locationCodeTo.setText(defaultlocator);
                    }
                }
            });

            // A default destination of the order is filled in at once.
            String defaultlocatorto = orderBean.getLocatordefaultto();
            if (defaultlocatorto != null) {
                locationCodeTo.setText(defaultlocatorto);
            }
        } else {
            (popView.findViewById(R.id.dialog_add_product_layout_locatorto)).setVisibility(View.GONE);
        }

        // The product must be in the local database; otherwise the popup is abandoned before it is
        // shown.
        ProductSyncBean productbean = this.myDb.getProduct(this.actualproductscan.getCode());
        if (productbean == null) {
            Toasty.error(this._self, R.string.error_product_not_present, Toast.LENGTH_LONG).show();
            ispopupopen = false;
            return;
        }

        // Lots from the database replace those of an earlier popup in lotSyncList. Their names are
        // then read back by serializing the list to JSON and reading each entry's "name" key.
        Cursor lotlist = this.myDb.getLotByProduct(productbean.getM_product_id());
        lotSyncList.clear();

        List<String> lotis = new ArrayList<String>();
        while (lotlist.moveToNext()) {
            LotSyncBean tempbean = new LotSyncBean();
            tempbean.setM_lot_id(lotlist.getInt(0));
            tempbean.setName(lotlist.getString(1));
            lotSyncList.add(tempbean);
        }

        try {
            String lotListJson = gson.toJson(lotSyncList);
            JSONArray lotListJsonArray = new JSONArray(lotListJson);
            for (int i = 0; i < lotListJsonArray.length(); i++) {
                JSONObject lot = lotListJsonArray.getJSONObject(i);
                lotis.add(lot.getString("name"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final AutoCompleteTextView inputlot = popView.findViewById(R.id.dialog_add_product_input_lot);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this._self, android.R.layout.simple_list_item_1, lotis);
        // Lot suggestions appear once one character has been typed.
        inputlot.setThreshold(1);
        inputlot.setAdapter(adapter);

        // The scanned lot is filled in; a scan without a lot leaves the field empty.
        if (this.actualproductscan.getLot() != null && !this.actualproductscan.getLot().isEmpty()) {
            inputlot.setText(this.actualproductscan.getLot());
        }

        TextInputEditText mDisplayDate = popView.findViewById(R.id.dialog_add_product_input_date);

        Utils.setDatePicker(mDisplayDate, this._self);


        // Lot and lot-date fields are shown only for products whose lot flag is "Y".
        popView.findViewById(R.id.layout_add_produt_lot).setVisibility(View.GONE);
        popView.findViewById(R.id.layout_add_produt_lotdate).setVisibility(View.GONE);

        if (productbean != null && productbean.getIslot() != null && productbean.getIslot().equalsIgnoreCase("Y")) {
            popView.findViewById(R.id.layout_add_produt_lot).setVisibility(View.VISIBLE);
            popView.findViewById(R.id.layout_add_produt_lotdate).setVisibility(View.VISIBLE);
        }


        final LinearLayout layout = popView.findViewById(R.id.dialog_add_product_minimize_keyboard);

        MaterialButton cancelbut = popView.findViewById(R.id.dialog_add_product_cancel_button);
        // Cancel closes the popup and resets the same state that dismissDialog resets.
        cancelbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                ispopupopen = false;

                locationCodeTo = null;

                if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx() == true) {
                    locationCode.setText("");
                    actuallocatorscan = null;
                }

                if (orderBean.getIsdocinsert() == true) {
                    locationCode.setText("");
                    actuallocatorscan = null;
                }

                productCode.setText("");
                actualproductscan = null;
                actualUdcScan = null;
            }
        });

        MaterialButton submitbut = popView.findViewById(R.id.dialog_add_product_submit_button);
        // Submit checks the destination when required, a positive quantity and, for lot products,
        // a lot. It then collects the optional fields and, if there is anything to warn about,
        // asks first; only the warning path sends negativePicking true.
        submitbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean dopost = true;

                if (orderBean.getIswarehouseto() == true) {
                    // The destination is mandatory for orders with a destination warehouse, and an
                    // empty one stops the submit.
                    if (locationCodeTo.getText() == null || locationCodeTo.getText().toString().trim().equals("")) {
                        Toasty.error(_self, R.string.mandatory_location).show();
                        return;
                    }
                }


                // "0", "-2" or an empty field are refused; "3.5" gives qty1 3.5.
                if (quantity.getText() == null || quantity.getText().toString().trim().isEmpty() || Double.parseDouble(quantity.getText().toString().trim()) <= 0) {
                    Toasty.error(_self, R.string.quantity_required).show();
                    dopost = false;
                } else {
                    qty1 = Double.parseDouble(quantity.getText().toString());
                }


                if (dopost)
                {
                    // Only an empty lot is refused; any typed text passes.
                    if (productbean.getIslot() != null && productbean.getIslot().equalsIgnoreCase("Y") && inputlot.getText() != null && inputlot.getText().toString().isEmpty()) {
                        Toasty.error(_self, R.string.lot_required).show();
                        dopost = false;
                    }
                }


                if (dopost) {
                    if (mDisplayDate.getText() != null) {
                        lotdate = mDisplayDate.getText().toString();
                    }

                    if (inputlot.getText() != null) {
                        lotvalue = inputlot.getText().toString();
                    }

                    // qty2 and conaid change only for positive inputs. Otherwise, empty fields
                    // included, they keep the null set when the popup opened, so movement
                    // receives null rather than 0.
                    if (quantitysecum.getText() != null && !quantitysecum.getText().toString().isEmpty() && Double.parseDouble(quantitysecum.getText().toString()) > 0) {
                        qty2 = Double.parseDouble(quantitysecum.getText().toString());
                    }

                    if (conai.getText() != null && !conai.getText().toString().isEmpty() && Double.parseDouble(conai.getText().toString()) > 0) {
                        conaid = Double.parseDouble(conai.getText().toString());
                    }

                    Double qta;
                    // Stock at the locator from the stock request. Missing or non-positive stock
                    // counts as 0.0, so any positive quantity then exceeds it.
                    if (qtasettinglocator.getText() != null && !qtasettinglocator.getText().toString().isEmpty() && Double.parseDouble(qtasettinglocator.getText().toString()) > 0) {
                        qta = Double.parseDouble(qtasettinglocator.getText().toString());
                    } else {
                        qta = 0.0;
                    }

                    String showMe = "";

                    // Each filled attribute adds a line with its title from the database and the
                    // chosen value.
                    if (!attributes_map.isEmpty()) {
                        for (String key : attributes_map.keySet()) {
                            AutoCompleteTextView autoCompleteTextView = attributes_map.get(key);

                            if ((autoCompleteTextView != null) && (autoCompleteTextView.getText() != null) && (!autoCompleteTextView.getText().toString().equals(""))) {
                                showMe += "Attributo " + myDb.getAttributeTitle(key) + " settato a " + autoCompleteTextView.getText() + "\n";
                            }
                        }
                    }

                    // Example: stock 4 and quantity 6 add the warning that the movement will be
                    // reported.
                    if (qty1 > qta) {
                        showMe += _self.getString(R.string.handling_will_reported);
                    }

                    if (!showMe.isEmpty()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(_self);
                        alert.setTitle(R.string.attention_caps);

                        alert.setMessage(showMe);

                        alert.setCancelable(true);
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // The flag is true after any warning, including one that holds
                                // only attribute notes.
                                movement(qty1, qty2, conaid, lotvalue, lotdate, true, dialog);
                            }
                        });

                        // Cancelling the warning closes both dialogs and resets the source and
                        // product, as the popup's cancel does.
                        alert.setNegativeButton(R.string.dialog_generic_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                dialogInterface.dismiss();

                                dialog.dismiss();

                                if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx() == true) {
                                    locationCode.setText("");
                                    actuallocatorscan = null;
                                }

                                if (orderBean.getIsdocinsert() == true) {
                                    locationCode.setText("");
                                    actuallocatorscan = null;
                                }

                                productCode.setText("");
                                actualproductscan = null;
                                ispopupopen = false;
                            }
                        });
                        alert.show();
                    } else {
                        // Nothing to warn about, so the movement is sent with negativePicking
                        // false.
                        movement(qty1, qty2, conaid, lotvalue, lotdate, false, dialog);
                    }
                }
            }
        });


        // One drop-down per attribute in the product's attribute set, registered in attributes_map
        // by attribute id.
        if (productbean != null) {
            List<AttributeSyncBean> listatr = this.myDb.getAttributeProductUse(productbean.getAttributeuse());

            for (AttributeSyncBean tempatr : listatr) {
                Log.d(TAG, "ATTRIBUTE: " + tempatr.toString());

                LinearLayout attributeLayout = (LinearLayout) LayoutInflater.from(this._self).inflate(R.layout.product_attribute, null);
                ((MaterialTextView) attributeLayout.findViewById(R.id.attribute_name_id)).setText(tempatr.getName());

                final AutoCompleteTextView dialogspinner = attributeLayout.findViewById(R.id.attribute_value_id);
                // TYPE_NULL stops the keyboard, so values can only be picked from the
                // drop-down, which opens on click or focus.
                dialogspinner.setInputType(InputType.TYPE_NULL);
                dialogspinner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AutoCompleteTextView) v).showDropDown();
                    }
                });
                dialogspinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ((AutoCompleteTextView) v).showDropDown();
                        }
                    }
                });

                // The list starts with a single space so that no value can be chosen.
                List<String> values = new ArrayList<>();
                values.add(" ");

                for (AttributeValueSyncBean att : tempatr.getValues()) {
                    values.add(att.getValue());
                }

                final ArrayAdapter<String> adapterspin = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values);

                dialogspinner.setAdapter(adapterspin);

                // Rows are added and registered only when the container exists; an attribute that
                // is not registered is never sent.
                if (layout != null) {
                    layout.addView(attributeLayout);
                    attributes_map.put(tempatr.getM_attribute_id() + "", dialogspinner);
                }

                // A state of the form "id@key" preselects, for the attribute with the id tested
                // below, the value whose key matches: with "id@B" the value with key "B" is
                // chosen.
                if (actualproductscan.getStato() != null && actualproductscan.getStato().contains("@")) {
                    if (tempatr.getM_attribute_id() == 1000012) {
                        String attributeId = actualproductscan.getStato().split("@")[0];
                        String attributeKey = actualproductscan.getStato().split("@")[1];

                        if ((tempatr.getM_attribute_id() + "").equalsIgnoreCase(attributeId)) {
                            Log.d(TAG, "STATO: " + actualproductscan.getStato());
                            if (actualproductscan.getStato() != null) {
                                for (AttributeValueSyncBean value : tempatr.getValues()) {

                                    Log.d(TAG, "Value: " + value + " --> AttrValue: " + attributeKey);

                                    if (value.getKey().equalsIgnoreCase(attributeKey)) {
                                        Log.d(TAG, "STATO BANCALE TROVATO: " + value.getValue());
                                        dialogspinner.setText(value.getValue());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }


                try {

                    // A serial containing "@" on the attribute with the id tested here fetches the
                    // attribute set instance from the server. Submit is disabled with a wait text
                    // until the answer resolves the value.
                    if (actualproductscan.getSerial() != null && actualproductscan.getSerial().contains("@") && tempatr.getM_attribute_id() == 1000016) {

                        String serial = actualproductscan.getSerial();

                        JSONObject params2 = new JSONObject();
                        params2.accumulate("serial", serial);

                        StringEntity entity2 = new StringEntity(params2.toString(), "UTF-8");
                        entity2.setContentType("application/json");

                        client.addHeader("Authorization", "Bearer " + this.token);
                        client.addHeader("Content-Type", "application/json; charset=utf-8");
                        client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/getattributesetinstance", entity2, "application/json", new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {

                                submitbut.setClickable(false);
                                submitbut.setText("Attendi..");

                            }

                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    String responseBodyString = new String(responseBody);
                                    System.out.println("RISPOSTA->" + responseBodyString);

                                    JSONObject jsonObj = new JSONObject(responseBodyString);

                                    String serialread = jsonObj.getString("serial");
                                    System.out.println("SERIALE-->" + serialread);

                                    // The full serial, prefix included, is stored on the scan
                                    // before it is split.
                                    actualproductscan.setSerial(serialread);

                                    // A serial with "#" keeps only the part after it: "X#5@K"
                                    // becomes "5@K", which gives attribute id "5" and key "K".
                                    if (serialread.contains("#")) {
                                        String[] check2 = serialread.split("#");
                                        serialread = check2[1];
                                    }


                                    String attributeId = serialread.split("@")[0];
                                    String attributeKey = serialread.split("@")[1];

                                    if ((tempatr.getM_attribute_id() + "").equalsIgnoreCase(attributeId)) {

                                        AttributeSyncBean attribute = null;
                                        if (actualproductscan.getSerial() != null) {
                                            for (AttributeValueSyncBean value : tempatr.getValues()) {
                                                if (value.getKey().equalsIgnoreCase(attributeKey)) {
                                                    attribute = tempatr;

                                                    Log.d(TAG, "Serial value: " + value.getValue());

                                                    dialogspinner.setText(value.getValue());
                                                    // When the key is found, the quantity and CONAI
                                                    // fields take the scan's quantities and submit is
                                                    // enabled again.
                                                    quantity.setText("" + actualproductscan.getQta1());
                                                    conai.setText("" + actualproductscan.getQta2());
                                                    break;
                                                }
                                            }

                                            // The key is unknown locally, so attributes are
                                            // synchronised from the server and looked up again. If
                                            // it is still unknown, the popup closes, the product
                                            // is dropped and the pallet-info error is shown.
                                            if (attribute == null) {
                                                // REFRESH ATTRIBUTE LIST //

                                                submitbut.setClickable(false);
                                                submitbut.setText("Attendi..");

                                                HttpUtils.syncattribute(client, token, getApplicationContext(), new HttpCallback() {
                                                    @Override
                                                    public void finish() {
                                                        AttributeSyncBean attribute2 = null;

                                                        List<AttributeSyncBean> listatr2 = myDb.getAttributeProductUse(productbean.getAttributeuse());
                                                        for (AttributeSyncBean tempatr2 : listatr2) {
                                                            if ((tempatr2.getM_attribute_id() + "").equalsIgnoreCase(attributeId)) {
                                                                for (AttributeValueSyncBean value : tempatr2.getValues()) {
                                                                    if (value.getKey().equalsIgnoreCase(attributeKey)) {
                                                                        attribute2 = tempatr2;

                                                                        Log.d(TAG, "Serial value after sync: " + value.getValue());

                                                                        dialogspinner.setText(value.getValue());
                                                                        quantity.setText("" + actualproductscan.getQta1());
                                                                        conai.setText("" + actualproductscan.getQta2());
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        if (attribute2 != null) {
                                                            submitbut.setClickable(true);
                                                            submitbut.setText(R.string.dialog_generic_ok);
                                                        } else {
                                                            dialog.dismiss();

                                                            productCode.setText("");

                                                            actualproductscan = null;
                                                            actualUdcScan = null;
                                                            ispopupopen = false;

                                                            Toasty.error(_self, R.string.error_retrieving_pallet_infos_message, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            } else {
                                                submitbut.setClickable(true);
                                                submitbut.setText(R.string.dialog_generic_ok);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Toasty.error(_self, R.string.error_product_not_present, Toast.LENGTH_LONG).show();
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                try {
                                    // A failure closes the popup and drops the product scan before
                                    // any message.
                                    dialog.dismiss();

                                    productCode.setText("");

                                    actualproductscan = null;
                                    actualUdcScan = null;
                                    ispopupopen = false;

                                    if (responseBody != null) {
                                        String responseString = new String(responseBody);
                                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                            Intent intent = new Intent(_self, LoginActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            _self.startActivity(intent);
                                        } else {
                                            if (error.getMessage() == null || error.getMessage().trim().isEmpty()) {
                                                // Only one pallet-info error dialog exists at a
                                                // time; its button clears the reference so the next
                                                // failure can show a new one.
                                                if (palletInfosErrorDialog == null || !palletInfosErrorDialog.isShowing()) {
                                                    palletInfosErrorDialog =
                                                            new MaterialAlertDialogBuilder(_self)
                                                            .setTitle(R.string.error_retrieving_pallet_infos_title)
                                                            .setMessage(R.string.error_retrieving_pallet_infos_message)
                                                            .setCancelable(false)
                                                            .setPositiveButton(R.string.dialog_generic_confirm, (dialogInterface, which) -> {
                                                                dialogInterface.dismiss();
                                                                palletInfosErrorDialog = null;
                                                            })
                                                            .create();

                                                    palletInfosErrorDialog.show();
                                                }
                                            } else {
                                                Toasty.error(_self, error.getMessage()).show();
                                            }
                                        }
                                    } else {
                                        try {
                                            if ((statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) ||
                                                    (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        // Asks for the stock of the product at the source locator. The popup below is shown at
        // once; the answer fills the stock fields and may put a warning over it.
        try {
            JSONObject params = new JSONObject();
            params.accumulate("warehouseId", warehouseBean.getWarehouseId());
            params.accumulate("orderId", orderBean.getOrderId());
            params.accumulate("productBarCode", actualproductscan.getCode());
            params.accumulate("locationBarCode", locationCode.getText().toString());
            params.accumulate("lotValue", actualproductscan.getLot());
            // A null lot or serial leaves its key out of the request.
            params.accumulate("serial", actualproductscan.getSerial());

            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + this.token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            System.out.println(Utils.getApiUrl(_self));

            client.post(
                this._self,
                Utils.getApiUrl(_self) + "rest/service/ipvp/getlocatorproductqty",
                entity,
                "application/json",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {

                        relativeBackgroundLayout.setClickable(true);
                        relativeBackgroundLayout.setFocusable(true);
                        progressBar.setVisibility(View.VISIBLE);

                        backgroundProgressLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinish() {

                        relativeBackgroundLayout.setClickable(false);
                        relativeBackgroundLayout.setFocusable(false);
                        progressBar.setVisibility(View.GONE);

                        backgroundProgressLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // The source text must exist locally; if it does not, the popup is
                            // closed and the product dropped.
                            Cursor locatordata = myDb.getIdLocator(locationCode.getText().toString());

                            boolean locatorOk = false;
                            while (locatordata.moveToNext()) {
                                locatorOk = true;
                            }

                            if (locatorOk) {
                                String title = _self.getString(R.string.attention_caps);
                                String messageError = "";
                                String responseBodyString = new String(responseBody);

                                JSONObject jsonObj = new JSONObject(responseBodyString);

                                boolean show = false;

                                // The answer's "stato" replaces the scan's state, or empties it
                                // when absent.
                                if (jsonObj.has("stato")) {
                                    Log.d(TAG, "ActProdScanStato: " + jsonObj.getString("stato"));
                                    actualproductscan.setStato(jsonObj.getString("stato"));
                                } else {
                                    actualproductscan.setStato("");
                                }

                                String attributeKey = null;
                                String attributeValue = null;

                                // A state "id@value" puts the value into that attribute's field
                                // and adds it to the warning text.
                                if (actualproductscan.getStato() != null && actualproductscan.getStato().contains("@")) {
                                    attributeKey = actualproductscan.getStato().split("@")[0];
                                    attributeValue = actualproductscan.getStato().split("@")[1];

                                    if (attributeValue != null && attributeValue != "") {
                                        // The key is an attribute id, looked up among the fields
                                        // registered while building the attribute rows. If no
                                        // field exists for that id, no field is filled.
                                        if (attributes_map.get(attributeKey) != null)
                                            attributes_map.get(attributeKey).setText(attributeValue);

                                        messageError += _self.getString(R.string.pallet_reported_as);
                                        messageError += " " + attributeValue;

                                        show = true;
                                    }
                                }

                                // getDouble throws when "qta" or "qt2" is missing; the catch then
                                // leaves the stock fields empty while the popup stays shown.
                                Double qta = jsonObj.getDouble("qta");
                                Double qta2 = jsonObj.getDouble("qt2");

                                // No stock at the locator (0 or less) adds a warning.
                                if (qta <= 0) {
                                    messageError += "\n" + _self.getString(R.string.quantity_not_existing_in_location);
                                    show = true;
                                }

                                if (show) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(_self);
                                    alert.setTitle(title);

                                    // The warning text ends with the question whether to go on.
                                    messageError = messageError.trim() + "\n" + _self.getString(R.string.proceed_withdrawal);

                                    alert.setMessage(messageError);

                                    alert.setCancelable(true);
                                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            // OK keeps the popup in front.
                                            dialog.show();
                                        }
                                    });

                                    alert.setNegativeButton(R.string.dialog_generic_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                            dialog.dismiss();

                                            if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx() == true) {
                                                locationCode.setText("");
                                                actuallocatorscan = null;
                                            }

                                            if (orderBean.getIsdocinsert() == true) {
                                                locationCode.setText("");
                                                actuallocatorscan = null;
                                            }

                                            productCode.setText("");
                                            actualproductscan = null;
                                            ispopupopen = false;
                                        }
                                    });

                                    alert.show();
                                } else {
                                    dialog.show();
                                }


                                // Fills the stock field that "ship all" and submit read, for
                                // example "12.0" for a stock of 12.
                                qtasettinglocator.setText("" + qta);

                                // Fills the picking quantity field from "qt2".
                                dialogProductqtapicking.setText("" + qta2);

                                // Locator-changing and picking orders preset the quantity by the
                                // product's picking type from the database; a product without a
                                // row counts as FREE_QTY.
                                if (orderBean.isLocatorChangingDocument() || orderBean.getIspicking()) {
                                    Log.d(TAG, orderBean.toString());

                                    Cursor pickingdata = myDb.getPickingTypeData(actualproductscan.getCode());

                                    String pickingType = "FREE_QTY";
                                    String defaultQty = "0.0";

                                    if (pickingdata.moveToNext()) {
                                        pickingType = pickingdata.getString(0);
                                        defaultQty = pickingdata.getString(1);
                                    }
                                    pickingdata.close();

                                    // ENTIRE_LOT takes the whole stock and disables quantity,
                                    // CONAI and the secondary container. PREDEF_QTY fills the
                                    // database default, and any other type fills the scan's first
                                    // quantity.
                                    if (pickingType.equals("ENTIRE_LOT")) {
                                        popView.findViewById(R.id.dialog_add_product_quantity_container_secondary_um).setEnabled(false);
                                        quantity.setText(qtasettinglocator.getText());
                                        Log.d(TAG, "Qty locator: " + qtasettinglocator.getText());
                                        conai.setEnabled(false);
                                        quantity.setEnabled(false);
                                    } else if (pickingType.equals("PREDEF_QTY")) {
                                        quantity.setText(defaultQty);
                                    } else {
                                        quantity.setText("" + actualproductscan.getQta1());
                                    }
                                }

                            } else {
                                dialog.dismiss();

                                Toasty.error(_self, R.string.locator_not_found).show();

                                productCode.setText("");

                                actualproductscan = null;
                                actualUdcScan = null;
                                ispopupopen = false;

                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            // A failure closes the popup and drops the product before reporting.
                            dialog.dismiss();

                            productCode.setText("");

                            actualproductscan = null;
                            actualUdcScan = null;
                            ispopupopen = false;

                            if (responseBody != null) {
                                String responseString = new String(responseBody);
                                Log.e(TAG, "onFailure status: " + statusCode + " body: " + responseString);

                                if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                    Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                    Intent intent = new Intent(_self, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    _self.startActivity(intent);
                                } else {
                                    // A missing "error" key throws here, and the catch shows
                                    // nothing.
                                    JSONObject errorJson = new JSONObject(responseString);
                                    Toasty.error(_self, errorJson.get("error").toString()).show();
                                }

                            } else {
                                try {
                                    if ((statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) ||
                                            (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The popup is shown now; the stock answer arrives later and adjusts it.
        dialog.show();
    }

    /**
     * Called when the location utility dialog closes, so scans go back to the picking flow.
     */
    @Override
    public void dismissDialogLocation() {
        this.locator_util = null;
    }

    /**
     * Called when a product utility dialog closes; the product and lot fields are released.
     */
    @Override
    public void dismissDialogProduct() {
        this.product_util = null;
        this.productlot_util = null;
    }

    /**
     * Creates the menu receiver, which reads the chosen item id from the "extra" extra. Logout
     * always ends at login with the token removed. The other items open utility dialogs through
     * Utils and keep their fields so that barcodeDataReceiver can fill them.
     */
    private void initMenuListener() {
        this.menuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().matches(getString(R.string.broadcast_intent_menu_click))) {
                    try {
                        switch (Integer.valueOf(intent.getExtras().getInt("extra"))) {
                            case R.id.menu_logout:
                                try {
                                    // The logout request has an empty body. Success and failure do
                                    // the same, so the token is dropped even when the server
                                    // cannot be reached.
                                    client.addHeader("Authorization", "Bearer " + token);
                                    client.addHeader("Content-Type", "application/json; charset=utf-8");

                                    JSONObject jsonParams = new JSONObject();
                                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                                    entity.setContentType("application/json");
                                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/authentication/logout", entity, "application/json", new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(loginIntent);
                                }
                                break;
                            case R.id.menu_verify_location:
                                // Utility dialogs tied to a warehouse need a positive warehouse
                                // id.
                                if (warehouseBean.getWarehouseId() != null && warehouseBean.getWarehouseId() > 0) {
                                    PickingActivity.this.locator_util = Utils.loadProducts(warehouseBean.getWarehouseId(), token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);

                                } else {
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case R.id.menu_verify_product:
                                if (warehouseBean.getWarehouseId() != null && warehouseBean.getWarehouseId() > 0) {
                                    product_util = Utils.loadInfo(warehouseBean.getWarehouseId(), token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                } else {
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case R.id.menu_manage_udc:
                                // The manage-UDC dialog returns its UDC field first.
                                List<AutoCompleteTextView> ret = Utils.manageUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);

                                udc_util = ret.get(0);
                                break;
                            case R.id.menu_verify_product_last_location:
                                List<AutoCompleteTextView> last = Utils.checkLastProductLocation(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);

                                // The last-location dialog returns the product field, then the lot
                                // field.
                                product_util = last.get(0);
                                productlot_util = last.get(1);
                                break;
                            case R.id.menu_add_product_to_udc:
                                // The add-to-UDC dialog returns product, lot, locator and UDC
                                // fields, in that order.
                                List<AutoCompleteTextView> add = Utils.addProductToUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = add.get(0);
                                productlot_util = add.get(1);
                                productlocator_util = add.get(2);
                                udc_util = add.get(3);
                                break;
                            case R.id.menu_remove_product_from_udc:
                                // The remove-from-UDC dialog returns product, lot and UDC fields.
                                List<AutoCompleteTextView> remove = Utils.removeProductFromUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = remove.get(0);
                                productlot_util = remove.get(1);
                                udc_util = remove.get(2);
                                break;
                        }
                    } catch (NullPointerException e) {
                        // A broadcast without extras ends here and is ignored.
                        e.printStackTrace();
                    }

                }
            }
        };
    }

    /**
     * Fetches every line of the order and rebuilds the screen through loadOrderLines with append
     * true, clearing what was there. It runs in onResume and after most successful changes.
     */
    private void loadlines() {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.accumulate("orderId", orderBean.getOrderId());
            jsonParams.accumulate("doctypeId", orderBean.getDoctypeId());
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/orderdetails", entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    lockInterface();
                }

                @Override
                public void onFinish() {
                    unlockInterface();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null) {
                        try {
                            String chars = new String(responseBody);
                            JSONArray jsonArray = new JSONArray(chars);
                            loadOrderLines(jsonArray, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseBody != null) {
                        try {
                            String chars = new String(responseBody);
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + chars);

                            // An expired token here also removes the stored token before going to
                            // login.
                            if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toasty.error(_self, error.getMessage()).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * negativePicking is sent as given, while cancelOperation is always false. lotDate is sent
     * only when non-empty, and qt2 and conai only when non-null.
     */
    private void movement(Double qta, Double qt2, Double conai, String lotvalue, String lotdate, boolean negativePicking, final AlertDialog popup) {
        try {
            // The body takes the pending product code and the source field's text, so the scan
            // must still be set when this runs.
            JSONObject jsonParams = new JSONObject();
            jsonParams.accumulate("warehouseId", warehouseBean.getWarehouseId());
            jsonParams.accumulate("orderId", orderBean.getOrderId());
            jsonParams.accumulate("productBarCode", actualproductscan.getCode());
            jsonParams.accumulate("locationBarCode", locationCode.getText().toString());
            jsonParams.accumulate("negativePicking", negativePicking);
            if(lotdate != null && !lotdate.equals(""))
                jsonParams.accumulate("lotDate", lotdate);
            // A null lot leaves "lotValue" out, since accumulate with null puts nothing.
            jsonParams.accumulate("lotValue", lotvalue);
            jsonParams.accumulate("qta", qta);
            if(qt2 != null) jsonParams.accumulate("qt2", qt2);
            if(conai != null) jsonParams.accumulate("conai", conai);
            jsonParams.accumulate("cancelOperation", false);
            // Each filled attribute is sent as its key under the attribute id and its shown text
            // under id plus "_display". For attribute 7 with value "Damaged" and key "D" this
            // gives "7":"D" and "7_display":"Damaged". Values without a key in the database are
            // left out.
            if (!attributes_map.isEmpty()) {
                JSONObject jsonattr = new JSONObject();
                for (String attributeName : attributes_map.keySet()) {
                    AutoCompleteTextView attr = attributes_map.get(attributeName);
                    if (attr != null && attr.getText() != null && !attr.getText().toString().equals("")) {
                        // Maps the shown text back to the stored key of that attribute.
                        String ret_attr = myDb.getAttributeKey(attributeName, attr.getText().toString().trim());
                        if (ret_attr != null) {
                            jsonattr.put(attributeName, ret_attr);
                            jsonattr.put(attributeName + "_display", attr.getText().toString().trim());
                        }
                    }
                }
                jsonParams.accumulate("attributes", jsonattr);
            }

            // The destination is sent only for orders with a destination warehouse, and only while
            // its field exists.
            if (orderBean.getIswarehouseto()) {
                if (locationCodeTo != null)
                    jsonParams.accumulate("locationBarCodeTo", locationCodeTo.getText().toString());
            }


            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/movement", entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // The popup is hidden rather than dismissed so it can be shown again when the
                    // request ends without success. Success dismisses it for good.
                    popup.hide();
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    // Shown again only when the request did not close it.
                    if (ispopupopen)
                        popup.show();
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String chars = new String(responseBody);
                        JSONArray jsonArray = new JSONArray(chars);
                        Toasty.info(_self, R.string.product_inserted, Toast.LENGTH_SHORT).show();

                        // ispopupopen goes false here, before onFinish runs, so onFinish does not
                        // show the popup again.
                        popup.dismiss();
                        //ho chiuso il popup
                        ispopupopen = false;
                        locationCodeTo = null;
                        // Inserted documents other than delivering ones get the returned lines
                        // inserted on top; other documents reload all lines.
                        if (orderBean.getIsdocinsert() && !orderBean.isISDeliveringDocument()) {
                            loadOrderLines(jsonArray, false);
                        } else {
                            loadlines();
                        }
                        // The source locator is kept or cleared by the same rule as in
                        // dismissDialog, then the product is dropped for the next scan.
                        if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx()) {
                            locationCode.setText("");
                            actuallocatorscan = null;
                        }
                        if(orderBean.getIsdocinsert()){
                            locationCode.setText("");
                            actuallocatorscan = null;
                        }
                        productCode.setText("");
                        actualproductscan = null;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseBody != null) {
                        try {
                            String chars = new String(responseBody);
                            JSONObject errorJson = new JSONObject(chars);
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(_self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                _self.startActivity(intent);
                            } else {
                                if (errorJson.has("error")) {
                                    Toasty.error(_self, errorJson.getString("error"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toasty.error(_self, error.getMessage()).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves a whole UDC: its id goes in "m_udc_id", and the warehouse, order, source locator and
     * destination go in "dataMovement". The UDC dialog is hidden while the request runs and comes
     * back unless success has closed it.
     */
    private void movementUdc(final AlertDialog dialog) {
        try {
            JSONObject orderBeanJson = new JSONObject();
            orderBeanJson.accumulate("warehouseId", warehouseBean.getWarehouseId());
            orderBeanJson.accumulate("orderId", orderBean.getOrderId());
            orderBeanJson.accumulate("locationBarCode", locationCode.getText().toString());
            orderBeanJson.accumulate("cancelOperation", false);

            if (orderBean.getIswarehouseto()) {
                if (locationCodeTo != null) {
                    orderBeanJson.accumulate("locationBarCodeTo", locationCodeTo.getText().toString());
                }
            }

            JSONObject json = new JSONObject();
            // actualUdcScan must parse as an integer; if it does not, the outer catch ends the
            // method and nothing is sent.
            json.put("m_udc_id", Integer.parseInt(actualUdcScan));
            json.put("dataMovement", orderBeanJson);

            // Entity
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/movementudc", entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    dialog.hide();
                    lockInterface();
                }

                @Override
                public void onFinish() {
                    // called when the request has finished; success has closed the dialog
                    if (isUdcDetailsPopupOpen)
                        dialog.show();
                    unlockInterface();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String content = new String(response);
                        Toasty.info(_self, R.string.udc_products_inserted, Toast.LENGTH_SHORT).show();
                        // Closing the dialog and clearing the flag before onFinish keeps the
                        // dialog from reappearing.
                        dialog.dismiss();
                        isUdcDetailsPopupOpen = false;
                        locationCodeTo = null;
                        loadlines();
                        // Dopo l'inserimento resetto tutti i tasti solo se non è DEFAULT
                        if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx()) {
                            locationCode.setText("");
                            actuallocatorscan = null;
                        }

                        if(orderBean.getIsdocinsert()) {
                            locationCode.setText("");
                            actuallocatorscan = null;
                        }

                        productCode.setText("");

                        actualproductscan = null;
                        actualUdcScan = null;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    try {
                        if (errorResponse != null) {
                            String content = new String(errorResponse);
                            JSONObject json = new JSONObject(content);
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(_self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                _self.startActivity(intent);
                            } else if (json.has("error")) {
                                Toasty.error(_self, json.getString("error"), Toast.LENGTH_LONG).show();
                            } else {
                                Toasty.error(_self, e.getMessage()).show();
                            }

                        } else {
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the scanned UDC and shows its products in a full-screen dialog without remove
     * buttons. Submit moves the UDC through movementUdc after checking the destination and the
     * warehouse.
     */
    private void showMovementUdcInfos() {
        UdcBean udcBeanRequest;
        udcBeanRequest = new UdcBean();
        try {
            // A code that is not a number drops the UDC scan and shows an error.
            udcBeanRequest.setId(Integer.parseInt(actualUdcScan));
        } catch (NumberFormatException e) {
            Toasty.error(this, "UDC CODE NOT VALID", Toast.LENGTH_LONG).show();
            actualUdcScan = null;
            return;
        }
        // A null locator is left out by Gson, which skips null fields.
        udcBeanRequest.setLocation(actuallocatorscan);

        Gson json = new Gson();
        // Entity
        StringEntity entity = new StringEntity(json.toJson(udcBeanRequest), "UTF-8");
        entity.setContentType("application/json");

        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/getudcinfos", entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                lockInterface();
            }

            @Override
            public void onFinish() {
                // called when the request has finished
                unlockInterface();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                try {
                    String content = new String(response);
                    JSONObject jsonResponse = new JSONObject(content);
                    Log.e(TAG, jsonResponse.toString());
                    actualUdcBean = gson.fromJson(jsonResponse.toString(), UdcBean.class);
                    // Creo un AlertDialog con delle informazioni aggiuntive
                    LayoutInflater inflater = LayoutInflater.from(_self);
                    LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_udc_info, null);
                    MaterialTextView udcCodeTextView = dialogLayout.findViewById(R.id.dialog_udc_code);
                    MaterialTextView udcLocationTextView = dialogLayout.findViewById(R.id.dialog_udc_location);
                    udcCodeTextView.setText("" + actualUdcBean.getId());
                    udcLocationTextView.setText(actualUdcBean.getLocation());

                    // Destination field with suggestions from the destination warehouse, or from
                    // the source one when none is set.
                    if(orderBean.getIswarehouseto()) {

                        String warehouseTo = orderBean.getWarehouseValueTo();

                        if(warehouseTo==null)
                            warehouseTo = orderBean.getWarehouseValue();

                        List<String> locators = myDb.listlocatorByWarehouse(warehouseTo);
                        ArrayAdapter<String> adapterLocator = new ArrayAdapter<String>(_self,
                                android.R.layout.simple_dropdown_item_1line, locators);

                        // Location To
                        locationCodeTo = dialogLayout.findViewById(R.id.dialog_add_udc_input_locatorto);
                        locationCodeTo.setAdapter(adapterLocator);

                        // Visualizzo la location to
                        dialogLayout.findViewById(R.id.dialog_add_udc_locationto_container).setVisibility(View.VISIBLE);
                    }

                    // Listo tutti i prodotti nista
                    updateUdcInfosProductsListView(dialogLayout, false);

                    // A dialog from an earlier UDC is closed before the new one replaces it.
                    if (udcInfosDialog != null) {
                        udcInfosDialog.dismiss();
                    }

                    udcInfosDialog = new AlertDialog.Builder(_self, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                            .setView(dialogLayout)
                            .setCancelable(false)
                            .create();

                    dialogLayout.findViewById(R.id.dialog_udc_products_submit).setOnClickListener(v -> {
                        // An empty UDC cannot be moved; the error asks to add products or close
                        // the window.
                        if (actualUdcBean.getProducts().size() > 0) {
                            Log.d(TAG, "Ci sono prodotti!");

                            if(orderBean.getIswarehouseto() && (locationCodeTo.getText() == null || locationCodeTo.getText().toString().trim().isEmpty())) {
                                Toasty.error(_self, R.string.mandatory_location).show();
                                return;
                            }

                            Log.d(TAG, "WMS WH: " + warehouseBean.getWarehouseId());
                            Log.d(TAG, "UDC WH: " + actualUdcBean.getWarehouseId());

                            // A UDC in another warehouse than the one chosen needs confirmation
                            // first, and the question names the UDC's location and warehouse.
                            if (warehouseBean.getWarehouseId() != actualUdcBean.getWarehouseId()) {
                                // CONFRONTO IL MAGAZZINO DELLA UDC CON IL MAGAZZINO PRINCIPALE

                                // Alert dialog di conferma spostamento UDC
                                String description = String.format(getString(R.string.movement_udc_between_warehouse_message), actualUdcBean.getLocation(), actualUdcBean.getWarehouseName().trim());

                                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(_self)
                                        .setTitle(R.string.movement_udc_between_warehouse_title)
                                        .setMessage(description)
                                        .setPositiveButton(R.string.dialog_generic_confirm, (as, i) -> {
                                            // Chiudo il AlertDialog
                                            as.dismiss();
                                            // Chiamata API
                                            movementUdc(udcInfosDialog);
                                        })
                                        .setNegativeButton(R.string.dialog_generic_cancel, (as, i) -> {
                                            as.dismiss();
                                        });

                                alertBuilder.create().show();
                            } else {
                                movementUdc(udcInfosDialog);
                            }

                        } else {
                            Log.d(TAG, "NON Ci sono prodotti!");
                            Toasty.error(_self, "L'UDC non contiene prodotti! Aggiungerne di nuovi o chiudere la finestra!", Toast.LENGTH_LONG).show();
                        }
                    });

                    // Cancelling clears the product, UDC and location scans, their fields and the
                    // destination field. The next scan then starts with nothing carried over.
                    dialogLayout.findViewById(R.id.dialog_udc_cancel_button).setOnClickListener(v -> {
                        udcInfosDialog.dismiss();
                        isUdcDetailsPopupOpen = false;
                        locationCodeTo = null;

                        // Cancello il prodotto e l'etichetta
                        actualproductscan = null;
                        actualUdcScan = null;
                        actuallocatorscan = null;
                        locationCode.setText("");
                        productCode.setText("");
                    });

                    // The flag is set after show; from then on scans go to this UDC.
                    udcInfosDialog.show();
                    isUdcDetailsPopupOpen = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                try {
                    if (errorResponse != null) {
                        String content = new String(errorResponse);
                        JSONObject json = new JSONObject(content);
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(_self, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(intent);
                        } else if (json.has("error")) {
                            String errorMessage = json.getString("error");
                            if (errorMessage != null) {
                                Toasty.error(_self, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toasty.error(_self, e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

    /**
     * Inventory version of the UDC details. Products can be removed or have their quantity
     * changed, and submit sends the edited UDC to createMovementLineFromUdc. Cancel closes the
     * dialog but keeps the pending scans.
     */
    private void showInventoryUdcInfos() {
        UdcBean udcBeanRequest;
        udcBeanRequest = new UdcBean();
        try {
            // An invalid code shows an error but stays pending.
            udcBeanRequest.setId(Integer.parseInt(actualUdcScan));
        } catch (NumberFormatException e) {
            Toasty.error(this, "UDC CODE NOT VALID", Toast.LENGTH_LONG).show();
            return;
        }
        udcBeanRequest.setLocation(actuallocatorscan);

        Gson json = new Gson();
        // Entity
        StringEntity entity = new StringEntity(json.toJson(udcBeanRequest), "UTF-8");
        entity.setContentType("application/json");

        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/getudcinfosinventory", entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                lockInterface();
            }

            @Override
            public void onFinish() {
                // called when the request has finished
                unlockInterface();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                try {
                    String content = new String(response);
                    JSONObject jsonResponse = new JSONObject(content);
                    Log.e(TAG, jsonResponse.toString());
                    actualUdcBean = gson.fromJson(jsonResponse.toString(), UdcBean.class);
                    // Creo un AlertDialog con delle informazioni aggiuntive
                    LayoutInflater inflater = LayoutInflater.from(_self);
                    LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_udc_info, null);
                    MaterialTextView udcCodeTextView = dialogLayout.findViewById(R.id.dialog_udc_code);
                    MaterialTextView udcLocationTextView = dialogLayout.findViewById(R.id.dialog_udc_location);
                    udcCodeTextView.setText("" + actualUdcBean.getId());
                    udcLocationTextView.setText(actualUdcBean.getLocation());

                    // Listo tutti i prodotti nista
                    updateUdcInfosProductsListView(dialogLayout, true);

                    if (udcInfosDialog != null) {
                        udcInfosDialog.dismiss();
                    }

                    udcInfosDialog = new AlertDialog.Builder(_self, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                            .setView(dialogLayout)
                            .setCancelable(false)
                            .create();

                    dialogLayout.findViewById(R.id.dialog_udc_products_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (actualUdcBean.getProducts().size() > 0) {
                                Log.d(TAG, "Ci sono prodotti!");
                                createMovementLineFromUdc(actualUdcBean, udcInfosDialog);
                            } else {
                                Log.d(TAG, "NON Ci sono prodotti!");
                                Toasty.error(_self, "L'UDC non contiene prodotti! Aggiungerne di nuovi o chiudere la finestra!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    dialogLayout.findViewById(R.id.dialog_udc_cancel_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            udcInfosDialog.dismiss();
                            isUdcDetailsPopupOpen = false;
                        }
                    });

                    udcInfosDialog.show();
                    isUdcDetailsPopupOpen = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                try {
                    if (errorResponse != null) {
                        String content = new String(errorResponse);
                        JSONObject json = new JSONObject(content);
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(_self, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(intent);
                        } else if (json.has("error")) {
                            String errorMessage = json.getString("error");
                            if (errorMessage != null) {
                                Toasty.error(_self, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toasty.error(_self, e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

    /**
     * Redraws the UDC's product cards from actualUdcBean in list order, so card i shows product i.
     * The quantity edit button appears for inventory orders, and the remove button when
     * isDocInsert is true.
     */
    private void updateUdcInfosProductsListView(LinearLayout dialogContent, boolean isDocInsert) {
        LinearLayout productsContainerLayout = dialogContent.findViewById(R.id.linearLayoutUdcProducts);
        productsContainerLayout.removeAllViews();

        for (ProductBean product : actualUdcBean.getProducts()) {
            LayoutInflater tempLInflater = LayoutInflater.from(_self);
            View productCard = tempLInflater.inflate(R.layout.card_udc_product, null);

            MaterialTextView productCardTextViewCode = productCard.findViewById(R.id.card_udc_product_code);
            MaterialTextView productCardTextViewName = productCard.findViewById(R.id.card_udc_product_name);
            MaterialTextView productCardTextViewQty = productCard.findViewById(R.id.card_udc_product_qty);
            MaterialTextView productCardTextViewLot = productCard.findViewById(R.id.card_udc_product_lot);
            MaterialButton productCardButtonRemove = productCard.findViewById(R.id.card_udc_product_remove_button);
            ImageButton productCardButtonChangeQty = productCard.findViewById(R.id.card_udc_change_qty_product);
            productCardButtonChangeQty.setVisibility(orderBean.isInventoryOrderDocument() ? View.VISIBLE : View.GONE);

            LinearLayout productReadonlyAttributeContainer = productCard.findViewById(R.id.card_udc_product_attr_container);
            if (product.getAttributes() != null) {
                productReadonlyAttributeContainer.setVisibility(View.VISIBLE);
                for (AttributeValueBean attributeValueBean : product.getAttributes()) {
                    LayoutInflater tempAttrLayoutInflater = LayoutInflater.from(_self);
                    LinearLayout productReadonlyAttribute = (LinearLayout) tempAttrLayoutInflater.inflate(R.layout.product_readonly_attribute, null);

                    // Attribute labels come from the database by attribute id.
                    String attribute_label = myDb.getAttributeTitle(Integer.toString(attributeValueBean.getM_attribute_id()));
                    MaterialTextView productReadonlyAttributeLabel = productReadonlyAttribute.findViewById(R.id.dialog_product_attribute_label);
                    MaterialTextView productReadonlyAttributeValue = productReadonlyAttribute.findViewById(R.id.dialog_product_attribute_value);
                    productReadonlyAttributeLabel.setText(attribute_label);
                    productReadonlyAttributeValue.setText(attributeValueBean.getDisplayvalue());
                    productReadonlyAttributeContainer.addView(productReadonlyAttribute);
                }
            }

            productCardTextViewCode.setText(product.getValueProduct());
            productCardTextViewName.setText(product.getName());
            productCardTextViewQty.setText(product.getQtyonhand().toString());
            productCardTextViewLot.setText(product.getLot());

            productCardButtonRemove.setOnClickListener(v -> {
                // The product's index in the list is also its card's index, because both were
                // built in the same order. Removing B from [A, B, C] drops index 1 from both.
                int index = actualUdcBean.getProducts().indexOf(product);
                actualUdcBean.getProducts().remove(index);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        productsContainerLayout.removeViewAt(index);
                    }
                });
            });

            productCardButtonChangeQty.setOnClickListener(v -> {
                // The position is taken from the view tree only for logging; the edit uses the
                // list index.
                int position = productsContainerLayout.indexOfChild((LinearLayout) v.getParent().getParent().getParent());
                int index = actualUdcBean.getProducts().indexOf(product);

                Log.d(TAG, "Index: " + index + " --- Position: " + position);

                Log.d(TAG, "Edit product in pos: " + position);

                LayoutInflater inflaterProductQtyDialog = getLayoutInflater();
                View dialogProductQty = inflaterProductQtyDialog.inflate(R.layout.dialog_change_inventory_udc_product_qty, null);

                MaterialAlertDialogBuilder dialogBuilderProductQty = new MaterialAlertDialogBuilder(PickingActivity.this)
                        .setView(dialogProductQty)
                        .setCancelable(false);

                AlertDialog dialogProductQtyInstance = dialogBuilderProductQty.create();

                Button dialogCloseInventoryUdcProductQtyButton = dialogProductQty.findViewById(R.id.dialog_change_inv_udc_product_qty_cancel_button);
                dialogCloseInventoryUdcProductQtyButton.setOnClickListener(v1 -> dialogProductQtyInstance.dismiss());

                Button dialogConfirmInventoryUdcProductQtyButton = dialogProductQty.findViewById(R.id.dialog_change_inv_udc_product_qty_submit_button);
                // The new quantity must be a decimal number; an empty field or bad text keeps the
                // old one. The bean and the card text change together, and nothing is sent until
                // submit.
                dialogConfirmInventoryUdcProductQtyButton.setOnClickListener(v1 -> {
                    TextInputEditText changeProductQtyTextInput = dialogProductQty.findViewById(R.id.dialog_change_qty);
                    String newQtyString = changeProductQtyTextInput.getText().toString().trim();
                    if (newQtyString.isEmpty()) {
                        Toasty.error(_self, R.string.quantity_required, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            BigDecimal newQty = new BigDecimal(newQtyString);

                            Log.d(TAG, "NewQty: " + newQty);

                            Log.d(TAG, "Index: " + index + " --- Position: " + position);

                            actualUdcBean.getProducts().get(index).setQtyonhand(newQty);
                            productCardTextViewQty.setText(newQty.toString());
                            dialogProductQtyInstance.dismiss();
                        } catch (NumberFormatException err) {
                            Toasty.error(_self, R.string.malformed_qty_input, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dialogProductQtyInstance.show();
            });

            productCardButtonRemove.setVisibility(isDocInsert ? View.VISIBLE : View.GONE);

            productsContainerLayout.addView(productCard);
        }

        MaterialTextView dialogUdcNoProductsText = dialogContent.findViewById(R.id.no_products_text);
        // The header says whether the UDC has products.
        dialogUdcNoProductsText.setText(actualUdcBean.getProducts().size() > 0 ? R.string.dialog_udc_products_list_message : R.string.dialog_udc_no_products_message);
    }

    private void chechUdcIsMoreThanRequest() {

    }

    /**
     * Sends the UDC with its edited products, plus the order id, to create inventory lines.
     * Success reloads the order lines and clears the scans, as a product movement does.
     */
    private void createMovementLineFromUdc(UdcBean udcBean, final AlertDialog udcInfosDialog) {
        // self gives the anonymous handler a name for the activity.
        final PickingActivity self = this;
        int orderId = orderBean.getOrderId();

        try {

            // The UDC bean becomes the base JSON object, so every field Gson writes travels with
            // the request.
            JSONObject udcJSONObject = new JSONObject(new Gson().toJson(udcBean));
            udcJSONObject.accumulate("orderId", orderId);

            StringEntity entity = new StringEntity(udcJSONObject.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            client.post(
                    _self,
                    Utils.getApiUrl(_self) + "rest/service/ipvp/addudcinventorylines",
                    entity,
                    "application/json",
                    new AsyncHttpResponseHandler() {
                        // While the request runs, the UDC dialog is hidden and the screen is
                        // locked against more input.
                        @Override
                        public void onStart() {
                            lockInterface();
                            udcInfosDialog.hide();
                        }

                        // onFinish runs after onSuccess or onFailure, so the screen is unlocked
                        // whatever the outcome; the dialog comes back only if it is still open.
                        @Override
                        public void onFinish() {
                            if (isUdcDetailsPopupOpen)
                                udcInfosDialog.show();
                            unlockInterface();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String str = new String(response);
                                JSONObject jsonObject = new JSONObject(str);
                                Log.e(TAG, jsonObject.toString());

                                // The message is optional; without it, no toast is shown.
                                if (jsonObject.has("message")) {
                                    Toasty.info(self._self, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }

                                // Need to refresh lines
                                udcInfosDialog.dismiss();
                                isUdcDetailsPopupOpen = false;
                                loadlines();

                                if (self.orderBean.getLocatordefaultfrom() == null || self.orderBean.getIssotrx()) {
                                    self.locationCode.setText("");
                                    self.actuallocatorscan = null;
                                }

                                if (self.orderBean.getIsdocinsert()) {
                                    self.locationCode.setText("");
                                    self.actuallocatorscan = null;
                                }

                                self.productCode.setText("");
                                self.actualproductscan = null;
                                self.actualUdcScan = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                            try {
                                if (response != null) {
                                    String str = new String(response);

                                    if (statusCode == self._self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(self._self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent i = new Intent(self._self, LoginActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        self._self.startActivity(i);
                                    } else {
                                        // A server "error" message is shown in preference to the
                                        // transport error's message. A body that is not JSON
                                        // shows the unknown-error message.
                                        JSONObject jsonObject = new JSONObject(str);
                                        if (jsonObject.has("error")) {
                                            String errorMessage = jsonObject.getString("error");

                                            if (errorMessage != null) {
                                                Toasty.error(self._self, errorMessage, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toasty.error(self._self, error.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    if (statusCode == self._self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == self._self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                        Toasty.error(self._self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toasty.error(self._self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

}
