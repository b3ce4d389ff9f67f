package com.prireria.ipvpack.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.BPartnerSyncBean;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.LotSyncBean;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.UdcBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {
	private static String TAG = "PickingListActivity";
	private Context _self;
	private List<ProductBean> orderlines = new ArrayList<>();
	private List<ProductBean> movements;

	private TextInputEditText locator_util = null;
	private AutoCompleteTextView product_util = null;
	private AutoCompleteTextView productlot_util = null;
	private AutoCompleteTextView productlocator_util = null;
	private AutoCompleteTextView udc_util = null;

	private BigDecimal countQta;
	private BigDecimal countQtaSecondary;
	private Double conaid;
	private Gson gson;

	private OrderBean orderBean;
	private WarehouseBean warehouseBean;
	private List<String> responseListBPartner;

	private LinearLayout container;
	private MaterialTextView warehouse;
	private AutoCompleteTextView locationCode;
	private AutoCompleteTextView locationCodeTo;
	private Button okbutton;
	private Double qty1;
	private Double qty2;
	private TextInputLayout productionCodeContainer;
	private AutoCompleteTextView productCode;
	private ArrayList<BPartnerSyncBean> bPartnerSyncList;
	private ArrayList<LotSyncBean> lotSyncList;
	private AlertDialog udcInfosDialog, palletInfosErrorDialog;
	private HashMap<String, AutoCompleteTextView> attributes_map;

	private DBManager myDb;

	//Oggetti grafici
	private BottomAppBar bottomAppBar;
	private LinearLayout backgroundProgressLayout;
	private ProgressBar progressBar;
	private RelativeLayout relativeBackgroundLayout;

	private SharedPreferences preferences;
	private String token, userName;
	private AsyncHttpClient client;
	private BroadcastReceiver menuReceiver;

	private Boolean filterCheck;
	private Boolean ispopupopen = false;
	private Boolean isClosedPopup = false;
	private boolean isUdcDetailsPopupOpen = false;

	private String actualUdcScan, actuallocatorscan;
	private ProductScanBean actualproductscan;
	private UdcBean actualUdcBean;
	private String lotdate = null;
	private String lotvalue = null;

	private static final String ACTION_CLAIM_SCANNER =
			"com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
	private static final String ACTION_RELEASE_SCANNER =
			"com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
	private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
	private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
	private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

	private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";

	private Map<Integer, Boolean> isQualityCheckMap=new HashMap<>();

	private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
				if(udc_util!=null && udc_util.isShown()){
					Log.d(TAG, "UDC UTILS è visibile!");
					int version = intent.getIntExtra("version", 0);
					// Intents with no "version" extra default to 0 and are ignored.
					if (version >= 1) {
						String data = intent.getStringExtra("data");
						String scanType = Utils.getScanType(data);
						if(scanType!=null && scanType.equalsIgnoreCase(Utils.UDC_SCAN)){
							String udcid=Utils.getUdcIdFromScan(data);
							udc_util.setText(udcid);
						}else if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)){
							Utils.getFinalLocatorName(data);
						}
					}
				} else if (orderBean.getIspicking()) {
					//Controllo dello Stato del Documento!
					if(orderBean.getIsdocinsert() && orderBean.getDocstatus().equalsIgnoreCase("CO")){
						Toasty.error(_self, R.string.document_blocked).show();
					}else {
						int version = intent.getIntExtra("version", 0);
						if (version >= 1) {
							String data = intent.getStringExtra("data");

							String scanType = Utils.getScanType(data);
							// Locator scans are normalised here so that every branch below
							// receives the final locator name.
							if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)){
								data = Utils.getFinalLocatorName(data);
							}

							// Popups take precedence over the main screen: the classic popup
							// first, then the UdC details dialog. While the classic popup is open,
							// only locator scans are used, and only when the order has a
							// destination warehouse.
							if (ispopupopen) {
								Log.d(TAG, "classic popup is open");
								if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN) && orderBean.getIswarehouseto() && locationCodeTo!=null){
									locationCodeTo.setText(data);
								}
							} else if (isUdcDetailsPopupOpen && actualUdcBean!=null && udcInfosDialog!=null) {
								Log.d(TAG, "UdcDetails is open");
								if(scanType!=null && scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)){
									ProductBean productBean = ProductBean.getFromProductScanBean(Utils.getProductScanBean(data),myDb);
									boolean productUpdated=false;
									//Controllo se prodotto è già nella lista e nel caso incremento la qta
									for(ProductBean produdcBean : actualUdcBean.getProducts()){
										// A product already in the UdC is matched on both product
										// id and lot, and its quantity is summed. The same product
										// with another lot is added as a new line.
										if(produdcBean.getProductId()==productBean.getProductId() && produdcBean.getLot().equals(productBean.getLot()) ) {
											Log.d(TAG,"Product exists in UdC, adding qty..");
											produdcBean.setQtyonhand(produdcBean.getQtyonhand().add(productBean.getQtyonhand()));
											productUpdated=true;
											break;
										}
									}
									if(!productUpdated){
										Log.d(TAG,"Product does not exist in UdC, adding..");
										actualUdcBean.getProducts().add(productBean);
									}
									LinearLayout udcInfosLayout = udcInfosDialog.findViewById(R.id.udc_infos_dialog_layout);
									// Redraws the dialog's product list so the merged or added
									// line shows at once.
									updateUdcInfosProductsListView(udcInfosLayout,orderBean.isInventoryOrderDocument());
								}else if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)){
									if(locationCodeTo!=null)
										locationCodeTo.setText(data);
								}else{
									Toasty.error(_self,R.string.invalid_qrcode).show();
								}
							} else {
								Log.d(TAG, "No popup is open");
								//Se sono in lettura ubicazione e non è ancora pieno il campo
								if (locator_util != null) {
									if(scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN))
										locator_util.setText(data);
									else
										Toasty.error(_self, R.string.invalid_barcode_location).show();
								} else if (product_util != null) {
									//é l'inserimento qta e richiede il prodotto
									if (scanType!=null && scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)) {
										ProductScanBean scan=Utils.getProductScanBean(data);
										product_util.setText(scan.getCode()); //Se scansione lotto è nullo vuol dire che ero su prodotto non con lotto.
										// The product replaces any earlier UdC scan, so the two
										// are never pending together.
										actualUdcScan=null;
										if(productlot_util!=null)
											productlot_util.setText(scan.getLot());
									} else {
										Toasty.error(_self, R.string.invalid_qrcode).show();
									}
								} else if (scanType!=null && scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)) {
									actualproductscan=Utils.getProductScanBean(data);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											productCode.setText(actualproductscan.getCode() + " - " + actualproductscan.getDesc());
											actualUdcScan=null;
										}
									});
								} else if (scanType!=null && scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)) {
									// When the order has a default source locator and getIssotrx()
									// is false, a scanned locator is ignored. actuallocatorscan is
									// left as it was.
									if(orderBean.getLocatordefaultfrom()!=null && !orderBean.getIssotrx()){

									}else{
										actuallocatorscan = data;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												locationCode.setText(actuallocatorscan);
											}
										});
									}
								} else if (scanType!=null && scanType.equalsIgnoreCase(Utils.UDC_SCAN)) {
									actualUdcScan=Utils.getUdcIdFromScan(data);
									// The UdC and product scans exclude each other. Clearing the
									// product keeps the check below from treating this as a
									// locator plus product pair.
									actualproductscan=null; //Setto prodotto a null per validare scansione multipla udc e prodotto
									runOnUiThread(()->{
										productCode.setText(actualUdcScan);
									});
								} else {
									Toasty.error(_self, R.string.invalid_barcode_qrcode).show();
								}
								// Runs after every scan on the main screen. A locator and a
								// product together trigger a server check, and picking and
								// production picking orders first check whether the product sits
								// in a UdC. A UdC scan alone goes to a flow chosen by document
								// type.
								if(actuallocatorscan!=null && actualproductscan!=null){
									//PRENELEVA
									if(!orderBean.isPickingOrder() && !orderBean.isProductionPickingOrder()) {
										checkProductLocators();
									}else //PRENOTA
										checkProductIsInUdc();

								}else if(actualUdcScan != null) {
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
	 * Sends the scanned product code, lot and locator to the server and decides whether the pick
	 * can go on to checkProductLocators. If the product is not in a UdC, it goes on directly. If
	 * it is, the user either stops or confirms a dissociation. If the response has no "isInUdC"
	 * key, or says true without the storage flag, nothing further happens.
	 */
	private void checkProductIsInUdc() {
		new Gson();
		try {
			JSONObject jsonObject = new JSONObject();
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

			client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/checkproductisinudc", entity, "application/json", new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					// Locks the UI during the request. onFinish unlocks it after both success and
					// failure.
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

						if (response.has("isInUdC")) {
							boolean isprodindlocator = response.getBoolean("isInUdC");
							if (isprodindlocator) {
								//non posso spostare il prodotto, se vuoi sposta intera udc
								if (response.has("isUdCinStorageToyota")) {
									// When this flag is true, only closing is offered. The product
									// cannot be moved on its own from such a UdC.
									boolean isudctoyota = response.getBoolean("isUdCinStorageToyota");
									if (isudctoyota) {
										new MaterialAlertDialogBuilder(_self)
												.setTitle(R.string.dialog_check_product_automatic_locator_title)
												.setMessage(R.string.dialog_check_product_automatic_locator_message)
												.setNegativeButton(R.string.dialog_generic_close, (dialogInterface, i) -> {
													// Resets all three pending scans, not only the
													// visible fields, so that the next scan starts a new
													// locator and product pair.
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
										new MaterialAlertDialogBuilder(_self)
												.setTitle(R.string.dialog_dissociation_udc_product_dissociation_title)
												.setMessage(R.string.dialog_dissociation_udc_product_dissociation_message)
												.setPositiveButton(R.string.dialog_generic_confirm, (dialogInterface, i) -> {
													// Confirming the dissociation continues with the
													// same checkProductLocators call used when the
													// product is in no UdC.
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
								checkProductLocators();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
					String responseString = null;

					try {
						if (errorResponse != null) {
							responseString = new String(errorResponse);
							JSONObject response = new JSONObject(responseString);

							// The expired-token status is compared before the "error" key is read,
							// so a session expiry always goes back to login.
							if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
								Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

								//Returning to LoginActivity
								Intent i = new Intent(_self, LoginActivity.class);
								// Clears the task so that Back cannot return to this activity with
								// the old token.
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

}
