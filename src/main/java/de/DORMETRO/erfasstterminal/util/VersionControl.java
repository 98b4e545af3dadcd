package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

public class VersionControl {

	// Features und die mindest Version in der sie unterstützt wird.

	private static final int[] PUT_VERSION = new int[] { 3, 2, 3 };
	private static final int[] ZEITKONTO_VERSION = new int[] { 3, 3, 0 };
	private static final int[] ENDE_NACH_MITTERNACHT = new int[] { 3, 0, 5 };
	private static final int[] NEUE_RECHTE_VERSION = new int[] { 3, 5, 0 };
	private static final int[] ZEITKONTO_LST_CHG_CNT = new int[] { 3, 8, 0 };
	private static final int[] GELOESCHTE_TICKETS = new int[] { 3, 10, 0 };
	private static final int[] BAUSTELLENTYPEN = new int[] { 3, 20, 0 };
	private static final int[] NEW_PLANNING = new int[] { 3, 28, 0 };

	/**
	 * Thresholds are major, minor, patch, and parts compare as numbers, so 4.24.0 lies above
	 * 3.28.0 and 3.20.0 above 3.5.0.
	 */
	private static final int[] ZEITKONTO_V4 = new int[] { 4, 24, 0 };
	private static final int[] CURRENTACCOUNTBALANCE_V4 = new int[] { 4, 27, 0 };



	private static final int[] ARBEITSZEIT_KALENDER = new int[] { 4, 26, 7 };



	/**
	 * True when the given version is at or above the minimum. For example, "3.10.2" against
	 * {3,10,0} first differs at the third part, 2 > 0, so compare gives 1 and the result is true;
	 * "3.9" against {3,10,0} gives false because 9 < 10.
	 */
	public static Boolean isCorrectVersion(String iVersion, int[] aVersion) {
		return new VersionNumber(iVersion).compare(aVersion) >= 0;
	}

	public static Boolean useNewRights(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), NEUE_RECHTE_VERSION);
	}

	public static Boolean canPut(Context context) {
		return false;
	}

	public static Boolean syncZeitkonto(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), ZEITKONTO_VERSION);
	}

	public static Boolean arbeitszeitkalender(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), ARBEITSZEIT_KALENDER);
	}

	public static Boolean allowTimeAfterMidnight(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), ENDE_NACH_MITTERNACHT);
	}

	public static Boolean zeitkontoViaLstChgCnt(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), ZEITKONTO_LST_CHG_CNT);
	}

	public static Boolean geloeschteTickets(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), GELOESCHTE_TICKETS);
	}

	public static Boolean hasBaustellentypen(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), BAUSTELLENTYPEN);
	}

	public static Boolean hasNewPlannings(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), NEW_PLANNING);
	}

	public static boolean zeitkontoV4(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), ZEITKONTO_V4);
	}

	public static boolean currentAccountBalanceV4(Context context) {
		return isCorrectVersion(CustomSettings.getWebserviceVersion(context), CURRENTACCOUNTBALANCE_V4);
	}

}
