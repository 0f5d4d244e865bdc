/*
 * Checks GlobalConfig's product-dependent switches, MAC address, version string and HTTP user
 * agent under Robolectric, with the product id property set before every test. The hotel switch
 * and the user agent are changed in the middle of a test, so those two are shown to be read from
 * system properties at each call.
 */
package com.telvivik.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {
	@Before
	public void setUp() {
		// GlobalConfig reads the product id once, when it loads.
		ShadowSystemProperties.override("ro.product.telvivik.id", "7401");
	}

	@Test
	public void productSwitchesFollowTheProductProperties() {
		assertEquals("7401", GlobalConfig.getProduct());
		assertEquals("D900", GlobalConfig.getModel());
		assertFalse(GlobalConfig.supportVideo());
		assertTrue(GlobalConfig.supportVideoInvitCancel());
		assertFalse(GlobalConfig.supportDHBalance());
		assertTrue(GlobalConfig.displayVolumeUI());
		assertTrue(GlobalConfig.hiddenSettingsShortcuts());
		assertTrue(GlobalConfig.supportTelvivikCSV());
		assertFalse(GlobalConfig.isHotelProduct());
		// Setting the hotel property after the asserts above still flips the result, so
		// isHotelProduct consults the property on every call instead of keeping a value from load
		// time.
		ShadowSystemProperties.override("ro.product.telvivik.hotel.enable", "true");
		assertTrue(GlobalConfig.isHotelProduct());
	}

	@Test
	public void macAddressIsEth0s() throws Exception {
		// The expected value is read from the eth0 address file of the machine running the test,
		// and trim removes the trailing newline the file ends with.
		String eth0 = new String(Files.readAllBytes(Paths.get("/sys/class/net/eth0/address")), StandardCharsets.US_ASCII);
		assertEquals(eth0.trim(), GlobalConfig.getMacAddress());
	}

	@Test
	public void versionIsEmptyWithoutTheVersionFile() {
		// Without a version file the expected result is an empty string, not null and not an
		// exception.
		assertEquals("", GlobalConfig.getVersion());
	}

	@Test
	public void httpUserAgentIsReadOnEachCall() {
		// http.agent is unset at first and reads as ""; the override that follows shows the getter
		// picks up the new value on the next call.
		assertEquals("", GlobalConfig.getHttpUserAgent());
		ShadowSystemProperties.override("http.agent", "Desk/1.0");
		assertEquals("Desk/1.0", GlobalConfig.getHttpUserAgent());
	}
}
