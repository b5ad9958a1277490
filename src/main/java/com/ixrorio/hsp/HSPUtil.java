/*
 * Declares the callback types that the SDK's terms calls answer through. Also has a reflection
 * check that tells whether a string equals one of a class's public static String constants.
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.util.Log;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Callbacks and helpers shared by the SDK's services.
 */
public class HSPUtil {

	public interface HSPTermsOfServiceCB {
		void onReceive(List<HSPTermsOfService> terms, HSPResult result);
	}

	public interface HSPTermsOfUseWebviewCB {
		void onCheckResult(boolean isAgreed, JSONObject resultJson);
	}

	/**
	 * Whether the class has a public static String constant equal to value.
	 */
	public static boolean containsStringInClass(String className, String value) {
		try {
			for (Field field : Class.forName(className).getFields()) {
				// getFields sees public fields only, inherited ones included. A null value never
				// matches, and a class that cannot be loaded is logged and gives false.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class
						&& value != null && value.equals(field.get(null))) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.w(HSPUtil.class.getSimpleName(), "containsStringInClass : " + e.getMessage());
		}
		return false;
	}
}
