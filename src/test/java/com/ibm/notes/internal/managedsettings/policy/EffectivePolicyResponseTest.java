/*
 * Parses effective-policy answers built in memory and checks the setting groups they give: names,
 * keys, locks, overwrites, the modification date and which error codes keep a group. parse wraps
 * effpolicy elements in a response root and runs Parse; item writes one value as text and more as
 * a textlist.
 */
package com.ibm.notes.internal.managedsettings.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.rcp.managedsettings.provider.SettingGroup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

/** The rules by which the effective policy answer becomes setting groups. */
public class EffectivePolicyResponseTest {
	private static EffectivePolicyResponse parse(String policies) throws Exception {
		EffectivePolicyResponse response = new EffectivePolicyResponse(
				new ByteArrayInputStream(("<response>" + policies + "</response>").getBytes(StandardCharsets.UTF_8)));
		response.Parse();
		return response;
	}

	private static String item(String name, String... values) {
		StringBuilder xml = new StringBuilder("<item name=\"" + name + "\">");
		if (values.length == 1) {
			xml.append("<text>").append(values[0]).append("</text>");
		} else {
			xml.append("<textlist>");
			for (String value : values) {
				xml.append("<text>").append(value).append("</text>");
			}
			xml.append("</textlist>");
		}
		return xml.append("</item>").toString();
	}

	@Test
	public void itemsBecomeSettingsWithTheirLocks() throws Exception {
		EffectivePolicyResponse response = parse("<effpolicy type=\"Desktop\" error=\"0x00\">"
				+ item("$PolMdTm", "20261201T120000,00+01")
				+ item("$PolicyHTASetOnceItems", "$PrefHomePage", "SHOW_TIPS")
				+ item("AlwaysSetItems", "LocAllProxy")
				+ item("$PrefHomePage", "home") + item("LocAllProxy", "proxy") + item("$BPColor", "blue")
				+ item("FullName", "skipped") + item("$Hidden", "dropped") + item("Languages", "en", "de")
				+ item("$qualMail", "com.ibm.notes.mail", "$PrefMailServer") + item("$PrefMailServer", "mail01")
				+ item("Parameters", "SHOW_TIPS=1", "NoEquals") + item("SHOW_TIPS", "1") + "</effpolicy>"
				+ "<effpolicy type=\"com.acme.Custom\" error=\"0x00\">" + item("Theme", "dark") + "</effpolicy>"
				+ "<effpolicy type=\"Mail\" error=\"0x00\">" + item("AlwaysSetItems", "$PrefServer")
				+ item("$qualMail", "com.ibm.notes.mail", "$PrefServer") + item("$PrefServer", "mail02") + "</effpolicy>");
		List groups = (List) response.getUpdates();
		SettingGroup desktop = (SettingGroup) groups.get(0);
		// Groups come in effpolicy order; the Desktop type becomes com.ibm.notes.desktop, while
		// com.acme.Custom keeps its type as its name.
		assertEquals("com.ibm.notes.desktop", desktop.getName());
		// $PrefHomePage and LocAllProxy lose their prefixes, $BPColor keeps its name, and FullName
		// and $Hidden give nothing. A text list is joined with ';', and $qualMail puts MailServer
		// under com.ibm.notes.mail. The Parameters entry SHOW_TIPS=1 adds SHOW_TIPS to
		// com.ibm.notes.desktopsets, while NoEquals is dropped.
		Map expected = new TreeMap();
		expected.put("HomePage", "home");
		expected.put("Proxy", "proxy");
		expected.put("$BPColor", "blue");
		expected.put("Languages", "en;de");
		expected.put("com.ibm.notes.mail/MailServer", "mail01");
		expected.put("com.ibm.notes.desktopsets/SHOW_TIPS", "1");
		assertEquals(expected, new TreeMap(desktop.getSettings()));
		// Settings in neither the set-once list nor AlwaysSetItems are locked. Set-once HomePage
		// and SHOW_TIPS are not locked, and Proxy, always set, is unlocked but overwritten.
		assertEquals(new TreeSet(Arrays.asList("$BPColor", "Languages", "com.ibm.notes.mail/MailServer")),
				new TreeSet(desktop.getLockedSettings()));
		assertEquals(new TreeSet(Arrays.asList("Proxy")), new TreeSet(desktop.getUnlockedSettingsToOverwrite()));
		// $PolMdTm 12:00:00 at +01 is 11:00 UTC, and the group date comes one second later.
		assertEquals(Date.from(Instant.parse("2026-12-01T11:00:01Z")), desktop.getLastModDate());
		SettingGroup custom = (SettingGroup) groups.get(1);
		assertEquals("com.acme.Custom", custom.getName());
		assertEquals("{Theme=dark}", custom.getSettings().toString());
		assertNull(custom.getLastModDate());
		SettingGroup mail = (SettingGroup) groups.get(2);
		// In Mail, an always-set $PrefServer qualified by $qualMail is unlocked and overwritten as
		// com.ibm.notes.mail/Server.
		assertEquals("[]", mail.getLockedSettings().toString());
		assertEquals("[com.ibm.notes.mail/Server]", mail.getUnlockedSettingsToOverwrite().toString());
	}

	@Test
	public void errorCodesDecideWhichGroupsAreProvided() throws Exception {
		EffectivePolicyResponse response = parse("<effpolicy type=\"Security\" error=\"0x0F5E\"/>"
				+ "<effpolicy type=\"Mail\" error=\"0x0F5D\"/><effpolicy type=\"DesktopSets\" error=\"0x0F5D\"/>"
				+ "<effpolicy type=\"Broken\" error=\"0x0001\">" + item("Theme", "dark") + "</effpolicy>");
		// Security and DesktopSets are provided, while Mail, with the same code as DesktopSets,
		// and Broken, with 0x0001, are not.
		assertEquals(Arrays.asList("com.ibm.notes.security", "com.ibm.notes.desktopsets"), response.getProvidedSettingGroups());
		List groups = (List) response.getUpdates();
		// Only DesktopSets yields an update, and it is empty; Broken's item is dropped along with
		// its group.
		assertEquals(1, groups.size());
		assertEquals("com.ibm.notes.desktopsets", ((SettingGroup) groups.get(0)).getName());
		assertEquals(0, ((SettingGroup) groups.get(0)).getSettings().size());
	}
}
