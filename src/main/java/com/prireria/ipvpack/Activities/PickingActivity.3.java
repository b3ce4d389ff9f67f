package com.prireria.ipvpack.Activities;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.prireria.ipvpack.Classes.BPartnerSyncBean;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.LotSyncBean;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductAdapterArray;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Fragments.BottomSheetNavigationFragment;
import com.prireria.ipvpack.R;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {

    private static String TAG = "PickingListActivity";
    private Context _self;
    private LinearLayout container, backgroundProgressLayout;
    private RelativeLayout relativeBackgroundLayout;
    private BottomAppBar bottomAppBar;
    private MaterialTextView warehouse;
    private ProgressBar progressBar;
    private AutoCompleteTextView locationCode, productCode;
    private String actuallocatorscan, actualUdcScan;
    private ProductScanBean actualproductscan;
    private DBManager myDb;
    private BigDecimal countQta, countQtaSecondary;
    private Gson gson;
    private OrderBean orderBean;
    private ArrayList<LotSyncBean> lotSyncList;
    private ArrayList<BPartnerSyncBean> bPartnerSyncList;
    private List<String> responseListBPartner;

    /**
     * Binds the views, creates the database helper, loads the business partner names, and wires
     * the location and product fields. The location and product fields hold the current scan state
     * that the other listeners read.
     */
    private void setUpInterface(){
        _self = this;
        container = findViewById(R.id.activity_picking_container);

        warehouse = (MaterialTextView) findViewById(R.id.activity_picking_bottom_app_bar_title);
        locationCode = (AutoCompleteTextView)findViewById(R.id.activity_picking_location_code);
        productCode = (AutoCompleteTextView)findViewById(R.id.activity_picking_product_code);

        progressBar = findViewById(R.id.activity_picking_progress_bar);
        backgroundProgressLayout = findViewById(R.id.activity_picking_background_progress_bar);
        relativeBackgroundLayout = findViewById(R.id.activity_picking_background_relative_panel);

        myDb = new DBManager(_self);
        countQta = BigDecimal.ZERO;
        countQtaSecondary = BigDecimal.ZERO;
        lotSyncList = new ArrayList<LotSyncBean>();
        bPartnerSyncList = new ArrayList<BPartnerSyncBean>();
        responseListBPartner = new ArrayList<String>();

        Cursor data = myDb.getAllBpartner();
        // With no stored business partners, the user is told to update system data and the partner
        // name list stays empty.
        if(data.getCount()==0){
            Toasty.error(_self, _self.getString(R.string.update_system_data_alert), Toast.LENGTH_LONG).show();
        } else {
            // Columns are read by position: column 0 is the partner id and column 1 is the name.
            while (data.moveToNext()) {
                BPartnerSyncBean bpartner = new BPartnerSyncBean();
                bpartner.setC_bpartner_id(data.getInt(0));
                bpartner.setName(data.getString(1));
                bPartnerSyncList.add(bpartner);
            }
            // Names are collected by turning the partner list into JSON and reading each "name"
            // field. On any exception the stack trace is printed, and the names already added are
            // kept.
            try {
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


        productCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object selectedItem = parent.getItemAtPosition(position);
                if(selectedItem != null){
                    // The chosen entry must read "code - description". The code is the text before
                    // the first " - " and the description is everything after it, both trimmed.
                    // For example, "A100 - Small box" gives code "A100" and description "Small
                    // box".
                    int separator = selectedItem.toString().indexOf(" - ");
                    ProductScanBean selectedProduct = new ProductScanBean();
                    selectedProduct.setCode(selectedItem.toString().substring(0, separator).trim());
                    selectedProduct.setDesc( selectedItem.toString().substring(separator + 3).trim());
                    actualproductscan = selectedProduct;
                    // Picking an entry replaces the field text, and the text watcher then stores
                    // that line as a UDC code. Clearing it here means a chosen product is never
                    // also treated as a UDC.
                    actualUdcScan = null;
                    // The locator check needs both a product and a locator. If no locator has been
                    // chosen yet, the locator listener runs the check once one is picked.
                    if(actuallocatorscan != null)
                        checkProductLocators();
                }
                else {
                    actualproductscan = null;
                    actualUdcScan = null;
                }
            }
        });
        productCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text in the product field counts as a UDC code until a dropdown
                // pick turns it into a product. Emptying the field clears both the product and the
                // UDC.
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

        // Stores the picked locator text as it is, or clears it if the pick returned no item.
        locationCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object selectedLocator = parent.getItemAtPosition(position);
                if(selectedLocator != null){
                    actuallocatorscan = selectedLocator.toString();
                }
                else
                    actuallocatorscan = null;

                // A chosen product takes precedence over a typed UDC, and with neither set nothing
                // runs. The final else belongs to the inner if, so the movement view opens only
                // for a UDC on a non-inventory order.
                if(actualproductscan != null)
                    checkProductLocators();
                else if (actualUdcScan != null)
                    if(orderBean.isInventoryOrderDocument())
                        showInventoryUdcInfos();
                    else
                        showMovementUdcInfos();
            }
        });
        locationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty field forgets the locator. Partial typing keeps the last chosen
                // locator, and text that is typed but not picked never becomes the locator.
                if(s.toString().equals("")){
                    actuallocatorscan = null;
                }
            }
        });
        // Suggestions for the product field come from the product adapter, using the platform's
        // single-line dropdown layout.
        ProductAdapterArray productAdapter = new ProductAdapterArray(this, android.R.layout.simple_dropdown_item_1line);
        productCode.setAdapter(productAdapter);

    }

    /**
     * Makes the bottom app bar the action bar and wires the navigation sheet, the FAB toggle and
     * the document action buttons.
     */
    private void setUpBottomAppBar() {
        bottomAppBar = findViewById(R.id.activity_picking_bottom_app_bar);
        setSupportActionBar(bottomAppBar);

        bottomAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the navigation icon shows the bottom sheet navigation fragment.
                Log.e(TAG, "navigation");
                BottomSheetNavigationFragment bottomSheetDialogFragment = BottomSheetNavigationFragment.newInstance();
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
            }
        });


        findViewById(R.id.activity_picking_bottom_app_bar_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The FAB works as a toggle. If any action button is showing, all six are hidden.
                // Otherwise it shows the set that fits the order's state.
                if(findViewById(R.id.button_unlock_document).getVisibility() ==View.VISIBLE || findViewById(R.id.button_lock_document).getVisibility() ==View.VISIBLE || findViewById(R.id.button_ship_document).getVisibility() ==View.VISIBLE || findViewById(R.id.button_delete_document).getVisibility() ==View.VISIBLE  || findViewById(R.id.button_info_order).getVisibility() ==View.VISIBLE || findViewById(R.id.button_ground_document).getVisibility() ==View.VISIBLE){
                    findViewById(R.id.button_lock_document).setVisibility(View.GONE);
                    findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
                    findViewById(R.id.button_ship_document).setVisibility(View.GONE);
                    findViewById(R.id.button_delete_document).setVisibility(View.GONE);
                    findViewById(R.id.button_info_order).setVisibility(View.GONE);
                    findViewById(R.id.button_ground_document).setVisibility(View.GONE);
                }
                else {

                    // Documents inserted on the device offer unlock when their status is "CO", and
                    // lock or delete otherwise. Sales-transaction orders offer info and ship, and
                    // every other order offers only ground.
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


        findViewById(R.id.button_ship_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every action button hides all six buttons before running its action, so the menu
                // is closed whatever the action does next.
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
        findViewById(R.id.button_ground_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fills in the warehouse's default locator, then runs the same follow-up as
                // picking a locator from the list. If the warehouse has no default locator,
                // nothing changes.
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

        // All action buttons start hidden, so the FAB is the only way to show them.
        findViewById(R.id.button_delete_document).setVisibility(View.GONE);
        findViewById(R.id.button_lock_document).setVisibility(View.GONE);
        findViewById(R.id.button_unlock_document).setVisibility(View.GONE);
        findViewById(R.id.button_ship_document).setVisibility(View.GONE);
        findViewById(R.id.button_info_order).setVisibility(View.GONE);
        findViewById(R.id.button_ground_document).setVisibility(View.GONE);
    }

}
