package com.melnelia.sharedlib;

import android.text.TextUtils;
import android.util.Log;

// Helper class for determining device's record capability

public class DeviceManager {
    /**
     * Resource name used in the log lines.
     */
    private static final String TAG="DeviceManager";

    /**
     * Returns true without any version check when the activator is not in use; otherwise the
     * activator version must be at least the lowest_good_record_version resource.
     */
    public static boolean isGoodRecordingVersion() {
        boolean goodVersion;
        String lowestGoodVersion=ActivateApp.getAppString(  R.string.lowest_good_record_version);
        ActivatorManager activator=ActivatorManager.getInstance();
        String currentVersion=activator.getActivatorVersion();
        // The activator version is read before this check, but only compared when the activator is
        // in use.
        if(!activator.isUsed()) return true;

        goodVersion=testVersion(currentVersion, lowestGoodVersion);
        return goodVersion;
    }

    /**
     * Both the activator version and the base version must pass their own thresholds; there is no
     * bypass when the activator is unused.
     */
    public static boolean isGoodRRVersion() {
        boolean goodVersion1,goodVersion2;
        String lowestGoodVersion1=ActivateApp.getAppString(  R.string.lowest_good_rr_version_activate);
        ActivatorManager activator=ActivatorManager.getInstance();
        String currentVersion1=activator.getActivatorVersion();
        String lowestGoodVersion2=ActivateApp.getAppString(  R.string.lowest_good_rr_version_base);
        String currentVersion2=activator.getBaseVersion();

        goodVersion1=testVersion(currentVersion1, lowestGoodVersion1);
        goodVersion2=testVersion(currentVersion2, lowestGoodVersion2);
        return (goodVersion1 && goodVersion2);
    }

    /**
     * Splits on dots and compares segment by segment as hex numbers, as the base reports them. A
     * null current version, or one with fewer segments than the threshold, fails. Extra trailing
     * segments are ignored, so "1.2.5" against "1.2" counts as equal and passes.
     */
    private static boolean testVersion(String currentVersion,String lowestGoodVersion) {
        boolean goodVersion=false;

            // See if our version is newer
        Log.d(TAG, "canRecord: lowestGood "+lowestGoodVersion+" current "+currentVersion);
        if(currentVersion !=null) {
        String[] currentTrio=currentVersion.split("\\.");
        String[] lowestGoodTrio=lowestGoodVersion.split("\\.");
            if (currentTrio.length < lowestGoodTrio.length) {
                goodVersion = false;        // we have an invalid version
            } else {
                goodVersion = true;         // equal versions count as good
                for (int trioIdx = 0; trioIdx < lowestGoodTrio.length; trioIdx++) {
                    if (Integer.parseInt(currentTrio[trioIdx], 16) > Integer.parseInt(lowestGoodTrio[trioIdx], 16)) {
                        goodVersion = true;
                        break;
                    } else if (Integer.parseInt(currentTrio[trioIdx], 16) < Integer.parseInt(lowestGoodTrio[trioIdx], 16)) {
                        goodVersion = false;
                        break;
                    }
                }
            }
        }
        Log.d(TAG, "testVersion: goodVersion "+goodVersion);

        return goodVersion;
    }

    /**
     * Fails only when mDeviceName exactly matches an entry in no_record_device_list.
     */
    public static boolean isGoodRecordingDevice() {
        // We keep a list of bad Devices
        boolean goodDevice=true;
        String[] deviceList=ActivateApp.getAppResources().getStringArray(R.array.no_record_device_list);

        for(String device : deviceList) {
            if(TextUtils.equals(device,MainActivity.mDeviceName)) {
                goodDevice=false;
                break;
            }
        }
        Log.d(TAG, "isGoodRecordingDevice: "+goodDevice);
        return goodDevice;
    }

    /**
     * Recording needs both a passing version and a device that is not on the list.
     */
    public static boolean canRecord() {
        return (isGoodRecordingVersion() && isGoodRecordingDevice());
    }

}
