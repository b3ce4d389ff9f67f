package com.prireria.ipvpack.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.ISQualityCheckBean;
import com.prireria.ipvpack.Classes.MovementBean;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Picking screen for one order: it locks, reopens and ships the document through the REST service.
 * orderlines feed the picking check in ship_document, and isQualityCheckMap maps an order line id
 * to its passed flag.
 */
public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback,
                                                                  IDialogProductCallback {
	private static String TAG = "PickingListActivity";
	// Progress Dialog
	private ProgressBar      progressBar;
	// http get -post client
	private AsyncHttpClient  client;
	private String           token;
	private RelativeLayout   relativeBackgroundLayout;
	private LinearLayout     backgroundProgressLayout;
	// self
	private Context          _self;
	private OrderBean orderBean;
	private List<ProductBean> orderlines            = new ArrayList<>();
	private Map<Integer, Boolean> isQualityCheckMap = new HashMap<>();

	/**
	 * Asks for confirmation, then posts the order id, plus quality results for receiving
	 * documents, to lock the document. On success it shows the server message and closes the
	 * activity.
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

							// Quality results are attached only for receiving documents, with one
							// entry per order line id in the map, so an empty map sends an empty
							// list. HashMap iteration order is not fixed, so neither is the order
							// of the list.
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

							// Headers are stored on the shared client and stay on every later
							// request sent through it; they are set again here so the current
							// token is used.
							client.addHeader("Authorization", "Bearer " + token);
							client.addHeader("Content-Type", "application/json; charset=utf-8");
							client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/lockdocument",
									entity, "application/json", new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
									// The overlay turns clickable and focusable to catch taps
									// while the request runs; onFinish undoes this after both
									// success and failure.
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
											JSONObject obj = new JSONObject(temp);
											// Token expiry is handled before any error field and
											// returns at once; the flags clear the task so Back
											// cannot lead to this screen without a new login.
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
												String errorMessage = obj.getString("error");
												// This case is recognised by a substring of the
												// server text, so any change in that wording sends
												// the error to the plain toast instead of the
												// blocking dialog.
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
											// With no response body, only the default and timeout
											// status codes give the user feedback; any other
											// status shows nothing.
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
	 * Same flow as lock_document, but only the order id is sent and failures do not read an error
	 * field from the body.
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
	 * Checks every order line for unpicked quantity, then hands the result to the not-all-picked
	 * confirmation.
	 */
	public void ship_document() {
		Map<String, BigDecimal> valueQtyEntered = new HashMap<>();
		Map<String, BigDecimal> valueQtyMovement = new HashMap<>();
		boolean isallpicking = true;

		for (ProductBean parcel : orderlines) {

			BigDecimal qtyEntered = BigDecimal.ZERO;
			BigDecimal qtyMovement = BigDecimal.ZERO;

			if (parcel.getQtyentered() != null) {
				qtyEntered = parcel.getQtyentered();
			}

			if (parcel.getQtymovement() != null) {
				qtyMovement = parcel.getQtymovement();
			}
			// A line blocks full picking only while the entered quantity exceeds the moved
			// quantity and the line is still open; a null quantity counts as zero. Example:
			// entered 10 and moved 7 on an open line sets the flag false, but the same line
			// closed, or with 10 moved, does not.
			if (qtyEntered.compareTo(qtyMovement) > 0 && !parcel.getIslineclose())
				isallpicking = false;

			if (!valueQtyEntered.containsKey(parcel.getValueProduct()))
				valueQtyEntered.put(parcel.getValueProduct(), BigDecimal.ZERO);

			if (!valueQtyMovement.containsKey(parcel.getValueProduct()))
				valueQtyMovement.put(parcel.getValueProduct(), BigDecimal.ZERO);

			valueQtyEntered.put(parcel.getValueProduct(),
					valueQtyEntered.get(parcel.getValueProduct()).add(qtyEntered));
			valueQtyMovement.put(parcel.getValueProduct(),
					valueQtyMovement.get(parcel.getValueProduct()).add(qtyMovement));

		}
		checkAndConfirmNotAllPicked(isallpicking);
	}

	private void checkAndConfirmForceCloseProductionPicking(String errorProductValue) {
		String defaultMessage = getResources().getString(
				R.string.dialog_force_close_production_picking_generic_message);
		String specificMessage = defaultMessage;

		// A null or empty product value falls back to the generic message.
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

	private void checkAndConfirmNotAllPicked(boolean isallpicking) {
		// Yes ships and closes the unpicked remainder, No ships only what was picked; either way
		// ship_document_call asks for one more confirmation before posting.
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
			// A fully picked order skips the question and ships without closing lines.
			ship_document_call(false, false);
		}

	}

	/**
	 * Asks for confirmation, then posts the shipment for the current order. allclose picks both
	 * the dialog title and the closeline value sent.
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
							// closeline is sent as the string "true" or "false", while
							// forcedPickingClose goes as a JSON boolean; changing either type
							// changes the request body.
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
										// A successful HTTP status can still carry an "error"
										// field; in that case the activity stays open, and only a
										// "message" reply closes it.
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

}
