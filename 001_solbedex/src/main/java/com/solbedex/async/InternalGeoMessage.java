package com.solbedex.async;

import com.google.gson.annotations.SerializedName;

/**
 * Internal message pushed to the SDK, read with Gson from the "solbedex_internal_message" extra.
 */
public class InternalGeoMessage {

	/**
	 * Boxed so that Gson leaves it null when the key is absent, as in "{}".
	 */
	@SerializedName("interval")
	public Integer interval;
}
