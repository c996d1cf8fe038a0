/*
 * Stand-in for Facebook SDK 3's GraphObject (a sign-in service, not rebuilt here).
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	/**
	 * The SDK's GraphObject also has getProperty and more.
	 */
	JSONObject getInnerJSONObject();
}
