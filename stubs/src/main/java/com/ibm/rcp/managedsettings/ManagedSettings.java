// Stand-in for the host: the managed settings framework, which applies its providers' setting groups
// to the ManagedSettings preference scope.
package com.ibm.rcp.managedsettings;

import com.ibm.rcp.managedsettings.provider.Provider;
import com.ibm.rcp.managedsettings.provider.ProviderException;
import com.ibm.rcp.managedsettings.provider.ProviderHelper;
import com.ibm.rcp.managedsettings.provider.ProviderUpdateListener;
import com.ibm.rcp.managedsettings.provider.SettingGroup;

import hoststub.Console;
import hoststub.ManagedSettingsNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.service.prefs.Preferences;

public class ManagedSettings {
	private static List<Provider> providers;

	/** Updates the provider that asked for it. */
	private static final ProviderUpdateListener listener = providerId -> {
		Console.record("requested " + providerId);
		for (Provider provider : providers) {
			if (provider.getProviderId().equals(providerId)) {
				update(provider);
			}
		}
	};

	/** Updates every available provider, creating the providers the first time. */
	public static synchronized void runUpdate(boolean force, boolean overrideFactorySettings) {
		Console.record("update force=" + force);
		if (providers == null) {
			providers = new ArrayList<>();
			for (IConfigurationElement element : Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.ibm.rcp.managedsettings.providers")) {
				try {
					Provider provider = (Provider) element.createExecutableExtension("class");
					provider.addProviderUpdateListener(listener);
					providers.add(provider);
				} catch (CoreException e) {
					Console.record("failed " + element.getAttribute("class") + ": " + e.getMessage());
				}
			}
		}
		for (Provider provider : providers) {
			update(provider);
		}
	}

	private static synchronized void update(Provider provider) {
		if (!provider.isAvailable()) {
			return;
		}
		String id = provider.getProviderId();
		try {
			provider.getProvidedSettingGroups();
			Map<String, Date> lastModDates = ProviderHelper.getSettingGroupLastModDates(id);
			for (Object update : provider.getUpdates(lastModDates)) {
				SettingGroup group = (SettingGroup) update;
				apply(group);
				if (group.getLastModDate() != null) {
					lastModDates.put(group.getName(), group.getLastModDate());
				}
			}
		} catch (ProviderException e) {
			Console.record("failed " + id + ": " + e.getMessage());
		}
	}

	/**
	 * Writes the group to its node of the ManagedSettings scope; a key QUALIFIER/NAME goes to node
	 * QUALIFIER. A locked setting is written and read-only, one to overwrite is written, any other
	 * is written only when absent.
	 */
	private static void apply(SettingGroup group) {
		Preferences scope = Platform.getPreferencesService().getRootNode().node("ManagedSettings");
		scope.node(group.getName());
		for (Map.Entry<String, String> setting : group.getSettings().entrySet()) {
			String key = setting.getKey();
			int slash = key.lastIndexOf('/');
			ManagedSettingsNode node = (ManagedSettingsNode) scope.node(slash < 0 ? group.getName() : key.substring(0, slash));
			String name = key.substring(slash + 1);
			boolean locked = group.getLockedSettings().contains(key);
			if (locked || group.getUnlockedSettingsToOverwrite().contains(key) || node.get(name, null) == null) {
				node.put(name, setting.getValue());
			}
			node.setReadOnly(name, locked);
		}
	}
}
