/*
 * Checks that NeloPlugin reports the operator name and the country set on Robolectric's
 * TelephonyManager shadow for the application context.
 */
package com.cyvevik.logncrashplugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NeloPluginTest {

	@Test
	public void readsTheNetworkOperatorAndCountry() {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Set before the plugin is created, so the values are in place whenever it reads them
		// through the context given to setContext.
		shadowOf(telephony).setNetworkOperatorName("Example Telecom");
		shadowOf(telephony).setNetworkCountryIso("kr");
		NeloPlugin plugin = new NeloPlugin();
		plugin.setContext(context);
		assertEquals("Example Telecom", plugin._getNetworkOperatorName());
		assertEquals("kr", plugin._getNetworkCountry());
	}
}
