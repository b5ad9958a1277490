/*
 * Shares one object that reads the mobile network's operator name and country code from Android's
 * TelephonyManager; call setContext before either getter, which both use the stored context.
 */
package com.cyvevik.logncrashplugins;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NeloPlugin {
	static NeloPlugin INSTANCE = null;

	Context context;
	public NeloPlugin() {
		// Each constructor call replaces the shared instance.
		INSTANCE = this;
	}

	public static NeloPlugin instance() {
		if (INSTANCE == null) {
			INSTANCE = new NeloPlugin() ;
		}
		return INSTANCE;
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	public String _getNetworkOperatorName(){
		// A NullPointerException results if setContext was never called.
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService( Context.TELEPHONY_SERVICE );
		return tm.getNetworkOperatorName();
	}

	public String _getNetworkCountry(){
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService( Context.TELEPHONY_SERVICE );
		return tm.getNetworkCountryIso();
	}

}
