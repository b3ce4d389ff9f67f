/*
 * Static helpers that turn micromission priorities and one-letter states into labels, colors and a
 * combined state. Priority choices travel as a list index: getPriorityListIds gives the label
 * resources in index order, and getPriorityByIndex turns the chosen index into the stored number.
 * getPriorityString then maps that number back to a label band. The state helpers read the codes
 * "E", "N", "T" and "I" held in IpvMicromissionBean.
 */
package com.prireria.ipvpack.Classes;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.prireria.ipvpack.R;

import java.util.ArrayList;
import java.util.List;

public class MicromissionUtils {

    private static final String TAG = "MicromissionUtils";

    /**
     * Positions 0, 1 and 2 must line up with the cases of getPriorityByIndex, or a picked label
     * would store the wrong number.
     */
    public static List<Integer> getPriorityListIds() {
        List<Integer> resource = new ArrayList<>();
        resource.add(R.string.priority_max);
        resource.add(R.string.priority_default);
        resource.add(R.string.priority_low);
        return resource;
    }

    /**
     * Trace: index 1 gives 600, which getPriorityString puts in the default band. Any index
     * outside 0 to 2, such as -1, gives 999, which lands in the low band.
     */
    public static int getPriorityByIndex(int index) {
        switch (index) {
            case 0:
                return 300;
            case 1:
                return 600;
            case 2:
                return 800;
            default:
                return 999;
        }
    }

    /**
     * Bands: up to 300 → max, 301–600 → default, above 600 → low. E.g. 800 and 999 both give the
     * low label.
     */
    public static String getPriorityString(int priority, Context context) {
        if (priority <= 300)
            return context.getString(R.string.priority_max);
        else if (priority > 600)
            return context.getString(R.string.priority_low);
        else
            return context.getString(R.string.priority_default);
    }

    /**
     * Builds a new list on each call, so a caller's changes do not reach other callers.
     */
    public static List<String> getMachineList() {
        List<String> machines = new ArrayList<>();
        machines.add("TOY_1");
        machines.add("MANUAL");
        return machines;
    }

    /**
     * Switching on a String calls hashCode, so a null status throws a NullPointerException;
     * unknown codes fall back to the accent color.
     */
    public static int getColorByStatus(String status, Context context) {
        Resources.Theme theme = context.getTheme();
        Log.d(TAG, "Status: " + status);
        switch (status) {
            case "E":
                return context.getResources().getColor(R.color.red_light, theme);
            case "N":
                return context.getResources().getColor(R.color.cyan_darker, theme);
            case "T":
                return context.getResources().getColor(R.color.cactus_green, theme);
            case "I":
                return context.getResources().getColor(R.color.yellow, theme);
            default:
                return context.getResources().getColor(R.color.colorAccent, theme);
        }
    }

    /**
     * Unknown codes return an empty string instead of a label, and a null status throws as in
     * getColorByStatus.
     */
    public static String getStatusString(String status, Context context) {
        switch (status) {
            case "E":
                return context.getResources().getString(R.string.mission_status_error);
            case "T":
                return context.getResources().getString(R.string.mission_status_complete);
            case "I":
                return context.getResources().getString(R.string.mission_status_doing);
            case "N":
                return context.getResources().getString(R.string.mission_status_idle);
            default:
                return "";
        }
    }

    /**
     * Precedence: an "E" on either side wins, then "T" on both sides, then a withdraw state of "I"
     * or "T" gives "I", then a withdraw state of "N" gives "N". Examples: "T" with "N" returns
     * "I", "N" with "I" returns "N", and "X" with "N" returns "". Both beans and both states must
     * be non-null.
     */
    public static String getFinalStatus(IpvMicromissionBean micromissionWithdrawBean, IpvMicromissionBean micromissionDepositBean) {
        String withdrawMicroStatus = micromissionWithdrawBean.getMim_mission_state();
        String depositMicroStatus = micromissionDepositBean.getMim_mission_state();
        if (withdrawMicroStatus.equals("E") || depositMicroStatus.equals("E"))
            return "E";
        else if (withdrawMicroStatus.equals("T") && depositMicroStatus.equals("T"))
            return "T";
        else if (withdrawMicroStatus.equals("I") || withdrawMicroStatus.equals("T"))
            return "I";
        else if (withdrawMicroStatus.equals("N"))
            return "N";
        else
            return "";
    }

    /**
     * Linear scan that returns the first bean with a matching id, or null when none matches, so
     * callers must check the result.
     */
    public static IpvMicromissionBean getMicromissionById(int micromissionId, List<IpvMicromissionBean> micromissions) {
        for (IpvMicromissionBean m : micromissions) {
            if (m.getIpv_micromission_id() == micromissionId)
                return m;
        }
        return null;
    }
}
