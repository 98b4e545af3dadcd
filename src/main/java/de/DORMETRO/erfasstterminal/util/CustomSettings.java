/*
 * Stores and reads the terminal's settings in one private Android SharedPreferences file, with a
 * static getter and setter pair for each key. Every accessor goes through getSharedPreferences,
 * and every setter writes with commit(), so the value is on disk when the call returns. Most
 * getters return a fixed default when the key is absent, but a few derive their result: the
 * threshold copies the logout interval, the kiosk flag also depends on the first-time flag, and
 * the admin button follows the admin password. Composite values are flattened into strings: the
 * secret menu code is stored as dash-separated words that are turned into screen rectangles, and
 * the employee list as semicolon-separated entries serialized by ListMitarbeiter.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.data.ListMitarbeiter;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// This class makes it easy to make our applications settings.
public class CustomSettings {
	// shared preferences filename
	private static final String PreferencesFilename = "settings.xml";

	private static final String SERVICE_URL = "service_url";

	// Keys
	private static final String FIRST_TIME = "first_time";

	/**
	 * The key strings are the names under which values are persisted, so renaming one leaves any
	 * value already saved under the old name unread, and the getter falls back to its default.
	 */
	private static final String VERY_FIRST_TIME = "very_first_time";
	private static final String ALWAYS_SHOW_LAST_PROJECT = "always_show_last_project";
	private static final String USE_EXPERIMENTAL_BLE = "use_experimental_ble";
	private static final String SHOW_SYSTEM_INFOS = "show_system_infos";
	private static final String SHOW_NO_SYNCED_DATA = "show_no_synced_data";
	private static final String SHOW_NETWORK_STATE = "show_network_state";
	private static final String LAST_CLEANUP = "last_cleanup";
	private static final String FIRST_TIME_BLUETOOTH_CONNECT = "first_time_bluetooth_connect";
	private static final String ENABLE_PROJECT_SORT_BY_DISTANCE = "enable_project_sort_by_distance";
	private static final String BLUETOOTH_READER_ADDRESS = "bluetooth_reader_address";
	private static final String SMALL_SYNC = "small_sync";
	private static final String SHOW_NFC_SETTINGS = "show_nfc_settings";
	private static final String SHOW_ID = "show_id";
	private static final String SYNC_WHEN_CHIP_IS_SCANNED = "sync_when_chip_is_scanned";
	
	/**
	 * Kept in the preferences file rather than in a field, so the open flag is visible to any
	 * component holding a Context and outlives the process.
	 */
	private static final String SETTINGS_OPEN = "settings_open";
	private static final String VERSION_381_FIXED="version_381_fixed";
	private static final String LAST_SYNC = "last_sync";
	private static final String SYNC_BY_ELEMENT = "sync_by_element";
	private static final String TEXT_EINGABE = "text_eingabe";

	private static final String KIOSK_MODE_ENABLED = "kiosk_mode_enabled";

	/**
	 * Holds employee entries joined by ";", each in ListMitarbeiter.toString() form, so that form
	 * must not contain ";" itself or it would split into separate entries on reading.
	 */
	private static final String MITARBEITER_LIST = "mitarbeiterList";

	private static final String SHOW_MITARBEITER_LIST = "showMitarbeiterList";

	// #region Erlaubte Apps
	// Allowed apps
	private static final String ERLAUBTE_APPS = "erlaubteApps";

	// #endregion

	// #region Warning-Params
	private static final String WARN_DISTANCE = "warn_distance";
	/**
	 * Backs getWarnDistanceEnde, while WARN_DISTANCE backs getWarnDistanceBeginn.
	 */
	private static final String WARN_DISTANCE_END = "warn_distance_end";

	// #endregion

	private static final String WEBSERVICE_VERSION = "webservice_version";

	// Date of the last AZK sync
	private static final String AZK_SYNC_DATE = "azk_sync_date";

	// Show Bauteile
	private static final String SHOW_BAUTEILE = "show_bauteile";

	// Show Baubereiche
	private static final String SHOW_BAUBEREICHE = "show_baubereiche";

	// Baustellen-Erfassung for Mitarbeiter without Baustelle
	private static final String MITARBEITER_BAUSTELLE = "mitarbeiter_baustelle";

	// Code sequence for the secret menu
	private static final String SECRET_MENU_CODE = "secret_menu_code";

	// Time until the app goes into sleep mode (-1 = never).
	private static final String TIME_TO_SLEEP_MODE = "time_to_sleep_mode";

	// Saves the admin-password
	private static final String ADMIN_PASSWORD_KEY = "admin_password";

	// default hours of work per day.
	private static final String DEFAULT_HOURS_OF_WORK_KEY = "default_hours_of_work";

	// whether holidays are shown in hours
	private static final String HOLIDAY_FORMAT_KEY = "holiday_format";

	// username key.
	private static final String USERNAME = "username";

	// password key.
	private static final String PASSWORD = "password";

	// key for the id of the selected admin-key.
	private static final String ADMIN_KEY_ID = "admin_key_id";

	// key for the admin-notification-email.
	private static final String ADMIN_EMAIL = "admin_email";

	// key for the notification-mail flag.
	private static final String NOTIFICATION_EMAIL = "notification_email";

	// key for the webservice-timeout
	private static final String DEFAULT_TIMEOUT = "default_timeout";

	// the key for the admin-key.
	private static final String ADMIN_KEY = "admin_key";

	// default baustelle setting
	private static final String DEFAULT_BAUSTELLE = "default_baustelle";

	// bluetooth restart time setting
	private static final String BLUETOOTH_RESTART_TIME = "bluetooth_restart_time";
	private static final String BLUETOOTH_RESTART_TIME_ENABLE = "bluetooth_restart_time_enable";

	// wlan restart time setting
	private static final String WLAN_RESTART_TIME = "wlan_restart_time";
	private static final String WLAN_RESTART_TIME_ENABLE = "wlan_restart_time_enable";

	// terminal suicide time setting
	private static final String TERMINAL_SUICIDE_TIME = "terminal_suicide_time";
	private static final String TERMINAL_SUICIDE_TIME_ENABLE = "terminal_suicide_time_enable";

	/**
	 * Besides its own getter, this value seeds SCHWELLWERT the first time getSchwellwert finds
	 * that key absent.
	 */
	private static final String LOGOUT_INTERVAL = "logout_interval";

	// schwellwert, capped at 24
	private static final String SCHWELLWERT = "schwellwert";

	/**
	 * Every accessor in the class resolves the same file through this helper, so all keys share
	 * one namespace and one file.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PreferencesFilename,
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when no admin key has been stored.
	 */
	public static String getAdminKey(Context context) {
		return getSharedPreferences(context).getString(ADMIN_KEY, null);
	}

	/**
	 * commit() writes synchronously on the calling thread and returns whether it succeeded; the
	 * result is ignored here, as in most setters of this class.
	 */
	public static void setAdminKey(Context context, String adminKey) {
		getSharedPreferences(context).edit().putString(ADMIN_KEY, adminKey)
				.commit();
	}

	public static String getAdminKeyID(Context context) {
		return getSharedPreferences(context).getString(ADMIN_KEY_ID, null);
	}

	public static void setAdminKeyID(Context context, String adminKeyID) {
		getSharedPreferences(context).edit()
				.putString(ADMIN_KEY_ID, adminKeyID).commit();
	}

	/**
	 * Falls back to 10000 when unset; the number is returned as stored, with no unit conversion
	 * here.
	 */
	public static Integer getDefaultTimeout(Context context) {
		return getSharedPreferences(context).getInt(DEFAULT_TIMEOUT, 10000);
	}

	/**
	 * The Integer is unboxed for putInt, so a null timeout throws a NullPointerException before
	 * anything is written.
	 */
	public static void setDefaultTimeout(Context context, Integer timeout) {
		getSharedPreferences(context).edit().putInt(DEFAULT_TIMEOUT, timeout)
				.commit();
	}

	// #region Notification-Mail

	public static Boolean getNotificationEmail(Context context) {
		// Defaults to true, so notification mails count as enabled until false is stored.
		return getSharedPreferences(context).getBoolean(NOTIFICATION_EMAIL,
				true);
	}

	public static void setNotificationEmail(Context context, Boolean bool) {
		getSharedPreferences(context).edit().putBoolean(NOTIFICATION_EMAIL,
				bool).commit();
	}

	public static String getAdminEmail(Context context) {
		return getSharedPreferences(context).getString(ADMIN_EMAIL, null);
	}

	public static void setAdminEmail(Context context, String adminEmail) {
		getSharedPreferences(context).edit()
				.putString(ADMIN_EMAIL, adminEmail).commit();
	}

	// #endregion

	// #region bluetooth restart time

	public static String getBluetoothRestartTime(Context context) {
		// Null means no time has been saved; the string is stored exactly as given, with no format
		// check here.
		return getSharedPreferences(context).getString(BLUETOOTH_RESTART_TIME,
				null);
	}

	public static void setBluetoothRestartTime(Context context,
			String restartTime) {
		getSharedPreferences(context).edit()
				.putString(BLUETOOTH_RESTART_TIME, restartTime).commit();
	}

	/**
	 * The restart time and its enable flag are separate keys, so a saved time stays in place while
	 * the flag is false.
	 */
	public static Boolean getBluetoothRestartTimeEnable(Context context) {
		return getSharedPreferences(context).getBoolean(
				BLUETOOTH_RESTART_TIME_ENABLE, false);
	}

	public static void setBluetoothRestartTimeEnable(Context context,
			Boolean enable) {
		getSharedPreferences(context).edit()
				.putBoolean(BLUETOOTH_RESTART_TIME_ENABLE, enable).commit();
	}

	// #endregion

	// #region wlan restart time

	public static String getWLanRestartTime(Context context) {
		return getSharedPreferences(context).getString(WLAN_RESTART_TIME, null);
	}

	public static void setWLanRestartTime(Context context, String restartTime) {
		getSharedPreferences(context).edit()
				.putString(WLAN_RESTART_TIME, restartTime).commit();
	}

	public static Boolean getWLanRestartTimeEnable(Context context) {
		return getSharedPreferences(context).getBoolean(
				WLAN_RESTART_TIME_ENABLE, false);
	}

	public static void setWLanRestartTimeEnable(Context context, Boolean enable) {
		getSharedPreferences(context).edit()
				.putBoolean(WLAN_RESTART_TIME_ENABLE, enable).commit();
	}

	// #endregion

	// #region terminal suicide time

	public static String getTerminalSuicideTime(Context context) {
		// Same split as the Bluetooth and WLAN pairs: a time string that is null when unset, plus
		// a separate flag defaulting to false.
		return getSharedPreferences(context).getString(TERMINAL_SUICIDE_TIME,
				null);
	}

	public static void setTerminalSuicideTime(Context context, String restartTime) {
		getSharedPreferences(context).edit()
				.putString(TERMINAL_SUICIDE_TIME, restartTime).commit();
	}

	public static Boolean getTerminalSuicideTimeEnable(Context context) {
		return getSharedPreferences(context).getBoolean(
				TERMINAL_SUICIDE_TIME_ENABLE, false);
	}

	public static void setTerminalSuicideTimeEnable(Context context, Boolean enable) {
		getSharedPreferences(context).edit()
				.putBoolean(TERMINAL_SUICIDE_TIME_ENABLE, enable).commit();
	}

	// #endregion

	// #region Default Baustelle
	public static String getDefaultBaustelle(Context context) {
		// Returns null when no default has been chosen.
		return getSharedPreferences(context).getString(DEFAULT_BAUSTELLE, null);
	}

	public static void setDefaultBaustelle(Context context,
			String defaultBaustelle) {
		getSharedPreferences(context).edit()
				.putString(DEFAULT_BAUSTELLE, defaultBaustelle).commit();
	}

	// #endregion

	// #region Service-URL

	/**
	 * @return die Service-URL
	 */
	public static String getServiceURL(Context context) {
		// The built-in address is returned whenever no URL has been stored; it is not written back
		// to the file.
		return getSharedPreferences(context).getString(SERVICE_URL,
				"https://server.timetracking.example/API");
	}

	/**
	 * Speichert die hergegebene URL als Service-URL. Fehlt der abschließende
	 * Slash, wird die URL getrimmt und ein Slash angehängt.
	 */
	public static void setServiceURL(Context context, String serviceURL) {
		// Only a value lacking a trailing slash is rewritten. Example: "host/API " does not end
		// with "/", trims to "host/API" and gains "/", giving "host/API/"; "host/API/ " trims to
		// "host/API/", which already ends with "/", so nothing is appended. A value already ending
		// with "/" is stored untouched, surrounding whitespace included, and a null URL throws
		// here.
		if (!serviceURL.endsWith("/")) {
			serviceURL = serviceURL.trim() + (serviceURL.trim().endsWith("/") ? "" : "/");
		}
		getSharedPreferences(context).edit()
				.putString(SERVICE_URL, serviceURL).commit();
	}

	// #endregion

	public static Float getLogoutInterval(Context context) {
		// Defaults to 8 when unset; getSchwellwert also uses this value as its seed.
		return getSharedPreferences(context).getFloat(LOGOUT_INTERVAL, 8);
	}

	public static void setLogoutInterval(Context context, Float serviceURL) {
		getSharedPreferences(context).edit().putFloat(LOGOUT_INTERVAL, serviceURL)
				.commit();
	}

	public static Float getSchwellwert(Context context) {
		// -1 marks the key as absent, so a stored -1 is treated the same way and triggers
		// reseeding.
		Float schwellwert = getSharedPreferences(context).getFloat(SCHWELLWERT, -1);
		if(schwellwert == -1)
		{
			// Seeds from the logout interval and persists it through setSchwellwert, which caps at
			// 24. Example: with a logout interval of 30, this call returns 30 while 24 is stored,
			// so the next call returns 24; with the default of 8, both are 8.
			schwellwert = getLogoutInterval(context);
			setSchwellwert(context, schwellwert);
		}
		return schwellwert;
	}

	public static void setSchwellwert(Context context, Float serviceURL) {
		// Only the upper bound is enforced: 30 becomes 24.0, while negative values, including -1,
		// pass unchanged.
		if(serviceURL > 24)
			serviceURL = 24.0f;
		getSharedPreferences(context).edit().putFloat(SCHWELLWERT, serviceURL)
				.commit();
	}

	// #region Username

	/**
	 * @return der gespeicherte Username
	 */
	public static String getUsername(Context context) {
		// Returns null when no username is stored.
		return getSharedPreferences(context).getString(USERNAME, null);
	}

	/**
	 * Speichert den übergebenen String als Username.
	 */
	public static void setUsername(Context context, String username) {
		getSharedPreferences(context).edit().putString(USERNAME, username)
				.commit();
	}

	// #endregion

	// #region Password

	/**
	 * @return das gespeicherte Passwort
	 */
	public static String getPassword(Context context) {
		// Returns null when no password is stored.
		return getSharedPreferences(context).getString(PASSWORD, null);
	}

	/**
	 * Speichert den übergebenen String als Passwort.
	 */
	public static void setPassword(Context context, String password) {
		getSharedPreferences(context).edit().putString(PASSWORD, password)
				.commit();
	}

	// #endregion

	// #region FirstTime

	/**
	 * @return ist es zum ersten mal, das die App gerade gestartet wird?
	 */
	public static Boolean getFirstTime(Context context) {
		// Defaults to true, so a fresh install reads as a first start until false is stored;
		// getKioskModusEnabled also reads this key.
		return getSharedPreferences(context).getBoolean(FIRST_TIME, true);
	}

	/**
	 * Ob es zum ersten mal ist, das die App gestartet wird.
	 */
	public static void setFirstTime(Context context, Boolean firstTime) {
		getSharedPreferences(context).edit().putBoolean(FIRST_TIME, firstTime)
				.commit();
	}

	public static Boolean getVeryFirstTime(Context context) {
		// Kept apart from FIRST_TIME, so the two flags can be cleared independently; it also
		// defaults to true.
		return getSharedPreferences(context).getBoolean(VERY_FIRST_TIME, true);
	}

	public static void setVeryFirstTime(Context context, Boolean firstTime) {
		getSharedPreferences(context).edit()
				.putBoolean(VERY_FIRST_TIME, firstTime).commit();
	}

	// #endregion

	// #region lastSync

	public static Date getLastSuccessfulSync(Context context) {
		// When no sync has been recorded, the default is the current time, so a terminal that
		// never synced reports a sync at the moment of the call rather than an old date.
		Long temp = getSharedPreferences(context).getLong(LAST_SYNC,
				new Date().getTime());
		return new Date(temp);
	}

	public static void setLastSuccessfulSync(Context context, Date lastSync) {
		// Stored as epoch milliseconds; a null date throws before anything is written.
		getSharedPreferences(context).edit()
				.putLong(LAST_SYNC, lastSync.getTime()).commit();
	}

	// #endregion

	public static Boolean getSyncByElement(Context context) {
		return getSharedPreferences(context).getBoolean(SYNC_BY_ELEMENT, false);
	}

	public static void setSyncByElement(Context context, Boolean val) {
		getSharedPreferences(context).edit().putBoolean(SYNC_BY_ELEMENT, val)
				.commit();
	}

	// #region SecretMenu

	public static Rect[] getSecretMenuCode(Context c) {
		// Rect takes (left, top, right, bottom), so these are four 30-unit squares, each centred
		// on one edge of a 100 by 100 area: the left edge (Top), the top edge (Right), the right
		// edge (Bot) and the bottom edge (Left).
		Rect Top = new Rect(0, 35, 30, 65);
		Rect Right = new Rect(35, 0, 65, 30);
		Rect Bot = new Rect(70, 35, 100, 65);
		Rect Left = new Rect(35, 70, 65, 100);

		// The stored code, or the built-in sequence when none is saved, is split on "-", and each
		// word adds one square in order; words outside the four known ones are skipped, so the
		// result can be shorter than the word count.
		ArrayList<Rect> code = new ArrayList<Rect>();

		// Oben-Unten-Rechts-Rechts-Links-Unten-Unten-Rechts-Oben-
		// Rechts-Unten-Rechts-Unten-Unten-Oben-Unten-Links-Oben-Unten-Unten
		for (String s : getSharedPreferences(c).getString(SECRET_MENU_CODE,
				"Oben-Unten-Rechts-Rechts-Links-Unten-Unten-Rechts-Oben" +
				"-Rechts-Unten-Rechts-Unten-Unten-Oben-Unten-Links-Oben-Unten-Unten").split("-")) {
			// Going by the coordinates above rather than the variable names, "Links" picks the
			// left-edge square, "Rechts" the right-edge one, "Oben" the top-edge one and "Unten"
			// the bottom-edge one.
			if (s.equals("Links")) {
				code.add(Top);
			}

			else if (s.equals("Rechts")) {
				code.add(Bot);
			}

			else if (s.equals("Oben")) {
				code.add(Right);
			}

			else if (s.equals("Unten")) {
				code.add(Left);
			}
		}

		// The array is sized exactly, with one Rect per recognised word; repeated words reuse the
		// same four Rect instances.
		return code.toArray(new Rect[code.size()]);
	}

	/**
	 * Joins the words with "-", the separator getSecretMenuCode splits on; the words are stored
	 * without checking that they are among the four it recognises.
	 */
	public static void setSecretMenuCode(Context c, String[] code) {
		String string = "";

		for (String s : code) {
			string += s + "-";
		}

		// Drops the trailing "-". The array needs at least one element: for an empty one the
		// string stays empty and substring(0, -1) throws.
		string = string.substring(0, string.length() - 1);

		getSharedPreferences(c).edit().putString(SECRET_MENU_CODE, string)
				.commit();
	}

	// #endregion

	public static BaustellenErfassung getMitarbeiterOhneBaustelle(Context c) {
		// 0 maps to Keine and 1 to Standard; 2, the default when unset, and any other number give
		// Alle.
		switch (getSharedPreferences(c).getInt(MITARBEITER_BAUSTELLE, 2)) {
		case 0:
			return BaustellenErfassung.Keine;

		case 1:
			return BaustellenErfassung.Standard;

		default:
			return BaustellenErfassung.Alle;
		}
	}

	public static void setMitarbeiterOhneBaustelle(Context c,
			BaustellenErfassung val) {
		// Stores whatever val.value() returns, so a value survives the round trip through the
		// getter's switch only if that number is 0, 1 or 2.
		getSharedPreferences(c).edit()
				.putInt(MITARBEITER_BAUSTELLE, val.value()).commit();
	}

	public static boolean getShowBauteile(Context c) {
		return getSharedPreferences(c).getBoolean(SHOW_BAUTEILE, false);
	}

	public static void setShowBauteile(Context c, boolean val) {
		getSharedPreferences(c).edit().putBoolean(SHOW_BAUTEILE, val).commit();
	}

	public static boolean getShowBaubereiche(Context c) {
		return getSharedPreferences(c).getBoolean(SHOW_BAUBEREICHE, false);
	}

	public static void setShowBaubereiche(Context c, boolean val) {
		getSharedPreferences(c).edit().putBoolean(SHOW_BAUBEREICHE, val)
				.commit();
	}

	public static String getWebserviceVersion(Context c) {
		// The version is kept as the exact string passed to the setter, with no parsing or
		// comparison here; "0.0.0" is returned when none has been stored.
		return getSharedPreferences(c).getString(WEBSERVICE_VERSION, "0.0.0");
	}

	public static void setWebserviceVersion(Context c, String val) {
		getSharedPreferences(c).edit().putString(WEBSERVICE_VERSION, val)
				.commit();
	}

	public static boolean getWarnDistanceBeginn(Context c) {
		return getSharedPreferences(c).getBoolean(WARN_DISTANCE, false);
	}

	public static void setWarnDistanceBeginn(Context c, boolean val) {
		getSharedPreferences(c).edit().putBoolean(WARN_DISTANCE, val).commit();
	}

	public static boolean getWarnDistanceEnde(Context c) {
		return getSharedPreferences(c).getBoolean(WARN_DISTANCE_END, false);
	}

	public static void setWarnDistanceEnde(Context c, boolean val) {
		getSharedPreferences(c).edit().putBoolean(WARN_DISTANCE_END, val)
				.commit();
	}

	public static void setErlaubteApps(Context c, String val) {
		getSharedPreferences(c).edit().putString(ERLAUBTE_APPS, val)
				.commit();
	}

	public static String getErlaubteApps(Context c) {
		// Returns an empty string rather than null when unset, so callers can use the value
		// without a null check.
		return getSharedPreferences(c).getString(ERLAUBTE_APPS, "");
	}

	public static void setShowMitarbeiterList(Context c, boolean val) {
		getSharedPreferences(c).edit().putBoolean(SHOW_MITARBEITER_LIST, val)
				.commit();
	}

	public static boolean getShowMitarbeiterList(Context c) {
		return getSharedPreferences(c).getBoolean(SHOW_MITARBEITER_LIST, false);
	}

	// #region Whitelist-Daten

	public static void addMitarbeiterToList(Context c, ListMitarbeiter val) {
		SharedPreferences settings = getSharedPreferences(c);

		// split(";") on an empty string yields one empty element, which is why the check below
		// looks at ArrayList[0] and not at the length.
		String[] ArrayList = settings.getString(MITARBEITER_LIST, "").split(";");

		List<String> list;

		if (ArrayList[0].equals("")) {
			list = new ArrayList<String>();
		}

		else {
			// Wrapped in a new ArrayList because Arrays.asList is fixed-size and the add below
			// would throw on it.
			list = new ArrayList<String>(Arrays.asList(ArrayList));
		}

		List<String> Idents = new ArrayList<String>();

		// The new entry goes last, so if its ident is already in the list, the loop below keeps
		// the older entry and drops this one. Example: with stored entries whose idents are A and
		// B, adding another entry with ident A writes back the same two entries.
		list.add(val.toString());

		// keep only the first entry per ident
		String string = "";
		// Every entry is checked against the idents seen so far, so duplicates already stored are
		// collapsed too, keeping the earliest one.
		for (String s : list) {
			String ident = ListMitarbeiter.GetIdentFromString(s);
			if (!Idents.contains(ident)) {
				string += s + ";";
				Idents.add(ident);
			}
		}

		// Removes the final ";" when at least one entry was kept.
		if (string != "") {
			string = string.substring(0, string.length() - 1);
		}

		// Overwrites the whole list in one commit.
		settings.edit().putString(MITARBEITER_LIST, string).commit();
	}

	/**
	 * Removes every entry whose ident equals Ident, not just the first one.
	 */
	public static void removeMitarbeiterFromList(Context c, String Ident) {
		SharedPreferences settings = getSharedPreferences(c);

		String[] ArrayList = settings.getString(MITARBEITER_LIST, "").split(";");

		List<ListMitarbeiter> list = new ArrayList<ListMitarbeiter>();

		if (!ArrayList[0].equals("")) {
			for (String m : ArrayList) {
				if (!ListMitarbeiter.GetIdentFromString(m).equals(Ident)) {
					// Entries that stay are parsed with fromString and written back with toString,
					// so the stored text passes through that round trip instead of being copied
					// verbatim.
					list.add(ListMitarbeiter.fromString(m));
				}
			}
		}

		// Rebuilds the string the same way as addMitarbeiterToList; if no entries remain, "" is
		// stored, which the readers treat as an empty list.
		String string = "";
		for (ListMitarbeiter s : list) {
			string += s.toString() + ";";
		}

		if (string != "") {
			string = string.substring(0, string.length() - 1);
		}

		settings.edit().putString(MITARBEITER_LIST, string).commit();
	}

	public static void clearMitarbeiterListe(Context c) {
		// Stores an empty string rather than removing the key; getMitarbeiterList then returns an
		// empty list.
		getSharedPreferences(c).edit().putString(MITARBEITER_LIST, "").commit();
	}

	public static List<ListMitarbeiter> getMitarbeiterList(Context c) {
		List<ListMitarbeiter> mitarbeiter = new ArrayList<ListMitarbeiter>();
		SharedPreferences settings = getSharedPreferences(c);
		// An absent or empty key splits to a single empty element, so the check below yields an
		// empty list instead of one entry parsed from "".
		String[] ArrayList = settings.getString(MITARBEITER_LIST, "").split(";");
		if (!ArrayList[0].equals("")) {
			for (String m : ArrayList) {
				// Each entry is parsed with ListMitarbeiter.fromString in stored order, with no
				// duplicate check; that filtering happens only in addMitarbeiterToList.
				mitarbeiter.add(ListMitarbeiter.fromString(m));
			}
		}
		return mitarbeiter;
	}

	// #endregion

	public static boolean getKioskModusEnabled(Context c) {
		SharedPreferences settings = getSharedPreferences(c);
		// Reads as enabled only when the first-time flag has been stored as false and the kiosk
		// flag is true; on a fresh install FIRST_TIME defaults to true, so this returns false even
		// after setKioskModusEnabled(true).
		return (!settings.getBoolean(FIRST_TIME, true) && settings.getBoolean(
				KIOSK_MODE_ENABLED, false));
	}

	public static void setKioskModusEnabled(Context c, boolean val) {
		getSharedPreferences(c).edit().putBoolean(KIOSK_MODE_ENABLED, val)
				.commit();
	}

	public static boolean getShowTextEingabe(Context c) {
		return getSharedPreferences(c).getBoolean(TEXT_EINGABE, false);
	}

	public static void setShowTextEingabe(Context c, boolean val) {
		getSharedPreferences(c).edit().putBoolean(TEXT_EINGABE, val).commit();
	}

	public static Date getLastAZKSync(Context c) {
		// The date is stored as text in the format of SQLiteAdapterBase.getDateFormatter(), so
		// reading and writing must use that same formatter; the default text is parsed like any
		// stored value.
		String date = getSharedPreferences(c).getString(AZK_SYNC_DATE, "1970-01-01");

		// Used only if parsing fails: this deprecated constructor counts years from 1900 and
		// months from 0, so (70, 0, 1) is 1 January 1970 at local midnight.
		Date returnval = new Date(70, 0, 1);
		try {
			// Only ParseException is caught; its stack trace is printed and the fallback date is
			// returned.
			returnval = SQLiteAdapterBase.getDateFormatter().parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return returnval;
	}

	public static void setLastAZKSync(Context c, Date newDate) {
		// Formatting keeps only the fields the formatter's pattern contains, so any part of
		// newDate outside that pattern is lost on the round trip.
		String date = SQLiteAdapterBase.getDateFormatter().format(newDate);
		getSharedPreferences(c).edit().putString(AZK_SYNC_DATE, date)
				.commit();
	}

	public static boolean getHolidayInHours(Context c) {
		return getSharedPreferences(c).getBoolean(HOLIDAY_FORMAT_KEY, false);
	}

	public static void setHolidayInHours(Context c, boolean val) {
		getSharedPreferences(c).edit().putBoolean(HOLIDAY_FORMAT_KEY, val)
				.commit();
	}

	public static float getDefaultHoursOfWork(Context c) {
		// Defaults to 8 when unset, the same default as the logout interval, though the two keys
		// are independent.
		return getSharedPreferences(c).getFloat(DEFAULT_HOURS_OF_WORK_KEY, 8);
	}

	public static void setDefaultHoursOfWork(Context c, Float val) {
		getSharedPreferences(c).edit().putFloat(DEFAULT_HOURS_OF_WORK_KEY, val)
				.commit();
	}

	public static String getAdminPassword(Context c) {
		// Returns "" when unset instead of null, which getShowAdminButton relies on.
		return getSharedPreferences(c).getString(ADMIN_PASSWORD_KEY, "");
	}

	public static void setAdminPassword(Context c, String val) {
		getSharedPreferences(c).edit().putString(ADMIN_PASSWORD_KEY, val)
				.commit();
	}

	public static boolean getShowAdminButton(Context c) {
		// The admin button shows only while a non-empty admin password is stored.
		return !getAdminPassword(c).equals("");
	}

	public static void setTimeToSleepMode(Context c, int n) {
		getSharedPreferences(c).edit().putInt(TIME_TO_SLEEP_MODE, n).commit();
	}

	public static Integer getTimeToSleepMode(Context c) {
		// Any stored value other than -1, including 0 or other negatives, makes CanGoSleepMode
		// report true.
		return getSharedPreferences(c).getInt(TIME_TO_SLEEP_MODE, -1);
	}

	public static boolean CanGoSleepMode(Context c) {
		return getTimeToSleepMode(c) != -1;
	}

	public static boolean setSettingsOpen(Context c, boolean val) {
		// Unlike the other setters, this one returns commit()'s result, which is true when the
		// write succeeded.
		return getSharedPreferences(c).edit().putBoolean(SETTINGS_OPEN, val)
				.commit();
	}

	public static boolean settingsAreOpen(Context c) {
		// Defaults to false; because the flag is persisted, a process that ends while it is true
		// leaves it true at the next start until it is reset.
		return getSharedPreferences(c).getBoolean(SETTINGS_OPEN, false);
	}

	public static boolean getVersion381Fixed(Context c) {
		// Defaults to false until set.
		return getSharedPreferences(c).getBoolean(VERSION_381_FIXED, false);
	}

	public static void setVersion381Fixed(Context c, boolean val) {
		getSharedPreferences(c).edit()
				.putBoolean(VERSION_381_FIXED, val).commit();
	}
	
	public static void setSyncWhenChipIsScanned(Context c, boolean val) {
		getSharedPreferences(c).edit()
				.putBoolean(SYNC_WHEN_CHIP_IS_SCANNED, val).commit();
	}
	
	public static boolean getSyncWhenChipIsScanned(Context c) {
		// Defaults to true, unlike most flags in this class.
		return getSharedPreferences(c).getBoolean(SYNC_WHEN_CHIP_IS_SCANNED, true);
	}
	
	public static void setShowId(Context c, boolean val) {
		getSharedPreferences(c).edit()
				.putBoolean(SHOW_ID, val).commit();
	}
	
	public static boolean getShowId(Context c) {
		// Also defaults to true when unset.
		return getSharedPreferences(c).getBoolean(SHOW_ID, true);
	}
	
	public static void setShowNfcSettings(Context c, boolean val) {
		getSharedPreferences(c).edit()
				.putBoolean(SHOW_NFC_SETTINGS, val).commit();
	}
	
	public static boolean getShowNfcSettings(Context c) {
		// Defaults to false when unset.
		return getSharedPreferences(c).getBoolean(SHOW_NFC_SETTINGS, false);
	}
	
	public static void setSmallSync(Context c, boolean val) {
		getSharedPreferences(c).edit()
				.putBoolean(SMALL_SYNC, val).commit();
	}
	
	public static boolean getSmallSync(Context c) {
		// Defaults to false when unset.
		return getSharedPreferences(c).getBoolean(SMALL_SYNC, false);
	}

	public static String getBluetoothReaderAddress(Context context) {
		// Returns null when no address is stored; the setter stores its string argument under this
		// key unchanged.
		return getSharedPreferences(context)
				.getString(BLUETOOTH_READER_ADDRESS, null);
	}

	public static void setBluetoothReaderAddress(Context context, String adminKeyID) {
		getSharedPreferences(context).edit()
				.putString(BLUETOOTH_READER_ADDRESS, adminKeyID).commit();
	}
	
	public static boolean getProjectSortByDistance(Context context) {
		// Defaults to false, so sorting by distance is off until enabled.
		return getSharedPreferences(context)
			.getBoolean(ENABLE_PROJECT_SORT_BY_DISTANCE, false);
	}

	public static void setProjectSortByDistance(Context context, boolean sort) {
		getSharedPreferences(context).edit()
			.putBoolean(ENABLE_PROJECT_SORT_BY_DISTANCE, sort).commit();
	}
	
	public static boolean getFirstTimeBluetoothConnect(Context context) {
		// Defaults to true until false is stored.
		return getSharedPreferences(context)
			.getBoolean(FIRST_TIME_BLUETOOTH_CONNECT, true);
	}

	public static void setFirstTimeBluetoothConnect(Context context, boolean first) {
		getSharedPreferences(context).edit()
			.putBoolean(FIRST_TIME_BLUETOOTH_CONNECT, first).commit();
	}
	
	public static Date getLastCleanup(Context context) {
		Calendar last = Calendar.getInstance();
		// With no stored value the time is 0 milliseconds, the epoch, so a cleanup that never ran
		// looks older than any real one.
		last.setTimeInMillis(getSharedPreferences(context)
				.getLong(LAST_CLEANUP, 0));
		return last.getTime();
	}
	
	public static void setLastCleanup(Context context, Date newDate) {
		// Stored as epoch milliseconds, the unit getLastCleanup reads back; a null date throws
		// before anything is written.
		getSharedPreferences(context).edit()
		.putLong(LAST_CLEANUP, newDate.getTime()).commit();
	}
	
	public static boolean getShowNetworkState(Context context) {
		// Like the other display flags below, this defaults to false when unset.
		return getSharedPreferences(context)
				.getBoolean(SHOW_NETWORK_STATE, false);
	}
	
	public static void setShowNetworkState(Context context, boolean b) {
		getSharedPreferences(context).edit()
			.putBoolean(SHOW_NETWORK_STATE, b).commit();
	}
	
	public static boolean getShowNoSyncedData(Context context) {
		return getSharedPreferences(context)
				.getBoolean(SHOW_NO_SYNCED_DATA, false);
	}
	
	public static void setShowNoSyncedData(Context context, boolean b) {
		getSharedPreferences(context).edit()
			.putBoolean(SHOW_NO_SYNCED_DATA, b).commit();
	}
	
	public static boolean getShowSystemInfos(Context context) {
		return getSharedPreferences(context)
				.getBoolean(SHOW_SYSTEM_INFOS, false);
	}
	
	public static void setShowSystemInfos(Context context, boolean b) {
		getSharedPreferences(context).edit()
			.putBoolean(SHOW_SYSTEM_INFOS, b).commit();
	}
	
	public static boolean getUseExperimentalBle(Context context) {
		// Defaults to false when unset.
		return getSharedPreferences(context)
				.getBoolean(USE_EXPERIMENTAL_BLE, false);
	}
	
	public static void setUseExperimentalBle(Context context, boolean b) {
		getSharedPreferences(context).edit()
			.putBoolean(USE_EXPERIMENTAL_BLE, b).commit();
	}
	
	public static boolean getAlwaysShowLastProject(Context context) {
		// Defaults to false when unset.
		return getSharedPreferences(context)
				.getBoolean(ALWAYS_SHOW_LAST_PROJECT, false);
	}
	
	public static void setAlwaysShowLastProject(Context context, boolean b) {
		getSharedPreferences(context).edit()
			.putBoolean(ALWAYS_SHOW_LAST_PROJECT, b).commit();
	}

}
