// Stand-in for the host: a named group of managed settings with their locks.
package com.ibm.rcp.managedsettings.provider;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingGroup {
	private final String name;
	private final Map<String, String> settings = new HashMap<>();
	/** Written and marked read-only. */
	private Set<String> lockedSettings = new HashSet<>();
	/** Unlocked, but written over the current value; any other unlocked setting is set once. */
	private Set<String> unlockedSettingsToOverwrite = new HashSet<>();
	private Date lastModDate;

	public SettingGroup(String name) {
		this(name, null);
	}

	public SettingGroup(String name, Date lastModDate) {
		this.name = name;
		this.lastModDate = lastModDate;
	}

	public void add(String name, String value, boolean locked) {
		settings.put(name, value);
		if (locked) {
			lockedSettings.add(name);
		}
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	public Set<String> getLockedSettings() {
		return lockedSettings;
	}

	public void setLockedSettings(Set<String> lockedSettings) {
		this.lockedSettings = lockedSettings;
	}

	public Set<String> getUnlockedSettingsToOverwrite() {
		return unlockedSettingsToOverwrite;
	}

	public void setUnlockedSettingsToOverwrite(Set<String> unlockedSettingsToOverwrite) {
		this.unlockedSettingsToOverwrite = unlockedSettingsToOverwrite;
	}

	public Date getLastModDate() {
		return lastModDate;
	}

	public void setLastModDate(Date lastModDate) {
		this.lastModDate = lastModDate;
	}
}
