package elrotia.pulvitickets;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

public class tools_generic {

    private final Activity activity;

    public tools_generic(Activity activity) {
        this.activity = activity;
    }

    // no ad service here: the banner's stand-in shows in its place
    public void initAdView(AdView mAdView) {
        mAdView.setVisibility(View.VISIBLE);
    }

    public void openActivity(Class<?> activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
    }

    // the opened activity reads the id from the extra "id"
    public void openActivityWithID(Class<?> activityClass, int id) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    // value padded with zeros to width digits: digit(4, 3) is 004
    public String digit(int value, int width) {
        return String.format(Locale.US, "%0" + width + "d", value);
    }

    // seconds as mm:ss
    public String timeFormat(int seconds) {
        return digit(seconds / 60, 2) + ":" + digit(seconds % 60, 2);
    }

    // this device's first address that is not a loopback one, IPv4 or IPv6
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    String hostAddress = address.getHostAddress();
                    boolean isIPv4 = hostAddress.indexOf(':') < 0;
                    if (!address.isLoopbackAddress() && isIPv4 == useIPv4) {
                        return isIPv4 ? hostAddress : hostAddress.split("%")[0];
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
}
