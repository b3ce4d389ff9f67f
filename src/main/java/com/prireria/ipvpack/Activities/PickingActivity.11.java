package com.prireria.ipvpack.Activities;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.AttributeValueBean;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.UdcBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import org.json.JSONObject;

/**
 * Picking screen that keeps the current product, location and UDC scans and sends UDC contents to
 * the server as lines of the open order. The scan fields are cleared after a successful send so
 * the next scan starts fresh.
 */
public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {
    private static String TAG = "PickingListActivity";

    private Context _self;

    private AutoCompleteTextView productCode;
    private AutoCompleteTextView locationCode;
    private ProductScanBean actualproductscan;

    private UdcBean actualUdcBean;
    private String actualUdcScan;

    private String actuallocatorscan;

    private OrderBean orderBean;
    private DBManager myDb;
    private String token;
    private AsyncHttpClient client;
    /**
     * Reset to false once the server accepts the UDC lines, so the UDC details popup can be opened
     * again.
     */
    private boolean isUdcDetailsPopupOpen = false;

    /**
     * Rebuilds one card per product of actualUdcBean. Cards are added in list order, so child i of
     * the container stays paired with product i. The remove handler relies on this when it uses
     * the list index as the view index.
     */
    private void updateUdcInfosProductsListView(LinearLayout dialogContent, boolean isDocInsert) {
        LinearLayout productsContainerLayout = dialogContent.findViewById(R.id.linearLayoutUdcProducts);
        // Clear the old cards first, or a repeated call would show every product twice.
        productsContainerLayout.removeAllViews();

        for (ProductBean product : actualUdcBean.getProducts()) {
            LayoutInflater lInflater = getLayoutInflater();
            LayoutInflater tempLInflater = LayoutInflater.from(_self);
            View productCard = tempLInflater.inflate(R.layout.card_udc_product, null);

            MaterialTextView productCardTextViewCode = (MaterialTextView) productCard.findViewById(R.id.card_udc_product_code);
            MaterialTextView productCardTextViewName = (MaterialTextView) productCard.findViewById(R.id.card_udc_product_name);
            MaterialTextView productCardTextViewQty = (MaterialTextView) productCard.findViewById(R.id.card_udc_product_qty);
            MaterialTextView productCardTextViewLot = (MaterialTextView) productCard.findViewById(R.id.card_udc_product_lot);
            MaterialButton productCardButtonRemove = (MaterialButton) productCard.findViewById(R.id.card_udc_product_remove_button);
            ImageButton productCardButtonChangeQty = (ImageButton) productCard.findViewById(R.id.card_udc_change_qty_product);
            // Quantity can only be edited on inventory order documents.
            productCardButtonChangeQty.setVisibility(orderBean.isInventoryOrderDocument() ? View.VISIBLE : View.GONE);

            LinearLayout productReadonlyAttributeContainer = productCard.findViewById(R.id.card_udc_product_attr_container);
            // A null attribute list hides the attribute area. An empty list shows the area with no
            // rows in it.
            if (product.getAttributes() != null) {
                productReadonlyAttributeContainer.setVisibility(View.VISIBLE);
                for (AttributeValueBean attributeValueBean : product.getAttributes()) {
                    LayoutInflater layoutInflater = getLayoutInflater();
                    LayoutInflater tempAttrLayoutInflater = LayoutInflater.from(_self);
                    LinearLayout productReadonlyAttribute = (LinearLayout) tempAttrLayoutInflater.inflate(R.layout.product_readonly_attribute, null);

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

            // Removes the product from the list and its card from the container at the same index.
            // This keeps both in step for later clicks.
            productCardButtonRemove.setOnClickListener(v -> {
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
                // Walks three parents up from the button, so this depends on how deeply the button
                // is nested in card_udc_product. It is used only for logging.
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
                dialogConfirmInventoryUdcProductQtyButton.setOnClickListener(v1 -> {
                    TextInputEditText changeProductQtyTextInput = dialogProductQty.findViewById(R.id.dialog_change_qty);
                    String newQtyString = changeProductQtyTextInput.getText().toString().trim();
                    // Empty input shows an error and leaves the dialog open.
                    if (newQtyString.isEmpty()) {
                        Toasty.error(_self, R.string.quantity_required, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // BigDecimal keeps the typed scale, so "2.50" is stored and shown as
                            // 2.50, not 2.5. Non-numeric text throws NumberFormatException and the
                            // dialog stays open.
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
        // An empty product list switches the header text to the "no products" message.
        dialogUdcNoProductsText.setText(actualUdcBean.getProducts().size() > 0 ? R.string.dialog_udc_products_list_message : R.string.dialog_udc_no_products_message);
    }

    private void chechUdcIsMoreThanRequest() {

    }

    /**
     * Posts the UDC as JSON with the order id added, so the server creates inventory lines for
     * this order.
     */
    private void createMovementLineFromUdc(UdcBean udcBean, final AlertDialog progressDialog) {
        final PickingActivity self = this;
        int orderId = orderBean.getOrderId();

        try {

            JSONObject udcJSONObject = new JSONObject(new Gson().toJson(udcBean));
            // accumulate adds orderId as a plain value when the key is missing. If the serialized
            // bean already has an "orderId" key, the two values are merged into a JSON array.
            udcJSONObject.accumulate("orderId", orderId);

            StringEntity entity = new StringEntity(udcJSONObject.toString(), "UTF-8");
            entity.setContentType("application/json");

            // These headers stay on the shared client and are sent with its later requests too.
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            client.post(
                    _self,
                    Utils.getApiUrl(_self) + "rest/service/ipvp/addudcinventorylines",
                    entity,
                    "application/json",
                    new AsyncHttpResponseHandler() {
                        // While the request runs, the progress dialog is hidden and the screen is
                        // locked against more input.
                        @Override
                        public void onStart() {
                            lockInterface();
                            progressDialog.hide();
                        }

                        // onFinish runs after onSuccess or onFailure, so the screen is unlocked
                        // whatever the outcome.
                        @Override
                        public void onFinish() {
                            progressDialog.show();
                            unlockInterface();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String str = new String(response);
                                // If the body is not JSON, this throws and none of the resets
                                // below run.
                                JSONObject jsonObject = new JSONObject(str);
                                Log.e(TAG, jsonObject.toString());

                                if (jsonObject.has("message")) {
                                    Toasty.info(self._self, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }

                                // Need to refresh lines
                                progressDialog.dismiss();
                                isUdcDetailsPopupOpen = false;
                                // Reloads the order lines so the new UDC lines appear.
                                loadlines();

                                // The location is kept for the next scan only when the order has a
                                // default from-locator and getIssotrx is false.
                                if (self.orderBean.getLocatordefaultfrom() == null || self.orderBean.getIssotrx()) {
                                    self.locationCode.setText("");
                                    self.actuallocatorscan = null;
                                }

                                // On doc-insert orders the location is always cleared, even when
                                // the check above kept it.
                                if (self.orderBean.getIsdocinsert()) {
                                    self.locationCode.setText("");
                                    self.actuallocatorscan = null;
                                }

                                // Product and UDC scans are always cleared after a successful
                                // send.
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
                                    JSONObject jsonObject = new JSONObject(str);

                                    // An expired token sends the user to login. The flags clear
                                    // the task, so Back cannot return to this screen.
                                    if (statusCode == self._self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(self._self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent i = new Intent(self._self, LoginActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        self._self.startActivity(i);
                                    } else {
                                        // A server "error" message is shown in preference to the
                                        // transport error's message.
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
                                    // With no response body, only the default and timeout status
                                    // codes produce a message. Other codes fail without one.
                                    if (statusCode == self._self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == self._self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                        Toasty.error(self._self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Reached when the UDC cannot be turned into JSON or the request body cannot be built.
            // In that case no request is sent.
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }
}
