/*
 * Tests NetworkInfo's byte-array getters for carrier, country, network type and MAC address
 * against Robolectric's telephony, connectivity and Wi-Fi shadows and the host's /sys/class/net.
 * Before setContext, the carrier, country and type getters return empty arrays; after it, they
 * read the system services. The MAC lookup tries the named adapter's sysfs address first, then
 * WifiManager, and otherwise returns an empty array.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoTest {

	@Test
	public void carrierCountryAndNetworkTypeComeFromTheSystemOnceTheContextIsSet() {
		NetworkInfo info = NetworkInfo.getInstance();
		assertEquals("", new String(info.getCarrier()) + new String(info.getCountry()) + new String(info.getNetworkType()));

		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("fr");
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// A connected Wi-Fi network, whose type name the getter reports in lower case, WIFI
		// becoming wifi.
		android.net.NetworkInfo network = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true);
		// Robolectric leaves the type name unset; the platform always names the type.
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(network);
		info.setContext(app);
		assertEquals("Carrier", new String(info.getCarrier()));
		assertEquals("fr", new String(info.getCountry()));
		assertEquals("wifi", new String(info.getNetworkType()));
		// With no active network the type is empty again, so the getter reads the connection state
		// on each call.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("", new String(info.getNetworkType()));
	}

	@Test
	public void macAddressComesFromSysElseWifiManagerElseIsEmpty() throws Exception {
		// A new instance, so no context has been set on it.
		NetworkInfo info = new NetworkInfo();
		// Before setContext the WifiManager is skipped.
		assertEquals(0, info.getMacAddress("nosuch0".getBytes()).length);
		Context app = RuntimeEnvironment.getApplication();
		info.setContext(app);

		// An adapter of this machine with a valid address; lo's zeros are refused.
		assertEquals(0, info.getMacAddress("lo".getBytes()).length);
		// Picks the first adapter whose address file holds a colon-separated MAC other than
		// 00:00:00:00:00:00 or 02:00:00:00:00:00, and expects getMacAddress to return those six
		// bytes.
		String name = null, address = null;
		for (String n : new File("/sys/class/net").list()) {
			Path file = Paths.get("/sys/class/net", n, "address");
			String a = Files.isRegularFile(file) ? new String(Files.readAllBytes(file)).trim() : "";
			if (a.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}") && !a.matches("0[02](:00){5}")) {
				name = n;
				address = a;
				break;
			}
		}
		assertNotNull(name);
		StringBuilder got = new StringBuilder();
		// Each byte is formatted as :xx, so the result matches the file text with a leading colon.
		for (byte b : info.getMacAddress(name.getBytes())) got.append(String.format(":%02x", b));
		assertEquals(":" + address, got.toString());

		// No such adapter: WifiManager's placeholder address is refused, and no interface has the name.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		// 02:00:00:00:00:00 from WifiManager counts as no address.
		shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
		assertEquals(0, info.getMacAddress("nosuch0".getBytes()).length);
		// A dash-separated address is parsed into its six bytes.
		shadowOf(wifi).setMacAddress("0a-1b-2c-3d-4e-5f");
		assertArrayEquals(new byte[] {0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f}, info.getMacAddress("nosuch0".getBytes()));
	}
}
