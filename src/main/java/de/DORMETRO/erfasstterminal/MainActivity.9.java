package de.DORMETRO.erfasstterminal;

import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.Button;

import de.DORMETRO.erfasstterminal.data.AZKalender;
import de.DORMETRO.erfasstterminal.data.MitarbeiterStatus;
import de.DORMETRO.erfasstterminal.data.Person;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.DORMETRO.erfasstterminal.util.ChipScanLogger;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DoubleTapChecker;
import de.DORMETRO.erfasstterminal.util.GPSTracker;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.DORMETRO.erfasstterminal.util.Rights;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import java.util.Date;
import java.util.Timer;

public class MainActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
	private String currentTaetigkeit;
	private String currentBaustelle;
	private String currentBaubereich;
	private String currentBauteil;
	private Timer t = new Timer();
	private GPSTracker tracker;
	private Rights rights;
	private String currentText = null;

	private SQLiteAdapter mSQLiteAdapter;
	private DoubleTapChecker chkBegin;
	private enum ButtonAction
	{
		BEGIN, PAUSE, END,
	}

	/**
	 * Click handler for the begin button that first warns when the site is out of range, then
	 * records a plain begin for the person. The time passed in is the one stored, not the moment
	 * of the click.
	 */
	private class Beginn3Click implements View.OnClickListener {
		private Person per;
		private MitarbeiterStatus status;
		private Date Zeitpunkt;
		private ChipScanLogger logger;
		
		public Beginn3Click(Person per, MitarbeiterStatus status, Date Zeitpunkt, ChipScanLogger logger)
		{
			this.per = per;
			this.status = status;
			this.Zeitpunkt = Zeitpunkt;
			this.logger = logger;
		}
		
		public void Register(Button btn)
		{
			btn.setOnClickListener(this);
		}
		
		public void onClick(View v) {
			// chkBegin is one checker shared by all begin handlers, so a fast second tap on any
			// begin button is dropped here.
			if (!chkBegin.isValidTap()) {
				return;
			}
			// The press is logged before the distance check, so it is logged even when the user
			// later answers "Nein".
			logger.BeginPressed();
			logger.Log(getContext());
			startNewRunnable(new Runnable() {
				public void run() {
					// Null means the distance could not be decided. Only an explicit false
					// triggers the warning below.
					Boolean abBaustellengenauschreiben3 = MainActivity.this.baustelleInDistance(MainActivity.this.currentBaustelle);
					if (CustomSettings.getWarnDistanceBeginn(getContext()) && abBaustellengenauschreiben3 != null && !abBaustellengenauschreiben3) {
						// The timer is started while the dialog is open, and "Nein" starts it
						// again.
						MainActivity.this.startTimer();
						UiFunctions.AlertDialog(MainActivity.this.getContext(), "Achtung", "Baustelle nicht in der Nähe, trotzdem beginnen?", "Nein",
								"Ja",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										MainActivity.this.startTimer();
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Site, activity and text are read from the activity
										// fields when "Ja" is pressed, not when the handler was
										// built.
										setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle, MainActivity.this.currentBaubereich,
												MainActivity.this.currentBauteil, Zeitpunkt, status, per.ErfassungsModus, MainActivity.this.currentText,
												MainActivity.this.rights.SollzeitNachKalender, per.Name);
										MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
										showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
									}
								}
						);
					} else {
						setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle, MainActivity.this.currentBaubereich,
								MainActivity.this.currentBauteil, Zeitpunkt, status, per.ErfassungsModus,
								MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender, per.Name);
						MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
						showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
					}
				}
			});
		}
	}

	/**
	 * Same flow as Beginn1Click's sibling handlers, except that t is cancelled before the begin is
	 * recorded.
	 */
	private class Beginn1Click implements View.OnClickListener {
		private Person per;
		private MitarbeiterStatus status;
		private Date Zeitpunkt;
		private ChipScanLogger logger;

		
		public Beginn1Click(Person per, MitarbeiterStatus status, Date Zeitpunkt, ChipScanLogger logger)
		{
			this.per = per;
			this.status = status;
			this.Zeitpunkt = Zeitpunkt;
			this.logger = logger;
		}
		
		public void Register(Button btn)
		{
			btn.setOnClickListener(this);
		}
		
		public void onClick(View v) {
			if (!chkBegin.isValidTap()) {
				return;
			}
			logger.BeginPressed();
			logger.Log(getContext());

			startNewRunnable(new Runnable() {
				public void run() {
					Boolean abBaustellengenauschreiben3 = MainActivity.this.baustelleInDistance(MainActivity.this.currentBaustelle);
					if(CustomSettings.getWarnDistanceBeginn(getContext()) && abBaustellengenauschreiben3 != null && abBaustellengenauschreiben3 == false) {
						MainActivity.this.startTimer();
						UiFunctions.AlertDialog(MainActivity.this.getContext(), "Achtung", "Baustelle nicht in der Nähe, trotzdem beginnen?", "Nein",
							"Ja",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.this.startTimer();
								}
							},
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// A cancelled java.util.Timer drops its pending tasks and
									// accepts no new ones.
									t.cancel();
									setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
											MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt, status,
											per.ErfassungsModus, MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender,
											per.Name);
									MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
									showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
								}
							}
							);
					}
					else
					{
						t.cancel();
						setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle, MainActivity.this.currentBaubereich,
								MainActivity.this.currentBauteil, Zeitpunkt, status, per.ErfassungsModus,
								MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender, per.Name);
						MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
						showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
					}
				}
			});
		}
	}

	/**
	 * Begin handler that books from the work-time calendar. It writes one entry per relevant block
	 * and falls back to setBeginn when no block applies.
	 */
	private class Beginn2Click implements View.OnClickListener {
		private Person per;
		private final MitarbeiterStatus status;
		private final Date Zeitpunkt;
		private ChipScanLogger logger;

		
		public Beginn2Click(Person per, MitarbeiterStatus status, Date Zeitpunkt, ChipScanLogger logger)
		{
			this.per = per;
			this.status = status;
			this.Zeitpunkt = Zeitpunkt;
			this.logger = logger;
		}
		
		public void Register(Button btn)
		{
			btn.setOnClickListener(this);
		}
		
		public void onClick(View v) {
			if (!chkBegin.isValidTap()) {
				return;
			}
			logger.BeginPressed();
			logger.Log(getContext());

			startNewRunnable(new Runnable() {
				public void run() {
					Boolean inDistance = MainActivity.this.baustelleInDistance(currentBaustelle);
					if(CustomSettings.getWarnDistanceBeginn(getContext()) && inDistance != null && inDistance == false) {
						MainActivity.this.startTimer();
						UiFunctions.AlertDialog(MainActivity.this.getContext(), "Achtung", "Baustelle nicht in der Nähe, trotzdem beginnen?", "Nein",
								"Ja",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										MainActivity.this.startTimer();
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										AZKalender.Block[] b;
										// Blocks are fetched for the person's capture mode at the
										// stored time.
										b = GetAzKalender(per.ErfassungsModus, per.Ident, Zeitpunkt);

										// With no blocks at all, nothing is uploaded here; only
										// the calendar branch calls checkNetworkAndUpload.
										if (b.length > 0) {
											b = getRelevantBloecke(b, per.Ident, Zeitpunkt, MainActivity.this.rights.SollzeitNachKalender);

											if (b.length > 0) {
												// The location is taken once, so every block entry
												// carries the same position.
												Location location = tracker.getLocation(MainActivity.this.rights.GpsMode);

												for (int i = 0; i < b.length; i++) {
													// i == 0 flags only the first block, e.g. with three
													// blocks only b[0] is marked.
													Personalzeit pz = getPersonalzeitBlock(per.Ident, MainActivity.this.currentBaustelle,
															MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaubereich,
															MainActivity.this.currentBauteil, b[i], i == 0, MainActivity.this.currentText,
															location);
													mSQLiteAdapter.addPersonalZeitenEZ(pz, getContext(), location);
												}

												MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
											} else {
												setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
														MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt, status,
														per.ErfassungsModus, MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender,
														per.Name);
												MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
											}// end if
											// Upload runs after all block entries are stored,
											// including when filtering left no blocks and
											// setBeginn was used.
											checkNetworkAndUpload();
										} else {
											setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
													MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt, status,
													per.ErfassungsModus, MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender,
													per.Name);
											MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
										}
										// The confirmation is shown on every path, whether blocks
										// were written or setBeginn was used.
										showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
									}
								}
						);
					} else {
						// Alle Bloecke zum Zeitpunkt holen
						AZKalender.Block[] b;
						// Same logic as the "Ja" branch above, run directly when no distance
						// warning is due.
						b = GetAzKalender(per.ErfassungsModus, per.Ident, Zeitpunkt);

						if (b.length > 0) {
							// Filtering can empty a non-empty list, which sends it to the
							// setBeginn fallback.
							b = getRelevantBloecke(b, per.Ident, Zeitpunkt, MainActivity.this.rights.SollzeitNachKalender);

							if (b.length > 0) {
								// One location for all blocks, fetched in the GPS mode from
								// rights.
								Location location = tracker.getLocation(MainActivity.this.rights.GpsMode);

								for (int i = 0; i < b.length; i++) {
									Personalzeit pz = getPersonalzeitBlock(per.Ident, MainActivity.this.currentBaustelle,
											MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil,
											b[i], i == 0, MainActivity.this.currentText, location);
									mSQLiteAdapter.addPersonalZeitenEZ(pz, getContext(), location);
								}

								addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
							} else {
								setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
										MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt,
										status, per.ErfassungsModus, MainActivity.this.currentText,
										MainActivity.this.rights.SollzeitNachKalender, per.Name);
												addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
							}// end if
							// Upload follows the block writes or the fallback, but is skipped when
							// the calendar returned no blocks.
							checkNetworkAndUpload();
						} else {
							setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
									MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt, status,
									per.ErfassungsModus, MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender,
									per.Name);
							MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
						}
						showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
					}
				}
			});
		}
	}
}
