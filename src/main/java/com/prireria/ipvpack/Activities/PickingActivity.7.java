package com.prireria.ipvpack.Activities;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.DialogLocators;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogLocatorsCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.LocatorBean;
import com.prireria.ipvpack.Classes.LocatorProductBean;
import com.prireria.ipvpack.Classes.MovementBean;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.R;

import es.dmoral.toasty.Toasty;
import java.util.List;

public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {
    //Views
    private RelativeLayout relativeBackgroundLayout;
    private LinearLayout backgroundProgressLayout;
    // UI
    private ProgressBar progressBar;
    private AutoCompleteTextView locationCode;
    private AutoCompleteTextView productCode;
    private AutoCompleteTextView locationCodeTo;


    private ProductScanBean actualproductscan;
    private String actualUdcScan;
    private String actuallocatorscan;
    //DataBase
    private DBManager myDb;
    //Context
    private Context _self;
    //Beans
    private WarehouseBean warehouseBean;
    private OrderBean orderBean;

    private Boolean ispopupopen;



    private void lockInterface (){
        // A clickable, focusable background takes the touches so the user cannot use the screen
        // while a request runs.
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

    private void dismissDialog(AlertDialog alertDialog) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        ispopupopen = false;
        locationCodeTo = null;
        // The location is cleared only when the order has no default source locator, or when
        // getIssotrx or getIsdocinsert is true. Otherwise it stays filled, so the next product is
        // read from the same location.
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
        // Nothing to hide when no view has focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }



    private void checkProductLocators(){
        try {
            MovementBean movementBean = new MovementBean();
            movementBean.setOrderId(orderBean.getOrderId());
            movementBean.setLocationBarCode(locationCode.getText().toString());
            // actualproductscan must be set. Any exception thrown before lockInterface is only
            // printed and leaves the interface unlocked.
            movementBean.setProductBarCode(actualproductscan.getCode());
            movementBean.setDoctypeId(orderBean.getDoctypeId());
            movementBean.setLotValue(actualproductscan.getLot());
            movementBean.setSerial(actualproductscan.getSerial());
            movementBean.setWarehouseId(warehouseBean.getWarehouseId());
            final DialogLocators dial = new DialogLocators(_self, getLayoutInflater(), movementBean);
            // From here the interface stays locked until onGetLocatorsSuccess or
            // onGetLocatorsError calls unlockInterface.
            lockInterface();

            dial.addDialogLocatorsCallback(new IDialogLocatorsCallback() {
                @Override
                public void onSelectLocator(LocatorBean selectLocator) {
                    // Only a locator from the current warehouse is accepted; a null selection or a
                    // null warehouse id is refused with the wrong-warehouse error.
                    if (selectLocator != null && selectLocator.getWarehouseid()!=null && selectLocator.getWarehouseid().equals(warehouseBean.getWarehouseId())){
                        final String locatorValue = selectLocator.getValue();
                        // actuallocatorscan is assigned before the text update is posted, so
                        // openpopup already sees the chosen locator.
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
                    dismissDialog(null);
                }

                @Override
                public void onGetLocatorsSuccess(LocatorProductBean loc) {
                    unlockInterface();
                    //Check if locator exists
                    Cursor cursor = myDb.getIdLocator(locationCode.getText().toString());
                    if (cursor.moveToNext()) {
                        boolean checkNegativeTransaction = loc.isCheckNegativeTransaction();
                        //Alocator scned exists

                        List<LocatorBean> locatorsAvailable = loc.getLocators();
                        boolean isLocatorPresent = false;
                        //CHeck if locator scanned is avaible or not.
                        for(LocatorBean currentLocator : locatorsAvailable){
                            // The scanned locator itself is never added to the dialog, so it
                            // offers only alternatives. The loop keeps going after a match so
                            // every other locator is still added; entries with a null value are
                            // skipped.
                            if (currentLocator.getValue()!=null && currentLocator.getValue().equals(actuallocatorscan)){
                                isLocatorPresent = true;
                            }
                            else if (currentLocator.getValue()!=null){
                              dial.addLocator(currentLocator);
                            }

                        }
                        // Go straight on when the scanned locator holds the product, when no
                        // locators were returned, or when negative stock is not checked.
                        if (isLocatorPresent || locatorsAvailable.size() == 0 || !checkNegativeTransaction){
                            //Scanned locator is available, there are no locators or negative transactions are not checked
                            openpopup();
                        }else{
                            //This locator is not expected and it needs negative transaction hence we have to check if should continue or must change locator
                            //Given locator doesn't exists but may be exists in other location so here we ask if is the correct one so should choice
                            if (locatorsAvailable.size() == 1){
                                //Select locator is only one hence doesn't exists other in head hence should select this one and change.
                                LocatorBean locatorBean = locatorsAvailable.get(0);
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
                                // Several alternatives: let the user pick one in the dialog;
                                // ispopupopen marks the dialog as open.
                                Toasty.warning(_self, R.string.product_not_found_in_locators, Toast.LENGTH_LONG).show();
                                ispopupopen = true;
                                closeKeyboard();
                                dial.show();
                            }
                        }
                    } else {
                        // The scanned location is not in the local database, so the product scan
                        // is discarded and must be repeated.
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
                    // On error the product scan state is reset so the next scan starts fresh. The
                    // location field is left as it is.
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


}
