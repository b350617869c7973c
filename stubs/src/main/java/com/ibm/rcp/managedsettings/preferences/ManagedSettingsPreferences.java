// Stand-in for the host: a node of the ManagedSettings preference scope, whose keys may be read-only.
package com.ibm.rcp.managedsettings.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public interface ManagedSettingsPreferences extends IEclipsePreferences {
	/** True when a managed setting locks the key. */
	boolean isReadOnly(String key);

	void addReadOnlyChangeListener(IReadOnlyChangeListener listener);

	void removeReadOnlyChangeListener(IReadOnlyChangeListener listener);

	/** A listener for changes of the read-only state; nothing here calls it. */
	interface IReadOnlyChangeListener {
	}
}
