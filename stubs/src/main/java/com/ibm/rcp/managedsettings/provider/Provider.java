// Stand-in for the host: a managed settings provider, as the managed settings framework calls it.
package com.ibm.rcp.managedsettings.provider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface Provider {
	String getProviderId();

	boolean isAvailable();

	/** The names of the setting groups that this provider manages. */
	Collection getProvidedSettingGroups() throws ProviderException;

	/** The SettingGroups to apply, given the last modification date of each group by name. */
	List getUpdates(Map lastModDates) throws ProviderException;

	void addProviderUpdateListener(ProviderUpdateListener listener);
}
