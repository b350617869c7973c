// Stand-in for the host: the ManagedSettings preference scope, kept in memory, with read-only keys.
package hoststub;

import com.ibm.rcp.managedsettings.preferences.ManagedSettingsPreferences;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.ListenerList;

public class ManagedSettingsNode extends EclipsePreferences implements ManagedSettingsPreferences {
	private final Set<String> readOnly = ConcurrentHashMap.newKeySet();
	private final ListenerList<IReadOnlyChangeListener> readOnlyListeners = new ListenerList<>();

	/** The scope's factory, created from the extension registry. */
	public ManagedSettingsNode() {
		super(null, null);
	}

	private ManagedSettingsNode(EclipsePreferences parent, String name) {
		super(parent, name);
	}

	@Override
	protected EclipsePreferences internalCreate(EclipsePreferences nodeParent, String nodeName, Object context) {
		// Eclipse creates child nodes through this hook, so every node of the scope is a
		// ManagedSettingsNode and the casts in its callers hold.
		return new ManagedSettingsNode(nodeParent, nodeName);
	}

	public boolean isReadOnly(String key) {
		return readOnly.contains(key);
	}

	public void setReadOnly(String key, boolean locked) {
		if (locked) {
			readOnly.add(key);
		} else {
			readOnly.remove(key);
		}
	}

	public void addReadOnlyChangeListener(IReadOnlyChangeListener listener) {
		readOnlyListeners.add(listener);
	}

	public void removeReadOnlyChangeListener(IReadOnlyChangeListener listener) {
		readOnlyListeners.remove(listener);
	}
}
