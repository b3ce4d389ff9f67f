/*
 * A Fragment that keeps a live list of paired withdraw and deposit micromissions, fed over a
 * WebSocket that opens once its view exists and closes with the view. The public methods
 * setupList, addMicromission, removeMicromission and changeMicromission edit two in-memory lists,
 * and each then calls updateView to rebuild the cards. Each card pairs a withdraw with the deposit
 * its next-mission id points to and shows route, status, machine, order, partner and UDC products.
 * Tapping a card asks the host activity to confirm the assignment. If a withdraw is already
 * assigned to the current user, the host opens its details instead.
 */
package com.prireria.ipvpack.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textview.MaterialTextView;
import com.prireria.ipvpack.Activities.MicromissionsListActivity;
import com.prireria.ipvpack.Classes.AttributeValueBean;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IpvMicromissionBean;
import com.prireria.ipvpack.Classes.MicromissionUtils;
import com.prireria.ipvpack.Classes.MicromissionWSListener;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.R;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public class ViewMicromissionsList extends Fragment {

    private final String TAG = ViewMicromissionsList.class.getSimpleName();

    /**
     * Built in onCreate with a reference back to this fragment, so socket callbacks have a
     * fragment instance to work with.
     */
    private MicromissionWSListener wsListener;
    /**
     * Both are created in onViewCreated and released together in closeWebsocket.
     */
    private WebSocket webSocket;
    private OkHttpClient okHttpClient;

    /**
     * A plain LinearLayout with no adapter or recycling, so each refresh removes every child and
     * adds freshly inflated cards.
     */
    private LinearLayout listView;
    private MaterialTextView textViewNoMissionAvailable;

    /**
     * A card is built only when a withdraw's next_ipv_micromission_id matches a deposit held in
     * depositBeans.
     */
    private List<IpvMicromissionBean> withdrawBeans;
    private List<IpvMicromissionBean> depositBeans;

    private DBManager dbManager;

    /**
     * Values of getMim_mission_type() that route a mission into withdrawBeans or depositBeans; any
     * other value is logged or ignored.
     */
    private final int MIM_MICROMISSION_TYPE_WITHDRAW = 9;
    private final int MIM_MICROMISSION_TYPE_DEPOSIT = 10;

    /**
     * Set when a withdraw assigned to the current user is found. From then on updateView returns
     * at once, and nothing in this class clears it, so the list stops refreshing after the
     * hand-off to the details screen.
     */
    private boolean findMicromissionAssigned;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ViewMicromissionsList() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        withdrawBeans = new ArrayList<>();
        depositBeans = new ArrayList<>();
        wsListener = new MicromissionWSListener(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.view_micromissions_list, container, false);

        listView = view.findViewById(R.id.listViewMissions);
        textViewNoMissionAvailable = view.findViewById(R.id.textViewNoMissionAvailable);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated()");

        String basePath = getResources().getString(R.string.base_ws_host);
        // The endpoint name is appended with no separator, so the base_ws_host string must end
        // with its own slash.
        Request request = new Request.Builder().url(basePath+"ipvmicromissionssocket").build();
        okHttpClient = new OkHttpClient();

        // OkHttp connects asynchronously and runs the listener's callbacks on its own background
        // threads, not the UI thread.
        webSocket = okHttpClient.newWebSocket(request, wsListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView()");
        // The socket goes with the view because the refresh code writes into listView and uses the
        // view inflater.
        closeWebsocket();
    }

    private void closeWebsocket() {
        if(webSocket!=null){
            // 1000 is the WebSocket normal-closure status code.
            webSocket.close(1000,"Connection close");
        }

        if(okHttpClient!=null){
            // Shutting down the dispatcher's executor lets its worker threads end; a new client is
            // built the next time the view is created.
            okHttpClient.dispatcher().executorService().shutdown();
        }
    }

    /**
     * Replaces the whole contents, unlike the add, remove and change methods that follow. Missions
     * of an unknown type are logged and dropped.
     */
    public void setupList(List<IpvMicromissionBean> ipvMicromissionBeans, DBManager dbManager){
        clearLists();
        for(IpvMicromissionBean ipvMicromissionBean: ipvMicromissionBeans){
            if(ipvMicromissionBean.getMim_mission_type() == MIM_MICROMISSION_TYPE_WITHDRAW){
                withdrawBeans.add(ipvMicromissionBean);
            } else if(ipvMicromissionBean.getMim_mission_type() == MIM_MICROMISSION_TYPE_DEPOSIT) {
                depositBeans.add(ipvMicromissionBean);
            } else {
                Log.e(TAG, "ERROR identifing Micromission TYPE!");
            }
        }

        // updateView reads locator names and attribute titles from this manager. The add, remove
        // and change methods therefore need setupList to have stored it before any card is built.
        this.dbManager = dbManager;

        updateView();
    }

    private void updateView(){
        if(findMicromissionAssigned) { return; }

        // Both UI steps go through runOnUiThread, which queues them in call order from a
        // background thread and runs them at once on the UI thread. The old rows are therefore
        // always removed before the new ones are added.
        getActivity().runOnUiThread(()->{
            clearView();
        });

        List<View> rows = new ArrayList<>();

        for(IpvMicromissionBean withdrawBean: withdrawBeans){
            Log.d(TAG, "Scanning Micromission: "+withdrawBean.getIpv_micromission_id());
            // A withdraw with no positive next id has no deposit to pair with, so it gets no card.
            if(withdrawBean.getNext_ipv_micromission_id()<=0){continue;}

            IpvMicromissionBean depositBean =
                    MicromissionUtils.getMicromissionById(
                            withdrawBean.getNext_ipv_micromission_id(), depositBeans);

            if(depositBean==null) { continue; }

            Log.d(TAG, "Found Deposit Micromission: "+depositBean.getIpv_micromission_id());

            // A positive ad_user_id marks the mission as taken. Missions taken by other users are
            // hidden, and one taken by the current user ends the scan.
            if( withdrawBean.getAd_user_id() > 0 ){
                Log.d(TAG, "Micromission "+withdrawBean.getIpv_micromission_id()+" is assigne yet");
                MicromissionsListActivity activity = (MicromissionsListActivity) getActivity();
                int ad_user_id = activity.getAdUserId();

                if( withdrawBean.getAd_user_id() == ad_user_id ){
                    Log.d(TAG, "Found mission assigned!");
                    findMicromissionAssigned = true;
                    // Returning here skips the final UI post, so the list already queued for
                    // clearing stays empty while the details activity opens.
                    activity.startMicromissionsDetailsActivity(withdrawBean, depositBean);
                    return;
                } else {
                    continue;
                }
            }

            final String from_locator_name = dbManager.getLocatorName(withdrawBean.getM_locator_id());
            final String to_locator_name = dbManager.getLocatorName(depositBean.getM_locator_id());
            final String locator_route = from_locator_name+" --> "+to_locator_name;

            // The combined status of the pair decides both the status text and the card colour
            // below.
            final String mission_status = MicromissionUtils.getFinalStatus(withdrawBean, depositBean);

            Log.d(TAG, String.format("Mission FROM %s TO %s",from_locator_name, to_locator_name));

            // Rows are inflated without a parent and attached later in a single UI-thread step.
            View row = getLayoutInflater().inflate(R.layout.row_toyota_mission, null);
            CardView cardView = row.findViewById(R.id.cardViewMicromission);
            MaterialTextView textViewMissionUdc = cardView.findViewById(R.id.textViewMissionUdC);
            MaterialTextView textViewMissionLocators = cardView.findViewById(R.id.textViewMissionLocators);
            MaterialTextView textViewMissionStatus = cardView.findViewById(R.id.textViewMissionStatus);

            textViewMissionUdc.setText(withdrawBean.getM_udc_id()+"");
            textViewMissionLocators.setText(locator_route);
            textViewMissionStatus.setText(MicromissionUtils.getStatusString(mission_status, getContext()));

            // An empty or "N" status keeps the bordered box drawable; any other status gets a
            // solid colour from MicromissionUtils.
            if(mission_status.isEmpty() || mission_status.equals("N")){
                cardView.setBackgroundResource(R.drawable.design_box_borders);
            } else {
                cardView.setCardBackgroundColor(MicromissionUtils.getColorByStatus(mission_status, getContext()));
            }


            // LOAD MISSION DATA
            View missionMachineContainer = row.findViewById(R.id.missionMachineContainer);
            // Machine, order and partner each hide their container when the value is null or only
            // whitespace.
            if (withdrawBean.getMim_machine() != null && !withdrawBean.getMim_machine().trim().isEmpty()) {
                MaterialTextView textViewMachine = row.findViewById(R.id.textViewMachine);
                textViewMachine.setText(withdrawBean.getMim_machine());
                missionMachineContainer.setVisibility(View.VISIBLE);
            } else {
                missionMachineContainer.setVisibility(View.GONE);
            }

            View missionOrderContainer = row.findViewById(R.id.missionOrderContainer);
            if (withdrawBean.getOrderName() != null && !withdrawBean.getOrderName().trim().isEmpty()) {
                MaterialTextView textViewOrder = row.findViewById(R.id.textViewOrder);
                textViewOrder.setText(withdrawBean.getOrderName());
            } else {
                missionOrderContainer.setVisibility(View.GONE);
            }

            View missionBPartnerContainer = row.findViewById(R.id.missionBPartnerContainer);
            if (withdrawBean.getBPartnerName() != null && !withdrawBean.getBPartnerName().trim().isEmpty()) {
                MaterialTextView textViewBPartner = row.findViewById(R.id.textViewBPartner);
                textViewBPartner.setText(withdrawBean.getBPartnerName());
            } else {
                missionBPartnerContainer.setVisibility(View.GONE);
            }

            LinearLayoutCompat productsContainer = row.findViewById(R.id.missionUdcProductsContainer);
            if(withdrawBean.getUdcProducts() != null){
                for(ProductBean product: withdrawBean.getUdcProducts()){
                    View rowUdcProduct = getLayoutInflater().inflate(R.layout.row_udc_product, null);

                    TextView textViewProduct = rowUdcProduct.findViewById(R.id.card_udc_product);
                    TextView textViewProductLot = rowUdcProduct.findViewById(R.id.card_udc_product_lot);
                    TextView textViewProductQty = rowUdcProduct.findViewById(R.id.card_udc_product_qty);

                    textViewProduct.setText( product.getValueProduct() + " - " + product.getName() );
                    textViewProductLot.setText(product.getLot());
                    // Quantity always shows two decimals: 3.5 becomes "3.50" and 12 becomes
                    // "12.00".
                    textViewProductQty.setText(new DecimalFormat("0.00").format(product.getQtyonhand()));

                    LinearLayoutCompat attr_container = rowUdcProduct.findViewById(R.id.card_udc_product_attr_container);
                    if(product.getAttributes() != null){
                        attr_container.setVisibility(View.VISIBLE);
                        for(AttributeValueBean attribute : product.getAttributes()){
                            LinearLayout attributeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.product_readonly_attribute, null);
                            // Attribute titles are looked up by the attribute id turned into a
                            // string.
                            String attribute_title = dbManager.getAttributeTitle(Integer.toString(attribute.getM_attribute_id()));

                            ((MaterialTextView)attributeLayout.findViewById(R.id.dialog_product_attribute_label))
                                    .setText(attribute_title);
                            ((MaterialTextView)attributeLayout.findViewById(R.id.dialog_product_attribute_value))
                                    .setText(attribute.getDisplayvalue());

                            attr_container.addView(attributeLayout);
                        }
                    }

                    productsContainer.addView(rowUdcProduct);
                }
            }


            cardView.setOnClickListener((view)->{
                // The index only goes to the log. The listener captures withdrawBean, and that
                // captured mission is what is sent for confirmation.
                int clickedIndex = ((LinearLayout)row.getParent()).indexOfChild(row);
                Log.d(TAG, "Clicked on row: "+clickedIndex);

                // Rows skip some withdraw missions, so the row index does not match the list index
                MicromissionsListActivity activity = (MicromissionsListActivity) getActivity();
                activity.showConfirmAssignMission(withdrawBean);
            });

            rows.add(row);
        }

        // The list and the empty-state text swap visibility, so exactly one of them is shown: no
        // rows shows the message.
        getActivity().runOnUiThread(()->{
            for(View row : rows){
                listView.addView(row);
            }
            listView.setVisibility( rows.size() > 0 ? View.VISIBLE : View.GONE );
            textViewNoMissionAvailable.setVisibility( rows.size() == 0 ? View.VISIBLE : View.GONE );
        });
    }

    private void clearView() {
        listView.removeAllViews();
    }

    private void clearLists(){
        withdrawBeans.clear();
        depositBeans.clear();
    }

    public void addMicromission(IpvMicromissionBean changedMicromission) {
        // contains relies on the bean's equals. A mission already present means the local state
        // has drifted, so the user sees an error asking for a sync.
        if(depositBeans.contains(changedMicromission) || withdrawBeans.contains(changedMicromission)){
            Log.e(TAG, "Micromission alredy exists!");
            Toasty.error(getContext(), R.string.mission_disalign_need_sync).show();
            return;
        }

        List<IpvMicromissionBean> list;

        if(changedMicromission.getMim_mission_type()==MIM_MICROMISSION_TYPE_WITHDRAW) {
            list = withdrawBeans;
        } else if(changedMicromission.getMim_mission_type()==MIM_MICROMISSION_TYPE_DEPOSIT){
            list = depositBeans;
        } else {
            return;
        }

        list.add(changedMicromission);

        // The list is kept in the beans' natural order, so cards appear in that order after each
        // insert.
        Collections.sort(list);
        updateView();
    }

    public void removeMicromission(IpvMicromissionBean removedMicromission){
        List<IpvMicromissionBean> list;
        int index;

        // Deposits are searched first, then withdraws, and only the first equal entry is removed.
        // An unknown mission causes no refresh.
        if(depositBeans.contains(removedMicromission)){
            index = depositBeans.indexOf(removedMicromission);
            list = depositBeans;
        } else if(withdrawBeans.contains(removedMicromission)){
            index = withdrawBeans.indexOf(removedMicromission);
            list = withdrawBeans;
        } else {
            return;
        }

        list.remove(index);

        updateView();
    }

    public void changeMicromission(IpvMicromissionBean changedMicromission){
        // If the type is neither withdraw nor deposit, the change goes into this throwaway list,
        // leaving the stored lists untouched, but the view is still refreshed.
        List<IpvMicromissionBean> list = new ArrayList<>();

        if(changedMicromission.getMim_mission_type()==MIM_MICROMISSION_TYPE_WITHDRAW) {
            list = withdrawBeans;
        } else if(changedMicromission.getMim_mission_type()==MIM_MICROMISSION_TYPE_DEPOSIT){
            list = depositBeans;
        }

        // An equal entry is replaced in place so the newer field values, such as the assigned
        // user, are shown; otherwise the mission is appended.
        if(list.contains(changedMicromission)){
            int index = list.indexOf(changedMicromission);
            list.set(index, changedMicromission);
        } else {
            list.add(changedMicromission);
        }

        MicromissionsListActivity activity = (MicromissionsListActivity) getActivity();
        int ad_user_id = activity.getAdUserId();

        // A mission assigned to another user stays stored and the list is not re-sorted; the
        // refreshed view hides it.
        if(changedMicromission.getAd_user_id() > 0 && changedMicromission.getAd_user_id() != ad_user_id){
            updateView();
            return;
        }

        // An unassigned mission, or one assigned to the current user, is re-sorted before the
        // refresh. The refresh may then open the details screen.
        Collections.sort(list);
        updateView();
    }
}
