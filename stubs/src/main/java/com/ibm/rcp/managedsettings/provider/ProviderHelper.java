// Stand-in for the host: what the managed settings framework keeps for its providers.
package com.ibm.rcp.managedsettings.provider;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderHelper {
	private static final Map<String, Map<String, Date>> lastModDates = new ConcurrentHashMap<>();

	/** The last modification date of each setting group that the provider delivered, by group name. */
	public static Map<String, Date> getSettingGroupLastModDates(String providerId) {
		return lastModDates.computeIfAbsent(providerId, id -> new ConcurrentHashMap<>());
	}
}
