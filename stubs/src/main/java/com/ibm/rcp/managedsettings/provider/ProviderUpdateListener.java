// Stand-in for the host: the managed settings framework's ear for a provider that asks for an update.
package com.ibm.rcp.managedsettings.provider;

public interface ProviderUpdateListener {
	void onRequestUpdate(String providerId);
}
