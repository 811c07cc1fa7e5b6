package com.lanrodex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lanrodex.sdk.jni.INetworkInfo;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Singleton subclass of the generated base; because its class is not INetworkInfo, calls from
 * native code are routed to these overrides rather than the base implementation.
 */
final class NetworkInfo extends INetworkInfo {
    private Context mContext;

    private static final byte[] ZERO_MAC_ADDRESS = new byte[]{0,0,0,0,0,0};
    private static final byte[] DUMMY_MAC_ADDRESS = new byte[]{2,0,0,0,0,0};

    @Override
    public byte[] getCarrier() {
        // Until setContext has been called, an empty byte array is returned instead of querying
        // the telephony service.
        if (null == this.mContext) {
            return "".getBytes();
        }

        TelephonyManager mTelephonyManager = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyManager.getNetworkOperatorName().getBytes();
    }

    @Override
    public byte[] getCountry() {
        if (null == this.mContext) {
            return "".getBytes();
        }
        TelephonyManager mTelephonyManager = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyManager.getNetworkCountryIso().getBytes();
    }

    /**
     * Determine the mac address for a given network adapter
     * @param adapterName Name of adapter whose mac address is being requested
     * @return mac address of specified adapter, or empty token if unable to find
     */
    @Override
    public byte[] getMacAddress(byte[] adapterName) {
        String adapterNameStr = new String(adapterName);
        final byte[] macAddress = new byte[6];
        boolean macFound = false;


        // Option 1: use adapter name to construct path to read mac address from OS
        String sysFile = "/sys/class/net/" + adapterNameStr + "/address";
        boolean sysFileExists = new File(sysFile).isFile();
        if (sysFileExists) {
            // The sysfs file normally ends with a newline; the parser only reads the first two
            // characters of each group, so the trailing newline is ignored. An all-zero or
            // 02:00:00:00:00:00 address, such as the loopback adapter's, falls through.
            byte[] bytes = Utils.fileContent(sysFile);
            if (bytes != null) {
                macFound = parseMacAddress(new String(bytes), macAddress) && isValidMacAddress(macAddress);
            }
        }

        // Option 2: use android WifiManager API
        //
        // NOTE: WifiManager may report 02:00:00:00:00:00, which is rejected
        // by isValidMacAddress.
        // Skipped until setContext has been called, as in the other getters.
        if (!macFound && null != this.mContext) {
            WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            macFound = parseMacAddress(wifiInf.getMacAddress(), macAddress);
            // The validity check runs after parsing, so a reported all-zero or 02:00:00:00:00:00
            // address falls through to the next option.
            macFound = macFound && isValidMacAddress(macAddress);
        }

        // Option 3: enumerate adapters and read address from java API
        if (!macFound) {
            try {
                List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : networkInterfaces) {
                    if (adapterNameStr.equals(nif.getName())) {
                        final byte[] macBytes = nif.getHardwareAddress();
                        // Breaks at the first adapter whose name matches but whose address is
                        // unusable, leaving macFound false.
                        if (macBytes == null || !isValidMacAddress(macBytes)) {
                            break;
                        }
                        // Copies six bytes; a hardware address shorter than six bytes would throw
                        // here.
                        System.arraycopy(macBytes, 0, macAddress, 0, macAddress.length);
                        macFound = isValidMacAddress(macAddress);
                    }
                }
            } catch (SocketException e) {
                Log.e(e.toString());
            }
        }

        // An empty array, never a zero-filled one, signals that no address was found.
        return macFound ? macAddress : new byte[0];
    }

    @Override
    public byte[] getNetworkType() {
        if (null == this.mContext) {
            return "".getBytes();
        }
        ConnectivityManager mConnectivityManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        if (null == activeNetwork) {
            return "".getBytes();
        }
        // For example, the type name "WIFI" becomes "wifi".
        return activeNetwork.getTypeName().toLowerCase().getBytes();
    }

    boolean isValidMacAddress(byte[] macAddress) {
        return null != macAddress
                && !Arrays.equals(macAddress, ZERO_MAC_ADDRESS)
                && !Arrays.equals(macAddress, DUMMY_MAC_ADDRESS);
    }

    boolean parseMacAddress(String macAddress, byte[] macBytes) {
        boolean parsed = false;

        // Accepts ':' or '-' separators, e.g. "aa:bb:cc:dd:ee:ff" gives six groups of two hex
        // digits.
        String[] macHex = macAddress.split("[:-]");
        if (macHex.length == macBytes.length){
            parsed = true;
            for (int i = 0; i < macBytes.length; i++) {
                // Only the first two characters of each group are used; a non-hex character gives
                // -1 from Character.digit and yields a wrong byte rather than a failure.
                if (macHex[i].length() < 2) {
                    parsed = false;
                    break;
                }
                macBytes[i] = (byte)((Character.digit(macHex[i].charAt(0), 16) << 4)
                        + Character.digit(macHex[i].charAt(1), 16));
            }
        }

        return parsed;
    }

    public static NetworkInfo getInstance() {
        return NetworkInfoHolder.sInstance;
    }

    public void setContext(Context c) {
        mContext = c;
    }

    /**
     * Holder idiom: the instance is created lazily on first getInstance call, with class
     * initialisation making it thread-safe.
     */
    private static final class NetworkInfoHolder {
        private static NetworkInfo sInstance = new NetworkInfo();
    }
}
