/*
 * Shows a linked pair of micromissions, a withdraw and a deposit, and keeps them current from a
 * WebSocket feed. onCreate builds the socket listener and gives it this fragment. onViewCreated
 * opens a socket to the base host followed by ipvmicromissionssocket, and onDestroyView closes it
 * and shuts down the client's dispatcher threads. The host activity supplies both beans through
 * setupMicromissionBeans. Later changes come in through changeMicromission and removeMicromission,
 * which either replace the matching bean and redraw or ask the activity to show the revoke dialog.
 * Drawing needs both beans and a MicromissionsDetailsActivity host, which also provides the
 * database manager, the user id and the dialogs.
 */
package com.prireria.ipvpack.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textview.MaterialTextView;
import com.prireria.ipvpack.Activities.MicromissionsDetailsActivity;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IpvMicromissionBean;
import com.prireria.ipvpack.Classes.MicromissionUtils;
import com.prireria.ipvpack.Classes.MicromissionWSListener;
import com.prireria.ipvpack.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public class ViewMicromissionsDetails extends Fragment {

    private final String TAG = ViewMicromissionsDetails.class.getSimpleName();

    private final int MIM_MICROMISSION_TYPE_WITHDRAW = 9;
    private final int MIM_MICROMISSION_TYPE_DEPOSIT = 10;

    private CardView cardViewWithdraw;
    private CardView cardViewDeposit;

    private AppCompatImageView alertImageWithdraw;
    private AppCompatImageView alertImageDeposit;

    private MaterialTextView textViewUdc;
    private MaterialTextView textViewLocators;
    private MaterialTextView textViewMachine;
    private MaterialTextView textViewPriority;
    private MaterialTextView textViewSentToMim;

    private MaterialTextView textViewWithdrawLocator;
    private MaterialTextView textViewWithdrawStatus;
    private MaterialTextView textViewDepositLocator;
    private MaterialTextView textViewDepositStatus;
    private MaterialTextView textViewWithdrawError;
    private MaterialTextView textViewDepositError;
    private View depositErrorContainer;
    private View withdrawErrorContainer;

    /**
     * Both beans stay null until setupMicromissionBeans runs, and updateView draws nothing while
     * either one is null.
     */
    private IpvMicromissionBean withdrawBean;
    private IpvMicromissionBean depositBean;

    /**
     * The client and socket are created in onViewCreated and released in onDestroyView, so there
     * is one socket per view lifetime rather than per fragment lifetime.
     */
    private OkHttpClient okHttpClient;
    private WebSocket webSocket;
    private MicromissionWSListener wsListener;

    private MaterialTextView textViewWithdrawBarcodeReaded;
    private View withdrawBarcodeContainer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and reused by every socket that onViewCreated opens,
        // so it outlives view recreation.
        wsListener = new MicromissionWSListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_micromissions_details,container,false);
        initializeView(view);
        return view;
    }

    /**
     * Only caches view references. No text is set until both beans arrive, so the layout's
     * defaults show until then.
     */
    private void initializeView(View view) {
        cardViewWithdraw = view.findViewById(R.id.cardViewWithdrawMission);
        cardViewDeposit = view.findViewById(R.id.cardViewDepositMission);

        alertImageWithdraw = view.findViewById(R.id.imageViewAlertWithdraw);
        alertImageDeposit = view.findViewById(R.id.imageViewAlertDeposit);

        textViewUdc = view.findViewById(R.id.textViewUdc);
        textViewLocators = view.findViewById(R.id.textViewLocators);
        textViewMachine = view.findViewById(R.id.textViewMachine);
        textViewPriority = view.findViewById(R.id.textViewPriority);
        textViewSentToMim = view.findViewById(R.id.textViewSentToMim);

        textViewWithdrawLocator = view.findViewById(R.id.textViewWithdrawLocator);
        textViewWithdrawStatus = view.findViewById(R.id.textViewWithdrawStatus);

        textViewDepositLocator = view.findViewById(R.id.textViewDepositLocator);
        textViewDepositStatus = view.findViewById(R.id.textViewDepositStatus);

        textViewWithdrawError = view.findViewById(R.id.textViewWithdrawErrorDesc);
        textViewDepositError = view.findViewById(R.id.textViewDepositErrorDesc);

        textViewWithdrawBarcodeReaded = view.findViewById(R.id.textViewWithdrawBarcode);
        withdrawBarcodeContainer = view.findViewById(R.id.withdrawBarcodeContainer);

        withdrawErrorContainer = view.findViewById(R.id.withdrawErrorContainer);
        depositErrorContainer = view.findViewById(R.id.depositErrorContainer);
    }

    /**
     * Call this only after onCreateView has cached the views, because updateView writes to them
     * straight away.
     */
    public void setupMicromissionBeans(IpvMicromissionBean withdrawBean, IpvMicromissionBean depositBean) {
        this.withdrawBean = withdrawBean;
        this.depositBean = depositBean;
        updateView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG,"onViewCreated()");
        // The path is appended with no separator, so base_ws_host must already end with one.
        String hostUrl = getResources().getString(R.string.base_ws_host) + "ipvmicromissionssocket";
        Request request = new Request.Builder().url(hostUrl).build();
        okHttpClient = new OkHttpClient();
        // newWebSocket connects asynchronously, and wsListener receives the socket events on
        // OkHttp threads rather than the UI thread.
        webSocket = okHttpClient.newWebSocket(request, wsListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG,"onDestroyView()");
        // 1000 is the WebSocket normal-closure status code.
        webSocket.close(1000, "Connection close");
        // Stops the client's dispatcher threads. This client is not reused afterwards, because the
        // next onViewCreated builds a new one.
        okHttpClient.dispatcher().executorService().shutdown();
    }

    private void updateView() {
        // Both halves are required, because every redraw reads locators and states from each bean.
        if (withdrawBean == null || depositBean == null) {
            return;
        }
        // Read before posting to the UI thread. The cast assumes the host is a
        // MicromissionsDetailsActivity.
        DBManager dbManager = ((MicromissionsDetailsActivity) getActivity()).getDbManager();
        // runOnUiThread lets updateView be called from a background thread such as the socket
        // callbacks. On the UI thread the block runs immediately.
        getActivity().runOnUiThread(() -> {
            // The empty-string concatenation turns the id into text, so setText receives a
            // CharSequence and never its resource-id overload.
            textViewUdc.setText("" + withdrawBean.getM_udc_id());
            textViewMachine.setText(withdrawBean.getMim_machine());
            textViewPriority.setText(MicromissionUtils.getPriorityString(withdrawBean.getPriority(),getContext()));
            textViewSentToMim.setText(withdrawBean.isProcessing() ? getResources().getString(R.string.dialog_generic_yes) :
                    getResources().getString(R.string.dialog_generic_no));

            // Each locator name is looked up once and reused for the summary line and its card.
            // For example, withdraw A and deposit B give "A --> B".
            String withdrawLocatorName = dbManager.getLocatorName(withdrawBean.getM_locator_id());
            String depositLocatorName = dbManager.getLocatorName(depositBean.getM_locator_id());
            textViewLocators.setText(withdrawLocatorName + " --> " + depositLocatorName);

            String withdrawStatus = withdrawBean.getMim_mission_state();
            textViewWithdrawLocator.setText(withdrawLocatorName);
            textViewWithdrawStatus.setText(MicromissionUtils.getStatusString(withdrawStatus,getContext()));

            String depositStatus = depositBean.getMim_mission_state();
            textViewDepositLocator.setText(depositLocatorName);
            textViewDepositStatus.setText(MicromissionUtils.getStatusString(depositStatus, getContext()));

            cardViewWithdraw.setCardBackgroundColor(MicromissionUtils.getColorByStatus(withdrawStatus, getContext()));
            cardViewDeposit.setCardBackgroundColor(MicromissionUtils.getColorByStatus(depositStatus, getContext()));

            String barcodeName = withdrawBean.getM_udc_readed_code();
            textViewWithdrawBarcodeReaded.setText(barcodeName);
            // The barcode row is shown only for a non-blank code. A null or whitespace-only code
            // hides the row, although its text is still set.
            withdrawBarcodeContainer.setVisibility(barcodeName != null && !barcodeName.trim().isEmpty() ? View.VISIBLE : View.GONE);

            // State "E" shows the alert icon and the error box, and the error description is set
            // either way. The state is the receiver of equals, so it must be non-null.
            boolean mustShowWithdrawError = withdrawStatus.equals("E");
            alertImageWithdraw.setVisibility(mustShowWithdrawError ? View.VISIBLE : View.GONE);
            withdrawErrorContainer.setVisibility(mustShowWithdrawError ? View.VISIBLE : View.GONE);
            textViewWithdrawError.setText(withdrawBean.getMim_error_desc());


            boolean mustShowDepositError = depositStatus.equals("E");
            alertImageDeposit.setVisibility(mustShowDepositError ? View.VISIBLE : View.GONE);
            depositErrorContainer.setVisibility(mustShowDepositError ? View.VISIBLE : View.GONE);
            textViewDepositError.setText(depositBean.getMim_error_desc());

            ((MicromissionsDetailsActivity)getActivity()).updateFabs();

            // A deposit in state "T" opens the completion dialog. The check runs on every redraw,
            // so a bean that stays at "T" opens the dialog again each time updateView runs.
            if (depositBean.getMim_mission_state().equals("T")) {
                Log.d(TAG, "Missioni completate!");
                ((MicromissionsDetailsActivity)getActivity()).showCompleteMissionDialog();
            }
        });
    }

    public void removeMicromission(IpvMicromissionBean missionBean) {
        // Matching uses IpvMicromissionBean.equals, so that method decides what counts as the same
        // mission. A match shows the revoke dialog and leaves both beans unchanged.
        if (withdrawBean.equals(missionBean) || depositBean.equals(missionBean)) {
            MicromissionsDetailsActivity activity = (MicromissionsDetailsActivity) getActivity();
            if (activity != null) {
                activity.showRevokeMissionDialog();
            }
        }
    }

    public void changeMicromission(IpvMicromissionBean missionBean) {
        // A socket update that arrives after the fragment left its activity is dropped.
        if (getActivity() == null) {
            return;
        }
        if (withdrawBean.equals(missionBean) || depositBean.equals(missionBean)) {
            // For the current user's own change, the incoming object replaces whichever bean it
            // equals, and updateView then repaints both cards from the newest copies.
            if (missionBean.getAd_user_id() == getUserId()) {
                if (withdrawBean.equals(missionBean)) {
                    withdrawBean = missionBean;
                } else {
                    depositBean = missionBean;
                }
                updateView();
            } else {
                // the mission was taken by another user
                MicromissionsDetailsActivity activity = (MicromissionsDetailsActivity) getActivity();
                if (activity != null) {
                    activity.showRevokeMissionDialog();
                }
            }
        }
    }

    private int getUserId() {
        // Assumes a MicromissionsDetailsActivity host. changeMicromission calls this only after
        // checking that the activity is non-null.
        return ((MicromissionsDetailsActivity) getActivity()).getAdUserId();
    }

    /**
     * Returns the bean last set or replaced by changeMicromission, or null before setup.
     */
    public IpvMicromissionBean getWithdrawBean() {
        return withdrawBean;
    }

    public IpvMicromissionBean getDepositBean() {
        return depositBean;
    }
}
