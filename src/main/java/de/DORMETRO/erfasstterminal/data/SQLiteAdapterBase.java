/*
 * Keeps the app's local SQLite database: it builds the full schema on a fresh install, migrates
 * older schema versions step by step, and offers reads and writes for personnel time entries,
 * construction-site lookups and per-table sync bookmarks. Callers normally share one instance from
 * getInstance; every data method is synchronized and gets its handle through the overridden
 * database getters, which also keep that handle in mDbInstance. Sync bookmarks live in
 * TM_TableSyncTime: getSyncState reads them, updateSyncState writes them, and resetSync or single
 * upgrade steps delete them so the affected tables sync again from zero. Time entries in
 * EZ_Personalzeiten are soft-deleted through Geloescht, and each of the three writing methods sets
 * Synced back to 0. Dates for the Datum column are written as ISO strings, so reads must format
 * their date arguments the same way.
 */
package de.DORMETRO.erfasstterminal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import de.DORMETRO.erfasstterminal.util.CustomSettings;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class SQLiteAdapterBase extends SQLiteOpenHelper {

	/**
	 * Uses dots between the date parts, unlike the SQL pattern below, which uses dashes; text
	 * written with one pattern will not parse with the other.
	 */
	public static final String DATETIME_FORMAT_NATIVE = "yyyy.MM.dd HH:mm:ss";
	/**
	 * Same pattern string as DATE_FORMAT_ISO, so getDateFormatter and getDateFormatterISO produce
	 * identical output.
	 */
	public static final String DATE_FORMAT_NATIVE = "yyyy-MM-dd";
	public static final String DATETIME_FORMAT_SQL = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_ISO = "yyyy-MM-dd";
	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String DATETIME_FORMAT_DE = "dd.MM.yyyy HH:mm:ss";
	public static final String DATE_FORMAT = "dd.MM.yyyy";	
	/**
	 * Each getter builds a new SimpleDateFormat on every call. Shared SimpleDateFormat instances
	 * are not thread-safe, so callers must not cache one result across threads.
	 */
	public static final SimpleDateFormat getDateTimeFormatter(){
		return new SimpleDateFormat(DATETIME_FORMAT_NATIVE, Locale.US);
	}
	/**
	 * Pairs the German day-first pattern with Locale.GERMANY, while getDateFormatterDE uses the
	 * same day-first order with Locale.US; both patterns contain only numeric fields.
	 */
	public static final SimpleDateFormat getDateTimeFormatterDE(){
		return new SimpleDateFormat(DATETIME_FORMAT_DE, Locale.GERMANY);
	}
	public static final SimpleDateFormat getSQLDateTimeFormatter(){
		return new SimpleDateFormat(DATETIME_FORMAT_SQL, Locale.US);
	}
	public static final SimpleDateFormat getDateFormatter(){
		return new SimpleDateFormat(DATE_FORMAT_NATIVE, Locale.US);
	}
	public static final SimpleDateFormat getTimeFormatter(){
		return new SimpleDateFormat(TIME_FORMAT, Locale.US);
	} 	
	/**
	 * Used for the Datum column in both getPersonalZeitenEZ and addPersonalZeitenEZ. Reads and
	 * writes must share this pattern, or the equality test on t.Datum will never match.
	 */
	public static final SimpleDateFormat getDateFormatterISO(){
		return new SimpleDateFormat(DATE_FORMAT_ISO, Locale.US);
	}
	public static final SimpleDateFormat getDateFormatterDE(){
		return new SimpleDateFormat(DATE_FORMAT, Locale.US);
	}
	
	/**
	 * Singleton slot filled lazily by getInstance and guarded by the class lock of that
	 * synchronized static method.
	 */
	private static SQLiteAdapterBase sInstance;
	
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the database file. On a
	 * fresh install it calls onCreate. If the stored version is lower, it calls onUpgrade with the
	 * stored value as oldVersion. A migration block guarded by oldVersion < N only runs when N is
	 * at most this value; for example, a device at 124 runs just the final block.
	 */
	private static final int DATABASE_VERSION = 125; //Immer Hochzaehlen wenn Tabellenaenderungen anstehen
	
	
	
	/**
	 * Passed on unchanged by getDatabaseStoragePath, so the helper opens a file by this name in
	 * the app's default database directory.
	 */
	private static final String DATABASE_NAME = "123erfasst";
	public String mErfasserIdent = null;
	private static final String TAG = "SQLiteAdapter";
	/**
	 * Null until either database getter runs. After that it holds the handle most recently
	 * returned by getWritableDatabase or getReadableDatabase, and it is visible to subclasses.
	 */
	protected SQLiteDatabase mDbInstance = null;
	/**
	 * Handed to CustomSettings and to the helper objects built in onUpgrade, addPersonalZeitenEZ
	 * and updatePersonalZeitenEZ. When the instance comes from getInstance, this is the
	 * application context.
	 */
	private Context mContext;

	/**
	 * The constructor is public, so code that calls it directly gets a separate helper on the same
	 * file instead of the shared instance.
	 */
	public SQLiteAdapterBase(Context context){
		// A null cursor factory makes queries return the platform's default cursors.
		super(context, getDatabaseStoragePath(DATABASE_NAME, context), null, DATABASE_VERSION);
		mContext = context;			
	}
	
	/**
	 * The lock on this static method makes sure two threads calling at once cannot each create an
	 * instance. Only the first caller's context is used; later context arguments are ignored once
	 * sInstance is set.
	 */
	public static synchronized SQLiteAdapterBase getInstance(Context context) {
	
		if (sInstance == null) {
			// Stores the application context, not the caller's context, so the singleton does not
			// keep an Activity alive after it is closed.
			sInstance = new SQLiteAdapterBase(context.getApplicationContext());
	    }
		return sInstance;
	}

    /**
     * Builds the complete current schema in one pass for a new database file. It must produce the
     * same tables and columns that running every onUpgrade block would produce, so a schema change
     * belongs in both places. All statements share one try block: the first failing statement
     * stops the rest, and the exception is only logged.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {
    	try{
	     	// Every EZ_ capture table repeats the same tail: Er* capture time and position,
	     	// ErfasserIdent, the soft-delete flag Geloescht, LstChg/LstChgCnt change markers and
	     	// Synced, which starts at 0.
	     	String createEZ_Notizen = "CREATE TABLE EZ_Notizen \t\t (Ident TEXT, " +
	     										  				  "Datum DATE, " +
	     										  				  "BaustelleIdent TEXT, " +
	     										  				  "Title TEXT, " +
	     										  				  "Text TEXT, " +
	     										  				  "ErZeitpunkt DATE, " +
	     										  				  "ErGeoLat NUMERIC, " +
	     										  				  "ErGeoLong NUMERIC, " +
	     										  				  "ErGeoRadius NUMERIC, " +
	     										  				  "ErfasserIdent TEXT, " +
	     										  				  "Geloescht BOOLEAN DEFAULT 0, " +
	     										  				  "LstChg DATE, " +
	     										  				  "LstChgCnt NUMERIC, " +
	     										  				  "Synced BOOLEAN DEFAULT 0);";
	     	String createEZ_Leistungen = "CREATE TABLE EZ_Leistungen \t\t (Ident TEXT, " +
																" 		 Datum DATE, " +
		     							  					  			  "BaustelleIdent TEXT, " +
		     							  				  				  "BauteilIdent TEXT, " +
		     							  				  				  "BaubereichIdent TEXT, " +
		     							  				  			      "TaetigkeitIdent TEXT, " +
		     							  				  			      "Text TEXT, " +
		     							  				  	    		  "ErZeitpunkt DATE, " +
		     							  				  			      "ErGeoLat NUMERIC, " +
		     							  				  			      "ErGeoLong NUMERIC, " +
		     							  				  			      "ErGeoRadius NUMERIC, " +
		     							  				  			      "ErfasserIdent TEXT, " +
		     							  				  			      "Geloescht BOOLEAN DEFAULT 0, " +
		     							  				  			      "LstChg DATE, " +
		     							  				  			      "LstChgCnt NUMERIC, " +
		     							  				  			      "Synced BOOLEAN DEFAULT 0);";
	     	String createEZ_Material = "CREATE TABLE EZ_Material \t\t (Ident TEXT, " +
															" 		  Datum DATE, " +
		     							  				  			   "BaustelleIdent TEXT, " +
		     							  				  			   "LieferantIdent TEXT, " +
		     							  				  			   "MaterialgruppeIdent TEXT, " +
		     							  				  			   "MaterialIdent TEXT, " +
		     							  				  			   "Menge REAL, " +
		     							  				  			   "EinheitIdent TEXT, " +
		     							  				  			   "Text TEXT, " +
		     							  				  			   "ErZeitpunkt DATE, " +
		     							  				  			   "ErGeoLat NUMERIC, " +
		     							  				  			   "ErGeoLong NUMERIC, " +
		     							  				  			   "ErGeoRadius NUMERIC, " +
		     							  				  			   "ErfasserIdent TEXT, " +
		     							  				  			   "Geloescht BOOLEAN DEFAULT 0, " +
		     							  				  			   "LstChg DATE, " +
		     							  				  			   "LstChgCnt NUMERIC, " +
		     							  				  			   "Synced BOOLEAN DEFAULT 0);";
	     	String createEZ_Wetter = "CREATE TABLE EZ_Wetter \t\t\t (Ident TEXT, " +
	     												  " 		  Datum DATE, " +
	     				  			   				  			   "BaustelleIdent TEXT, " +
	     				  			   				  			   "Zeit DATE, " +
	     				  			   				  			   "WetterIdent TEXT, " +
	     				  			   				  			   "Temperatur REAL, " +
	     				  			   				  			   "ErZeitpunkt DATE, " +
	     				  			   				  			   "ErGeoLat NUMERIC, " +
	     				  			   				  			   "ErGeoLong NUMERIC, " +
	     				  			   				  			   "ErGeoRadius NUMERIC, " +
	     				  			   				  			   "ErfasserIdent TEXT, " +
	     				  			   				  			   "Geloescht BOOLEAN DEFAULT 0, " +
	     				  			   				  			   "LstChg DATE, " +
	     				  			   				  			   "LstChgCnt NUMERIC, " +
	     				  			   				  			   "Synced BOOLEAN DEFAULT 0);";
	     	String createEZ_Geraete = "CREATE TABLE EZ_Geraete \t\t (Ident TEXT, " +
	     												" 		  Datum DATE, " +
	     					  			   				  				   "BaustelleIdent TEXT, " +
	     					  			   				  				   "GeraetIdent TEXT, " +
	     					  			   				  				   "Anzahl REAL, " +
	     					  			   				  				   "Text TEXT, " +
	     					  			   				  				   "ErZeitpunkt DATE, " +
	     					  			   				  				   "ErGeoLat NUMERIC, " +
	     					  			   				  				   "ErGeoLong NUMERIC, " +
	     					  			   				  				   "ErGeoRadius NUMERIC, " +
	     					  			   				  				   "ErfasserIdent TEXT, " +
	     					  			   				  				   "Geloescht BOOLEAN DEFAULT 0, " +
	     					  			   				  				   "LstChg DATE, " +
	     					  			   				  				   "LstChgCnt NUMERIC, " +
	     					  			   				  				   "Synced BOOLEAN DEFAULT 0);";
	     	String createEZ_Nachunternehmer  = "CREATE TABLE EZ_Nachunternehmer  (Ident TEXT, " +
	     																		   "Datum DATE, " +
	     	  					  			   				  				           "BaustelleIdent TEXT, " +
	     	  					  			   				  				           "NachunternehmerIdent TEXT, " +
	     	  					  			   				  				           "PersonalTypIdent TEXT, " +
	     	  					  			   				  				           "BauteilIdent TEXT, " +
	     	  					  			   				  				           "BaubereichIdent TEXT, " +
	     	  					  			   				  			               "TaetigkeitIdent TEXT, " +
	     	  					  			   				  				           "AnzahlMitarbeiter NUMERIC, " +
	     	  					  			   				  				           "AnzahlStunden REAL, " +
	     	  					  			   				  				           "Text TEXT, " +
	     	  					  			   				  				           "ErZeitpunkt DATE, " +
	     	  					  			   				  				           "ErGeoLat NUMERIC, " +
	     	  					  			   				  				           "ErGeoLong NUMERIC, " +
	     	  					  			   				  				           "ErGeoRadius NUMERIC, " +
	     	  					  			   				  				           "ErfasserIdent TEXT, " +
	     	  					  			   				  				           "Geloescht BOOLEAN DEFAULT 0, " +
	     				  			   				  				           	   "LstChg DATE, " +
	     				  			   				  				               "LstChgCnt NUMERIC, " +
	     				  			   				  				           	   "Synced BOOLEAN DEFAULT 0);";
	     	// Ident and ClientID are separate columns: addPersonalZeitenEZ fills ClientID with a
	     	// random UUID and leaves Ident unset. The Ae*, Fa*, Be* and En* groups each hold a
	     	// timestamp plus a position. updatePersonalZeitenEZ fills Ae, Be and En through
	     	// prefixed value sets.
	     	String createEZ_Personalzeiten = "CREATE TABLE EZ_Personalzeiten" +
	     													   "	 (Ident TEXT, " +
	     																   "Datum DATE, " +
	     																   "BaustelleIdent TEXT, " +
	     																   "BauteilIdent TEXT, " +
	     																   "BaubereichIdent TEXT, " +
	     																   "TaetigkeitIdent TEXT, " +
	     																   "PersonalIdent TEXT, " +
	     																   "Beginn TEXT, " +
	     																   "Ende TEXT, " +
	     																   "ErZeitpunkt DATE, " +
	     																   "ErGeoLat NUMERIC, " +
	     																   "ErGeoLong NUMERIC, " +
	     																   "ErGeoRadius NUMERIC, " +
	     																   "AeZeitpunkt DATE, " +
	     																   "AeGeoLat NUMERIC, " +
	     																   "AeGeoLong NUMERIC, " +
	     																   "AeGeoRadius NUMERIC, " +
	     																   "FaZeitpunkt DATE, " +
	     																   "FaGeoLat NUMERIC, " +
	     																   "FaGeoLong NUMERIC, " +
	     																   "FaGeoRadius NUMERIC, " +
	     																   "Feierabend BOOLEAN DEFAULT 0, " +
	     																   "ErfasserIdent TEXT, " +
	     																   "Text TEXT, " +
	     																   "Angemeldet BOOLEAN DEFAULT 1, " +
	     																   "Pause BOOLEAN DEFAULT 0, " +
	     																   "Geloescht BOOLEAN DEFAULT 0, " +
	     				  			   				  			   		   "LstChg DATE, " +
	     				  			   				  			   		   "LstChgCnt NUMERIC, " +
	     				  			   				  			   		   "Synced BOOLEAN DEFAULT 0," +
	     				  			   				  			   		   "FehlerGesendet BOOLEAN DEFAULT 0," +
	     				  			   				  			   		   "Ungenauigkeit INTEGER," +
	     				  			   				  			   		   "Folgetag BOOLEAN," +
	     				  			   				  			   		   "AeAnwendung TEXT," +
	     				  			   				  			   		   "ClientID TEXT," +
	     				  			   				  			   		   "BeErfasserIdent TEXT," +
	     				  			   				  			   		   "BeZeitpunkt DATE," +
	     				  			   				  			   		   "BeGeoLat NUMERIC," +
	     				  			   				  			   		   "BeGeoLong NUMERIC," +
	     				  			   				  			   		   "BeGeoRadius NUMERIC," +
	     				  			   				  			   		   "BeImIntervall BOOL," +
	     				  			   				  			   		   "BeHerkunft NUMERIC," +
	     				  			   				  			   		   "EnErfasserIdent TEXT," +
	     				  			   				  			   		   "EnZeitpunkt DATE," +
	     				  			   				  			   		   "EnGeoLat NUMERIC," +
	     				  			   				  			   		   "EnGeoLong NUMERIC," +
	     				  			   				  			   		   "EnGeoRadius NUMERIC," +
	     				  			   				  			   		   "EnImIntervall BOOL," +
	     				  			   				  			   		   "EnHerkunft NUMERIC);";
	     	String createEZ_Tagelohn = "CREATE TABLE EZ_Tagelohn \t\t (Ident TEXT, " +
	     									 			  "Datum DATE, " +
	     									 			  "BaustelleIdent TEXT, " +
	     									 			  "BauteilIdent TEXT, " +
	     									 			  "BaubereichIdent TEXT, " +
	     									 			  "TaetigkeitIdent TEXT, " +
	     									 			  "PersonalIdent TEXT, " +
	     									 			  "Text TEXT, " +
	     									 			  "ErZeitpunkt DATE, " +
	     									 			  "ErGeoLat NUMERIC, " +
	     									 			  "ErGeoLong NUMERIC, " +
	     									 			  "ErGeoRadius NUMERIC, " +
	     									 			  "AnzahlStunden REAL, " +
	     									 			  "ErfasserIdent TEXT, " +
	     									 			  "Geloescht BOOLEAN DEFAULT 0, " +
	     									 			  "LstChg DATE, " +
	     									 			  "LstChgCnt NUMERIC, " +
	     									 			  "Synced BOOLEAN DEFAULT 0);";
	     	// Besides Synced, this table has a separate ImageSynced flag, so row data and the
	     	// image can each be marked uploaded on their own.
	     	String createEZ_FotoDoku = "CREATE TABLE EZ_FotoDokumentation(Ident TEXT, " +
	     										 					 "Datum DATE, " +
	     										 					 "BaustelleIdent TEXT, " +
	     										 					 "BauteilIdent TEXT, " +
	     										 					 "BaubereichIdent TEXT, " +
	     										 					 "FilePath TEXT, " +
	     										 					 "Text TEXT, " +
	     										 					 "Thumbnail BLOB, " +
	     										 					 "ErZeitpunkt DATE, " +
	     										 					 "ErGeoLat NUMERIC, " +
	     										 					 "ErGeoLong NUMERIC, " +
	     										 					 "ErGeoRadius NUMERIC, " +
	     										 					 "AeZeitpunkt DATE, " +
	     										 					 "AeGeoLat NUMERIC, " +
	     										 					 "AeGeoLong NUMERIC, " +
	     										 					 "AeGeoRadius NUMERIC, " +
	     										 					 "ErfasserIdent TEXT, " +
	     										 					 "Geloescht BOOLEAN DEFAULT 0, " +
	     										 					 "LstChg DATE, " +
	     										 					 "LstChgCnt NUMERIC, " +
	     										 					 "Synced BOOLEAN DEFAULT 0, " +
	     										 					 "ImageSynced BOOLEAN DEFAULT 0);";
	     	String createEZ_Spesen = "CREATE TABLE EZ_Spesen \t\t\t (Ident TEXT, " +
	     										 	 " 		  Datum DATE, " +
	     							  				  				 "BaustelleIdent TEXT, " +
	     							  				  				 "PersonalIdent TEXT, " +
	     							  				  				 "KostentypIdent TEXT, " +
	     							  				  				 "Betrag NUMERIC, " +
	     							  				  				 "Text TEXT, " +
	     							  				  				 "ErZeitpunkt DATE, " +
	     							  				  				 "ErGeoLat NUMERIC, " +
	     							  				  				 "ErGeoLong NUMERIC, " +
	     							  				  				 "ErGeoRadius NUMERIC, " +
	     							  				  				 "ErfasserIdent TEXT, " +
	     							  				  				 "Geloescht BOOLEAN DEFAULT 0, " +
	     							  				  				 "LstChg DATE, " +
	     							  				  				 "LstChgCnt NUMERIC, " +
	     							  				  				 "Synced BOOLEAN DEFAULT 0);";
	     	// Status is an integer; getBaustellenByPersonal only lists rows where Status = 0.
	     	String createST_Baustellen = "CREATE TABLE ST_Baustellen \t\t\t\t (Ident TEXT, ID TEXT, ProjektID TEXT, Name TEXT, Strasse TEXT, PLZ TEXT, Ort TEXT, GeoLat REAL, GeoLong REAL, GeoRadius REAL, BauStartDatum DATE, BauEndeDatum DATE, Status INTEGER, Betreff TEXT, LstChg DATE, LstChgCnt NUMERIC, Farbe TEXT, ProjectTypeIdent TEXT, RegionIdent TEXT);";
	     	String createST_BaustellenArbeitszeiten = "CREATE TABLE ST_BaustellenArbeitszeiten  (BaustelleIdent TEXT, Wochentag INTEGER, Beginn DATETIME, Ende DATETIME);";
	     	String createST_BaustellenBaubereiche = "CREATE TABLE ST_BaustellenBaubereiche \t (BaustelleIdent TEXT, BaubereichIdent TEXT);";
	     	String createST_BaustellenBauteile = "CREATE TABLE ST_BaustellenBauteile \t\t (BaustelleIdent TEXT, BauteilIdent TEXT);";
	     	String createST_BaustellenLieferanten = "CREATE TABLE ST_BaustellenLieferanten \t (BaustelleIdent TEXT, LieferantIdent TEXT);";
	     	String createST_BaustellenNachunternehmer = "CREATE TABLE ST_BaustellenNachunternehmer(BaustelleIdent TEXT, NachunternehmerIdent TEXT);";
	     	String createST_BaustellenPersonal = "CREATE TABLE ST_BaustellenPersonal \t\t (BaustelleIdent TEXT, PersonalIdent TEXT);";
	     	String createST_BaustellenBauleiter = "CREATE TABLE ST_BaustellenBauleiter\t\t (BaustelleIdent TEXT, PersonalIdent TEXT);";
	     	String createST_BaustellenTeams = "CREATE TABLE ST_BaustellenTeams \t\t (BaustelleIdent TEXT, TeamIdent TEXT);";
	     	String createST_BaustellenTaetigkeiten = "CREATE TABLE ST_BaustellenTaetigkeiten \t (BaustelleIdent TEXT, TaetigkeitIdent TEXT);";
	     	String createST_Baubereiche = "CREATE TABLE ST_Baubereiche\t\t\t\t (Ident TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_Bauteile = "CREATE TABLE ST_Bauteile \t\t\t\t (Ident TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_Einheiten = "CREATE TABLE ST_Einheiten \t\t\t\t (Ident TEXT, ID TEXT, Name TEXT, KurzName TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_Geraete = "CREATE TABLE ST_Geraete\t\t\t\t\t (Ident TEXT, ID TEXT, Name TEXT, Alternativname TEXT, Herstellername TEXT, IstFahrzeug BOOLEAN DEFAULT 0, KfzKennzeichen TEXT, Einheit TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_Kostentypen = "CREATE TABLE ST_Kostentypen \t\t\t (Ident TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_Kontakte = "CREATE TABLE ST_Kontakte\t\t\t\t (Ident TEXT, ID TEXT, Name TEXT, Strasse TEXT, PLZ TEXT, Ort TEXT, Telefon TEXT, Fax TEXT, Mobil Text, Email TEXT, WWW TEXT, Logo BLOB, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_Lieferanten = "CREATE TABLE ST_Lieferanten \t\t\t (Ident TEXT, ID TEXT, Name TEXT, Strasse TEXT, PLZ TEXT, Ort TEXT, Telefon TEXT, Fax TEXT, Mobil Text, Email TEXT, WWW TEXT, Logo BLOB, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_LieferantenMaterialien = "CREATE TABLE ST_LieferantenMaterialien \t (LieferantIdent TEXT, MaterialgruppeIdent TEXT);";
	     	String createST_Materialgruppen = "CREATE TABLE ST_Materialgruppen\t\t\t (Ident TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_Nachunternehmer = "CREATE TABLE ST_Nachunternehmer \t\t (Ident TEXT, ID TEXT, Name TEXT, Strasse TEXT, PLZ TEXT, Ort TEXT, Telefon TEXT, Fax TEXT, Mobil Text, Email TEXT, WWW TEXT, Logo BLOB, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_NachunternehmerPersonalTypen = "CREATE TABLE ST_NachunternehmerPersonalTypen (NachunternehmerIdent TEXT, PersonalTypIdent TEXT);";
	     	String createST_NachunternehmerTaetigkeiten = "CREATE TABLE ST_NachunternehmerTaetigkeiten (NachunternehmerIdent TEXT, TaetigkeitIdent TEXT);";
	     	// This definition does not include the Zeitkonto and Rechte columns; the two ALTER
	     	// statements further down add them after this table exists.
	     	String createST_Personal = "CREATE TABLE ST_Personal \t\t\t\t (Ident TEXT, ID TEXT, Vorname TEXT, Nachname TEXT, RolleIdent TEXT, PersonalTypIdent TEXT, ElementIdent TEXT, Ausweisnummer TEXT, Aktiv BOOLEAN DEFAULT 1, MobilVerfuegbar BOOLEAN DEFAULT 1, Einstellungsdatum DATE, Entlassungsdatum DATE, LstChg DATE, LstChgCnt NUMERIC, Erfassungsmodus TEXT DEFAULT 'STANDARD', ErfassungsmodusSync BOOLEAN DEFAULT 0, NurBeginnEndeWechsel BOOLEAN DEFAULT 0);";
	     	String createST_PersonalTypen = "CREATE TABLE ST_PersonalTypen \t\t\t (Ident TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_PersonalKalender = "CREATE TABLE ST_PersonalArbeitszeitkalender (PersonalIdent TEXT, ArbeitszeitkalenderIdent TEXT, Jahr NUMERIC)";
	     	// Besides the Boolean flags, AktivZeitraum defaults to a fixed integer when no value
	     	// is supplied.
	     	String createST_Taetigkeiten = "CREATE TABLE ST_Taetigkeiten \t\t\t (Ident TEXT, ID TEXT, Name TEXT, Sondertaetigkeit BOOLEAN DEFAULT 0, Ausnahmetaetigkeit BOOLEAN DEFAULT 0, Zeiterfassung BOOLEAN DEFAULT 1, AktivZeitraum INTEGER DEFAULT 4095, Leistungserfassung BOOLEAN DEFAULT 1, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_Material = "CREATE TABLE ST_Material\t\t \t\t (Ident TEXT, ID TEXT, Name TEXT, MaterialgruppeIdent TEXT, EinheitIdent TEXT, Barcode TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_Teams = "CREATE TABLE ST_Teams \t\t\t\t\t (Ident TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	     	String createST_TeamPersonal = "CREATE TABLE ST_TeamPersonal \t\t\t (TeamIdent TEXT, PersonalIdent TEXT);";
	     	String createSY_Wetter = "CREATE TABLE SY_Wetter \t\t\t\t\t (Ident TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	    	// TableName is UNIQUE, so each table has at most one bookmark row. getSyncState
	    	// depends on this when it reads only the first row, and updateSyncState when it
	    	// updates before inserting.
	    	String createTM_TableSyncTime = "CREATE TABLE TM_TableSyncTime (TableName TEXT UNIQUE, RequestType TEXT, LastChangeCount NUMERIC, LastChangeDate DATE);";
	    	String createBaustellentyp = "CREATE TABLE ST_BaustellenTypen \t\t (Ident TEXT, ID TEXT, Name TEXT, Color TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	    	
	    	String createPL_AZKalender = "CREATE TABLE PL_AZKalender (Ident TEXT, Name Text, Jahr INTEGER, LstChg DATE, LstChgCnt NUMERIC)";
	    	String createPL_AZBloecke = "CREATE TABLE PL_AZBloecke (Ident TEXT, BlockID INTEGER, KalenderIdent TEXT, FruehesterBeginn TEXT, SpaetestesEnde TEXT, Beginn01 TEXT, Ende01 TEXT, Beginn02 TEXT, Ende02 TEXT, Beginn03 TEXT, Ende03 TEXT, Beginn04 TEXT, Ende04 TEXT, Beginn05 TEXT, Ende05 TEXT)";
	    	String createPL_AZPlan = "CREATE TABLE PL_AZPlan (Datum DATE, KalenderIdent TEXT, ZeitblockIdent TEXT)";
	    	
	    	String createST_Elemente = "CREATE TABLE ST_Elemente (Ident TEXT, ParentIdent TEXT, Typ TEXT, Position INTEGER, HID TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	    	String createST_ElementeKalender = "CREATE TABLE ST_ElementeKalender (Ident TEXT, ElementIdent TEXT, PersonalKalenderIdent TEXT, Jahr INTEGER, LstChg DATE, LstChgCnt NUMERIC)";
	    	
	    	String createST_Rollen = "CREATE TABLE ST_Rollen (Ident TEXT, NurBeginnEndeWechsel BOOLEAN, Arbeitszeitvorgabe TEXT, LstChg DATE, LstChgCnt NUMERIC)";

	    	String createSyncInformation = "CREATE TABLE ST_PersonalSync\t\t\t (PersonalIdent TEXT, LstChgCnt NUMERIC);";
	    	
	    	// These two tables store person and site references as INTEGER ids rather than the
	    	// TEXT Ident values used everywhere else.
	    	String createTM_AktivesPersonal = "CREATE TABLE TM_AktivesPersonal (BaustelleId INTEGER, PersonalId INTEGER, IsOut BOOL, ErfasserId INTEGER);";
	    	String createTM_AngemeldetesPersonal = "CREATE TABLE TM_AngemeldetesPersonal (PersonalId INTEGER, Datum DATE);";
	    	
	    	// The index columns match the filter in getPersonalZeitenEZ: a person, one Datum value
	    	// and Geloescht = 0.
	    	String createEZPersonalzeitenIndex = "CREATE INDEX IDX_EZ_Personalzeiten_Datum_PersonalIdent ON EZ_Personalzeiten (Datum  DESC, PersonalIdent, Geloescht ASC)";
	    	String createBST = "CREATE INDEX IDX_ST_Baustellen_Ident ON ST_Baustellen (Ident)";
	    	String createST_TaetigkeitenIndex = "CREATE INDEX IDX_ST_Taetigkeiten_Ident ON ST_Taetigkeiten (Ident)";
	    	
	    	// Matches the PersonalIdent filter and join that getBaustellenByPersonal runs against
	    	// ST_BaustellenPersonal. The matching index on ST_BaustellenBauleiter follows.
	    	String createBST_PersonalIndex = "CREATE INDEX IDX_ST_BaustellenPersonal_PersonalIdent ON ST_BaustellenPersonal (PersonalIdent)";
	    	String createBST_BauleiterIndex = "CREATE INDEX IDX_ST_BaustellenBauleiter_PersonalIdent ON ST_BaustellenBauleiter (PersonalIdent)";
	    	String createBST_TeamsIndex = "CREATE INDEX IDX_ST_BaustellenTeams_TeamIdent ON ST_BaustellenTeams (TeamIdent)";
	    	String createBST_TaetigkeitIndex = "CREATE INDEX IDX_ST_BaustellenTaetigkeiten_BaustelleIdent ON ST_BaustellenTaetigkeiten (BaustelleIdent)";
	    	String createBST_BaubereicheIndex = "CREATE INDEX IDX_ST_BaustellenBausbereiche_BaustelleIdent ON ST_BaustellenBaubereiche (BaustelleIdent)";
	    	String createBST_BauteileIndex = "CREATE INDEX IDX_ST_BaustellenBauteile_BaustelleIdent ON ST_BaustellenBauteile (BaustelleIdent)";
	    	String createST_TeamPersonalIndex = "CREATE INDEX IDX_ST_TeamPersonal_PersonalIdent ON ST_TeamPersonal (PersonalIdent)";
	    	
	    	// Created here with the Beginn through Text columns in place; older installs get them
	    	// one at a time through the version-112 upgrade block.
	    	String createPersonalplanung = "CREATE TABLE PL_Personalplanung (Ident TEXT, Typ TEXT, Datum DATE, BaustelleIdent TEXT, PersonalIdent TEXT, GeraetIdent TEXT, TeamIdent TEXT, LstChg DATE, LstChgCnt NUMERIC, Beginn TEXT, Ende TEXT, ZeitTyp TEXT, ZeitWert NUMERIC, LohnartIdent TEXT, Text TEXT)";
	    	String createIDX_PLPersonalplanung_Personal = "CREATE INDEX PL_Personalplanung_Personal_Datum ON PL_Personalplanung (Datum, PersonalIdent)";
	    	String createIDX_PLPersonalplanung_Baustelle = "CREATE INDEX PL_Personalplanung_Baustelle_Datum ON PL_Personalplanung (Datum, BaustelleIdent)";
	    	
	    	// The UNIQUE constraint on PersonalIdent allows only one account row per person, so a
	    	// second plain insert for the same person fails.
	    	String createArbeitszeitkonto = "CREATE TABLE AC_Arbeitszeitkonto (PersonalIdent TEXT NOT NULL unique, UrlaubVorjahr NUMERIC, "
	    										+ "UrlaubAktuellesJahr NUMERIC, UrlaubGesamt NUMERIC, UrlaubEingeloest NUMERIC, UrlaubRest NUMERIC, "
	    										+ "UrlaubPlanbar NUMERIC, "
	    										+ "UrlaubZeitTyp INTEGER, UeberstundenAktuell NUMERIC, UeberstundenVormonat NUMERIC, UeberstundenGesamt NUMERIC, LastChange DATETIME);" ;
	    	// These two ALTER statements depend on ST_Personal, so they must run after
	    	// createST_Personal is executed. They bring a fresh table to the same column set that
	    	// the upgrade blocks for versions 108 and 109 produce.
	    	String createPersonalErweiterung = "ALTER TABLE ST_Personal ADD Zeitkonto BOOLEAN DEFAULT 0";
	    	String createPersonalRechteErweiterung = "ALTER TABLE ST_Personal ADD COLUMN Rechte TEXT";

	    	String createTickets = "CREATE TABLE TS_Tickets(Ident TEXT NOT NULL, Geloescht BOOLEAN DEFAULT 0, Synced BOOL DEFAULT 0, Datum DATE, PersonalIdent TEXT, Typ TEXT, Status TEXT, "
	    			+ "DatumVon DATE, DatumBis DATE, Beginn DATETIME, Ende DATETIME, Kommentar TEXT, ErfasserIdent TEXT, Text TEXT, LstChg DATE, LstChgCnt NUMERIC, "
	    			+ "AeVorname TEXT, AeNachname TEXT, LohnartIdent TEXT)";
	    	String createLohnarten = "CREATE TABLE ST_Lohnarten (Ident TEXT NOT NULL unique, ID TEXT, Name TEXT, Lohnkennzeichen TEXT, Typ TEXT, MobilVerfuegbar BOOL, LstChg DATE, LstChgCnt NUMERIC, IsTicket BOOLEAN DEFAULT 0, AbwesenheitTyp TEXT)";
	    	String createIDX_Ausweisnummer = "CREATE INDEX IDX_ST_Personal_Ausweisnummer ON ST_Personal (Ausweisnummer)";
	            	
	    	String createTablePlannings = "CREATE TABLE PL_Plannings (Ident TEXT NOT NULL, ProjectIdent TEXT, EquipmentIdent TEXT, DateFrom TEXT, DateTo TEXT, TimeType TEXT, TimeStart TEXT, TimeEnd TEXT, Minutes TEXT, Note TEXT)";
	    	String createTablePlanningPersons = "CREATE TABLE PL_PlanningPersons (PlanningIdent TEXT, PlannedPersonIdent TEXT)";
	    	String createTablePlanningEquipment = "CREATE TABLE PL_PlanningEquipment (PlanningIdent TEXT, PlannedEquipmentIdent TEXT)";
	    	String createTablePlanningTeams = "CREATE TABLE PL_PlanningTeams (PlanningIdent TEXT, PlannedTeamIdent TEXT)";
	    	String createTablePlanningExcludedPersons = "CREATE TABLE PL_PlanningExcludedPersons (PlanningIdent TEXT, ExcludedPerson TEXT)";
	    	String createTablePlanningExcludedEquipment = "CREATE TABLE PL_PlanningExcludedEquipment (PlanningIdent TEXT, ExcludedEquipment TEXT)";
	    	String createTablePlanningConflicts = "CREATE TABLE PL_PlanningConflicts (PlanningIdent TEXT, SuperiorPlanning TEXT)";
	    	String createIdxTeamBaustelle = "CREATE INDEX IDX_ST_BaustellenTeams_BaustelleIdent ON ST_BaustellenTeams (BaustelleIdent)";
	    	String createIdxPersonalBaustelle = "CREATE INDEX IDX_ST_BaustellenPersonal_BaustelleIdent ON ST_BaustellenPersonal (BaustelleIdent)";

	    	String createAccounts = "CREATE TABLE ST_Accounts (Ident TEXT NOT NULL unique, Name TEXT, LstChg DATE, LstChgCnt NUMERIC)";
	    	// The composite primary key allows one balance row per account and person pair.
	    	String createAccountBalances = "CREATE TABLE EZ_AccountBalances("
	    		             + "AccountIdent TEXT NOT NULL, "
	    			         + "PersonIdent TEXT NOT NULL, "
	    			         + "CurrentValue NUMERIC, "
	    			         + "PreviousMonthValue NUMERIC, "
	    			         + "CurrentMonthValue NUMERIC, "
	    			         + "PRIMARY KEY (AccountIdent, PersonIdent));";
	    	// The key is Ident plus PersonIdent, not AccountIdent plus PersonIdent as in
	    	// EZ_AccountBalances.
	    	String createCurrentAccountBalances = "CREATE TABLE WC_CurrentAccountBalances("
	    			+ "Ident 				TEXT NOT NULL, "
	    			+ "AccountIdent		TEXT NOT NULL, "
	    			+ "PersonIdent 		TEXT NOT NULL, "
	    			+ "CurrentValue 		 	  NUMERIC, "
	    			+ "PreviousMonthValue     NUMERIC, "
	    			+ "CurrentMonthValue 	   	  NUMERIC, "
	    			+ "Unit 			     	     TEXT, "
	    			+ "Year 					  NUMERIC, "
	    			+ "Month 					  NUMERIC, "
	    			+ "LstChg  					     DATE, "
	    			+ "LstChgCnt 			  NUMERIC, "
	    			+ "PRIMARY KEY (Ident, PersonIdent));";
	    	
	    	
	    	// Tables are created before any index or ALTER statement that refers to them; changing
	    	// this order makes the later statements fail and stops everything after them.
	    	db.execSQL(createEZ_Notizen);
	    	db.execSQL(createEZ_Leistungen);
	    	db.execSQL(createEZ_Material);
	    	db.execSQL(createEZ_Wetter);
	    	
	    	db.execSQL(createEZ_Geraete);
	    	db.execSQL(createEZ_Nachunternehmer);
	    	db.execSQL(createEZ_Personalzeiten);
	    	db.execSQL(createEZ_Tagelohn);
	    	db.execSQL(createEZ_FotoDoku);
	    	db.execSQL(createEZ_Spesen);
	    	
	    	db.execSQL(createST_Baustellen);
	    	db.execSQL(createST_BaustellenArbeitszeiten);
	    	db.execSQL(createST_BaustellenBaubereiche);
	    	db.execSQL(createST_BaustellenBauteile);
	    	db.execSQL(createST_BaustellenLieferanten);
	    	db.execSQL(createST_BaustellenNachunternehmer);
	    	db.execSQL(createST_BaustellenPersonal);
	    	db.execSQL(createST_BaustellenBauleiter);
	    	db.execSQL(createST_BaustellenTeams);
	    	db.execSQL(createST_BaustellenTaetigkeiten);
	    	db.execSQL(createST_Baubereiche);
	    	db.execSQL(createST_Bauteile);
	    	db.execSQL(createST_Einheiten);
	    	db.execSQL(createST_Geraete);
	    	db.execSQL(createST_Kostentypen);
	    	db.execSQL(createST_Kontakte);
	    	db.execSQL(createST_Lieferanten);
	    	db.execSQL(createST_LieferantenMaterialien);
	    	db.execSQL(createST_Materialgruppen);
	    	db.execSQL(createST_Nachunternehmer);
	    	db.execSQL(createST_NachunternehmerPersonalTypen);
	    	db.execSQL(createST_NachunternehmerTaetigkeiten);
	    	db.execSQL(createST_Personal);
	    	db.execSQL(createST_PersonalTypen);
	    	db.execSQL(createST_PersonalKalender);
	    	db.execSQL(createST_Taetigkeiten);
	    	db.execSQL(createST_Material);
	    	db.execSQL(createST_Teams);
	    	db.execSQL(createST_TeamPersonal);
	    	db.execSQL(createSY_Wetter);
	    	db.execSQL(createBaustellentyp);
	    	
	    	db.execSQL(createPL_AZKalender);
	    	db.execSQL(createPL_AZBloecke);
	    	db.execSQL(createPL_AZPlan);
	    	
	    	db.execSQL(createST_Elemente);
	    	db.execSQL(createST_ElementeKalender);
	    	db.execSQL(createST_Rollen);
	    	
	    	db.execSQL(createSyncInformation);
	    	
	    	db.execSQL(createTM_AktivesPersonal);
	    	db.execSQL(createTM_AngemeldetesPersonal);
	    	db.execSQL(createTM_TableSyncTime);
	    	
	    	// Index creation starts only after every table has been created above.
	    	db.execSQL(createEZPersonalzeitenIndex);
	    	db.execSQL(createBST);
	    	db.execSQL(createST_TaetigkeitenIndex);
	    	
	    	db.execSQL(createBST_PersonalIndex);
	    	db.execSQL(createBST_BauleiterIndex);
	    	db.execSQL(createBST_TeamsIndex);
	    	db.execSQL(createBST_TaetigkeitIndex);
	    	db.execSQL(createBST_BaubereicheIndex);
	    	db.execSQL(createBST_BauteileIndex);
	    	db.execSQL(createST_TeamPersonalIndex);

	    	db.execSQL(createPersonalplanung);
	    	db.execSQL(createIDX_PLPersonalplanung_Personal);
	    	db.execSQL(createIDX_PLPersonalplanung_Baustelle);
	    	
	    	db.execSQL(createArbeitszeitkonto);
	    	// Runs right after the account table but relies only on ST_Personal, which already
	    	// exists at this point.
	    	db.execSQL(createPersonalErweiterung);
	    	db.execSQL(createPersonalRechteErweiterung);

	    	db.execSQL(createTickets);
	    	db.execSQL(createLohnarten);
	    	db.execSQL(createIDX_Ausweisnummer);
	    	
	    	db.execSQL(createTablePlannings);
	    	db.execSQL(createTablePlanningPersons);
	    	db.execSQL(createTablePlanningEquipment);
	    	db.execSQL(createTablePlanningTeams);
	    	db.execSQL(createTablePlanningExcludedPersons);
	    	db.execSQL(createTablePlanningExcludedEquipment);
	    	db.execSQL(createTablePlanningConflicts);
	    	db.execSQL(createIdxTeamBaustelle);
	    	db.execSQL(createIdxPersonalBaustelle);
	    	
	    	db.execSQL(createAccounts);
	    	db.execSQL(createAccountBalances);
	    	db.execSQL(createCurrentAccountBalances);
	    	
    	} 
    	catch (Exception e){
    		// The error is only logged, so the helper still records the new version number and
    		// onCreate does not run again; any tables after the failing statement stay missing.
    		Log.e(TAG, "An error occured while creating table.", e);
    	}
    		
	}	
  



	/**
	 * Runs a chain of independent blocks, each guarded by oldVersion < N and executed in ascending
	 * order. An install therefore gets every step it has not yet applied. For example, oldVersion
	 * 110 runs the blocks for 111 through 125. There is no block for 118, so 118 goes straight on
	 * to the 119 block. Several blocks delete rows from TM_TableSyncTime so that getSyncState
	 * reports a change count of 0 for those tables and they sync again from zero.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


		// ALTER TABLE ADD fails if the column already exists, so each of these blocks assumes the
		// database really is at its stated old version.
		if(oldVersion < 101)
		{
			String createPersonalErweiterung = "ALTER TABLE ST_Personal ADD Ausweisnummer TEXT;";
			db.execSQL(createPersonalErweiterung);
		}
		
		if(oldVersion < 102)
		{
			// This version of PL_AZBloecke has no FruehesterBeginn or SpaetestesEnde; the 106
			// block adds them. Likewise, ST_ElementeKalender gets its Jahr column in the 104
			// block.
			String createPL_AZKalender = "CREATE TABLE PL_AZKalender (Ident TEXT, Name Text, Jahr INTEGER, LstChg DATE, LstChgCnt NUMERIC)";
	    	String createPL_AZBloecke = "CREATE TABLE PL_AZBloecke (Ident TEXT, BlockID INTEGER, KalenderIdent TEXT, Beginn01 TEXT, Ende01 TEXT, Beginn02 TEXT, Ende02 TEXT, Beginn03 TEXT, Ende03 TEXT, Beginn04 TEXT, Ende04 TEXT, Beginn05 TEXT, Ende05 TEXT)";
			String createPL_AZPlan = "CREATE TABLE PL_AZPlan (Datum DATE, KalenderIdent TEXT, ZeitblockIdent TEXT)";
			String createST_Elemente = "CREATE TABLE ST_Elemente (Ident TEXT, ParentIdent TEXT, Typ TEXT, Position INTEGER, HID TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	    	String createST_ElementeKalender = "CREATE TABLE ST_ElementeKalender (Ident TEXT, ElementIdent TEXT, PersonalKalenderIdent TEXT, LstChg DATE, LstChgCnt NUMERIC)";
	    	String createPersonalErweiterung = "ALTER TABLE ST_Personal ADD ElementIdent TEXT";
	    	String createPersonalErweiterung2 = "ALTER TABLE ST_Personal ADD RolleIdent TEXT";
	    	String createST_Rollen = "CREATE TABLE ST_Rollen (Ident TEXT, NurBeginnEndeWechsel BOOLEAN, Arbeitszeitvorgabe TEXT, LstChg DATE, LstChgCnt NUMERIC)";
	    	String createST_PersonalArbeitszeitkalender = "CREATE TABLE ST_PersonalArbeitszeitkalender (PersonalIdent TEXT, ArbeitszeitkalenderIdent TEXT, Jahr NUMERIC)";
	    	
	    	db.execSQL(createPL_AZKalender);
	    	db.execSQL(createPL_AZBloecke);
	    	db.execSQL(createPL_AZPlan);
	    	db.execSQL(createST_Elemente);
	    	db.execSQL(createST_ElementeKalender);
	    	
	    	db.execSQL(createPersonalErweiterung);
	    	db.execSQL(createPersonalErweiterung2);
	    	
	    	db.execSQL(createST_Rollen);

	    	db.execSQL(createST_PersonalArbeitszeitkalender);
	    	
	    	// Clears every sync bookmark, so all tables are fetched again from a change count of 0
	    	// after this step.
	    	db.delete("TM_TableSyncTime", null, null);
		}
		
		if(oldVersion < 103)
		{
	    	String createEZPersonalzeitenIndex = "CREATE INDEX IDX_EZ_Personalzeiten_Datum_PersonalIdent ON EZ_Personalzeiten (Datum  DESC, PersonalIdent, Geloescht ASC)";
	    	String createBST = "CREATE INDEX IDX_ST_Baustellen_Ident ON ST_Baustellen (Ident)";
	    	String createST_Taetigkeiten = "CREATE INDEX IDX_ST_Taetigkeiten_Ident ON ST_Taetigkeiten (Ident)";
	    	
	    	db.execSQL(createEZPersonalzeitenIndex);
	    	db.execSQL(createBST);
	    	db.execSQL(createST_Taetigkeiten);
		}
		
		if(oldVersion < 104)
		{
			String createST_ElementeKalender = "ALTER TABLE ST_ElementeKalender ADD Jahr INTEGER";
			db.execSQL(createST_ElementeKalender);
			// Resets only the bookmark for the table that just gained a column, so that table's
			// rows are fetched again with the new field.
			db.delete("TM_TableSyncTime", "TableName = ?", new String[] {"ST_ElementeKalender"});
		}
		
		if(oldVersion < 105)
		{
			String createPersonalErweiterung = "ALTER TABLE ST_Personal ADD Erfassungsmodus TEXT DEFAULT 'STANDARD'";
	    	String createPersonalErweiterung2 = "ALTER TABLE ST_Personal ADD ErfassungsmodusSync BOOLEAN DEFAULT 0";
	    	String createPersonalErweiterung3 = "ALTER TABLE ST_Personal ADD NurBeginnEndeWechsel BOOLEAN DEFAULT 0";
	    	
	    	db.execSQL(createPersonalErweiterung);
	    	db.execSQL(createPersonalErweiterung2);
	    	db.execSQL(createPersonalErweiterung3);
	    	
		}
		
		if(oldVersion < 106)
		{
			String createAZBloeckeErw1 = "ALTER TABLE PL_AZBloecke ADD FruehesterBeginn TEXT";
			String createAZBloeckeErw2 = "ALTER TABLE PL_AZBloecke ADD SpaetestesEnde TEXT";
			String createAZErw3 = "ALTER TABLE EZ_Personalzeiten ADD FehlerGesendet BOOLEAN DEFAULT 0";
			String createAZErw4 = "ALTER TABLE EZ_Personalzeiten ADD Ungenauigkeit INTEGER";	
			
			String createBST_PersonalIndex = "CREATE INDEX IDX_ST_BaustellenPersonal_PersonalIdent ON ST_BaustellenPersonal (PersonalIdent)";
	    	String createBST_TeamsIndex = "CREATE INDEX IDX_ST_BaustellenTeams_TeamIdent ON ST_BaustellenTeams (TeamIdent)";
	    	String createBST_TaetigkeitIndex = "CREATE INDEX IDX_ST_BaustellenTaetigkeiten_BaustelleIdent ON ST_BaustellenTaetigkeiten (BaustelleIdent)";
	    	String createBST_BaubereicheIndex = "CREATE INDEX IDX_ST_BaustellenBausbereiche_BaustelleIdent ON ST_BaustellenBaubereiche (BaustelleIdent)";
	    	String createBST_BauteileIndex = "CREATE INDEX IDX_ST_BaustellenBauteile_BaustelleIdent ON ST_BaustellenBauteile (BaustelleIdent)";
	    	String createST_TeamPersonalIndex = "CREATE INDEX IDX_ST_TeamPersonal_PersonalIdent ON ST_TeamPersonal (PersonalIdent)";
	    	
	    	// Adds Folgetag, which getPersonalZeitenEZ reads as FolgetagBuchung and sorts on.
	    	String createEZErw4 = "ALTER TABLE EZ_Personalzeiten ADD Folgetag BOOLEAN";
	    	
	    	// Creates the table with only its first columns; the 112 block adds Beginn, Ende,
	    	// ZeitTyp, ZeitWert, LohnartIdent and Text.
	    	String createPersonalplanung = "CREATE TABLE PL_Personalplanung (Ident TEXT, Typ TEXT, Datum DATE, BaustelleIdent TEXT, PersonalIdent TEXT, GeraetIdent TEXT, TeamIdent TEXT, LstChg DATE, LstChgCnt NUMERIC)";
	    	String createIDX_PLPersonalplanung_Personal = "CREATE INDEX PL_Personalplanung_Personal_Datum ON PL_Personalplanung (Datum, PersonalIdent)";
	    	String createIDX_PLPersonalplanung_Baustelle = "CREATE INDEX PL_Personalplanung_Baustelle_Datum ON PL_Personalplanung (Datum, BaustelleIdent)";
	    	
			db.execSQL(createAZBloeckeErw1);
			db.execSQL(createAZBloeckeErw2);
			db.execSQL(createAZErw3);
			db.execSQL(createAZErw4);
			
			db.execSQL(createBST_PersonalIndex);
			db.execSQL(createBST_TeamsIndex);
			db.execSQL(createBST_TaetigkeitIndex);
			db.execSQL(createBST_BaubereicheIndex);
			db.execSQL(createBST_BauteileIndex);
			db.execSQL(createST_TeamPersonalIndex);
			
			db.execSQL(createEZErw4);
			
			db.execSQL(createPersonalplanung);
			db.execSQL(createIDX_PLPersonalplanung_Personal);
			db.execSQL(createIDX_PLPersonalplanung_Baustelle);
	    }
	    	
		if(oldVersion < 107)
		{
			// An install below 108 creates this table and then, in the 108 block just below, drops
			// it and creates it again with the newer columns.
			String createArbeitszeitkonto = "CREATE TABLE AC_Arbeitszeitkonto (PersonalIdent TEXT NOT NULL unique, UrlaubVerbraucht NUMERIC, UrlaubGeplant NUMERIC, UrlaubVerfuegbar NUMERIC, UrlaubGesamt NUMERIC, UrlaubZeitTyp INTEGER, UeberstundenAktuell NUMERIC, UeberstundenVormonat NUMERIC, UeberstundenGesamt NUMERIC);";
	    	
			db.execSQL(createArbeitszeitkonto);
			
		}
		
		if(oldVersion < 108) //Update der Arbeitszeitkonten
		{
			// IF EXISTS lets this drop run even when the 107 table is missing.
			String dropArbeitszeitkonto = "DROP TABLE IF EXISTS AC_Arbeitszeitkonto";
	    	String createArbeitszeitkonto = "CREATE TABLE AC_Arbeitszeitkonto (PersonalIdent TEXT NOT NULL unique, UrlaubVorjahr NUMERIC, UrlaubAktuellesJahr NUMERIC, UrlaubGesamt NUMERIC, UrlaubEingeloest NUMERIC, UrlaubRest NUMERIC, UrlaubPlanbar NUMERIC, UrlaubZeitTyp INTEGER, UeberstundenAktuell NUMERIC, UeberstundenVormonat NUMERIC, UeberstundenGesamt NUMERIC);";
	    	String createPersonalErweiterung = "ALTER TABLE ST_Personal ADD Zeitkonto BOOLEAN DEFAULT 0";
	    	
	    	db.execSQL(dropArbeitszeitkonto);
			db.execSQL(createArbeitszeitkonto);
			db.execSQL(createPersonalErweiterung);
		}
		
		if(oldVersion < 109) //Update fuer Tickets
		{
			String createTickets = "CREATE TABLE TS_Tickets(Ident TEXT NOT NULL, Geloescht BOOLEAN DEFAULT 0, Synced BOOL DEFAULT 0, Datum DATE, PersonalIdent TEXT, Typ TEXT, Status TEXT, "
	    			+ "DatumVon DATE, DatumBis DATE, Beginn DATETIME, Ende DATETIME, Kommentar TEXT, ErfasserIdent TEXT, Text TEXT, LstChg DATE, LstChgCnt NUMERIC, "
	    			+ "AeVorname TEXT, AeNachname TEXT)";
			
			db.execSQL(createTickets);
			
			String createPersonalRechteErweiterung = "ALTER TABLE ST_Personal ADD COLUMN Rechte TEXT";
			db.execSQL(createPersonalRechteErweiterung);
			
			// Sets the flag to 0 for every person row at once.
			String updateErfassungsmodusSync = "UPDATE ST_Personal SET ErfassungsmodusSync = 0";
			db.execSQL(updateErfassungsmodusSync);
		}
		
		if (oldVersion < 110) {
			String sql = "ALTER TABLE AC_Arbeitszeitkonto ADD COLUMN LastChange DATETIME";
			db.execSQL(sql);
		}
		if (oldVersion < 111) {
			String sql = "ALTER TABLE EZ_Personalzeiten ADD COLUMN AeAnwendung TEXT";
			db.execSQL(sql);
			
			// Runs right after the AeAnwendung column is added and gets this helper and the stored
			// context.
			Personalzeiten381Fixer fixer = new Personalzeiten381Fixer(this, this.mContext);
			fixer.FixIt();
		}
		
		if (oldVersion < 112) {
			String sqlAddBeginn = "ALTER TABLE PL_Personalplanung ADD Beginn TEXT";
			db.execSQL(sqlAddBeginn);
			
			String sqlAddEnde = "ALTER TABLE PL_Personalplanung ADD Ende TEXT";
			db.execSQL(sqlAddEnde);
			
			String sqlAddZeitTyp = "ALTER TABLE PL_Personalplanung ADD ZeitTyp TEXT";
			db.execSQL(sqlAddZeitTyp);
			
			String sqlAddZeitWert = "ALTER TABLE PL_Personalplanung ADD ZeitWert NUMERIC";
			db.execSQL(sqlAddZeitWert);
			
			String sqlAddLohnartIdent = "ALTER TABLE PL_Personalplanung ADD LohnartIdent TEXT";
			db.execSQL(sqlAddLohnartIdent);
			
			String sqlAddText = "ALTER TABLE PL_Personalplanung ADD Text TEXT";
			db.execSQL(sqlAddText);
			
			// Here LstChg is declared TEXT, while createLohnarten in onCreate uses DATE. The 114
			// and 121 blocks add IsTicket and AbwesenheitTyp later.
			String createLohnarten = "CREATE TABLE ST_Lohnarten (Ident TEXT NOT NULL unique, ID TEXT, Name TEXT, Lohnkennzeichen TEXT, Typ TEXT, MobilVerfuegbar BOOL, LstChg TEXT, LstChgCnt NUMERIC)";
			db.execSQL(createLohnarten);
			
			String sqlAddFarbinfo = "ALTER TABLE ST_Baustellen ADD Farbe TEXT";
    		db.execSQL(sqlAddFarbinfo);
			
			// Resets only the planning table's bookmark, so it is fetched again with its six new
			// columns.
			db.delete("TM_TableSyncTime", "TableName = ?", new String[] {"PL_Personalplanung"});
		}
		
		if (oldVersion < 113) {
	    	String createBST_BauleiterTable = "CREATE TABLE ST_BaustellenBauleiter\t\t (BaustelleIdent TEXT, PersonalIdent TEXT);";
	    	db.execSQL(createBST_BauleiterTable);
	    	String createBST_BauleiterIndex = "CREATE INDEX IDX_ST_BaustellenBauleiter_PersonalIdent ON ST_BaustellenBauleiter (PersonalIdent)";
	    	db.execSQL(createBST_BauleiterIndex);
		}
		
		if (oldVersion < 114) {
			String isTicketTag = "ALTER TABLE ST_Lohnarten ADD IsTicket BOOLEAN DEFAULT 0";
			db.execSQL(isTicketTag);
			String ticketLohnartTag = "ALTER TABLE TS_Tickets ADD LohnartIdent TEXT";
			db.execSQL(ticketLohnartTag);
			
			db.delete("TM_TableSyncTime", "TableName = ?", new String[] {"ST_Lohnarten"});
			
	    	String createIDX_Ausweisnummer = "CREATE INDEX IDX_ST_Personal_Ausweisnummer ON ST_Personal (Ausweisnummer)";
	    	db.execSQL(createIDX_Ausweisnummer);
		}

		if (oldVersion < 115) {
			String createClientID = "ALTER TABLE EZ_Personalzeiten ADD ClientID TEXT";
			db.execSQL(createClientID);
			
			// Within one row, SET reads the old column values, so ClientID receives the old Ident
			// before Ident is set to null. Only rows that are still unsynced and not deleted
			// change; synced or deleted rows keep their Ident and get a null ClientID.
			String updateClientID = "UPDATE EZ_Personalzeiten SET ClientID = Ident, Ident = null WHERE Synced = 0 AND Geloescht = 0";
			db.execSQL(updateClientID);
		}
		
		if (oldVersion < 116) {
			String creatProjektTypTable = "CREATE TABLE ST_BaustellenTypen (Ident TEXT, ID TEXT, Name TEXT, Color TEXT, LstChg DATE, LstChgCnt NUMERIC);";
	    	db.execSQL(creatProjektTypTable);
	    	
	    	String colAddTypId = "ALTER TABLE ST_Baustellen ADD ProjectTypeIdent TEXT DEFAULT NULL";
	    	db.execSQL(colAddTypId);

		}
		
		if (oldVersion < 117)
		{
			// All fourteen columns are added with DEFAULT NULL, so existing rows have no Be* or
			// En* data after this step.
			String beErfasserIdent = "ALTER TABLE EZ_Personalzeiten ADD BeErfasserIdent TEXT DEFAULT NULL";
			db.execSQL(beErfasserIdent);
			String beZeitpunkt = "ALTER TABLE EZ_Personalzeiten ADD BeZeitpunkt DATE DEFAULT NULL";
			db.execSQL(beZeitpunkt);
			String beGeoLat = "ALTER TABLE EZ_Personalzeiten ADD BeGeoLat NUMERIC DEFAULT NULL";
			db.execSQL(beGeoLat);
			String beGeoLon = "ALTER TABLE EZ_Personalzeiten ADD BeGeoLong NUMERIC DEFAULT NULL";
			db.execSQL(beGeoLon);
			String beGeoRadius = "ALTER TABLE EZ_Personalzeiten ADD BeGeoRadius NUMERIC DEFAULT NULL";
			db.execSQL(beGeoRadius);
			String beImIntervall = "ALTER TABLE EZ_Personalzeiten ADD BeImIntervall BOOL DEFAULT NULL";
			db.execSQL(beImIntervall);
			String beHerkunft = "ALTER TABLE EZ_Personalzeiten ADD BeHerkunft NUMERIC DEFAULT NULL";
			db.execSQL(beHerkunft);
			
			String enErfasserIdent = "ALTER TABLE EZ_Personalzeiten ADD EnErfasserIdent TEXT DEFAULT NULL";
			db.execSQL(enErfasserIdent);
			String enZeitpunkt = "ALTER TABLE EZ_Personalzeiten ADD EnZeitpunkt DATE DEFAULT NULL";
			db.execSQL(enZeitpunkt);
			String enGeoLat = "ALTER TABLE EZ_Personalzeiten ADD EnGeoLat NUMERIC DEFAULT NULL";
			db.execSQL(enGeoLat);
			String enGeoLon = "ALTER TABLE EZ_Personalzeiten ADD EnGeoLong NUMERIC DEFAULT NULL";
			db.execSQL(enGeoLon);
			String enGeoRadius = "ALTER TABLE EZ_Personalzeiten ADD EnGeoRadius NUMERIC DEFAULT NULL";
			db.execSQL(enGeoRadius);
			String enImIntervall = "ALTER TABLE EZ_Personalzeiten ADD EnImIntervall BOOL DEFAULT NULL";
			db.execSQL(enImIntervall);
			String enHerkunft = "ALTER TABLE EZ_Personalzeiten ADD EnHerkunft NUMERIC DEFAULT NULL";
			db.execSQL(enHerkunft);
		}
		
		// The first check compares the stored service address as an exact string, ignoring case
		// differences.
		if (oldVersion < 119)
		{
			// Alte Service-URL auf die Enterprise-URL umstellen
			if (CustomSettings.getServiceURL(this.mContext).equals("https://server.timetrack.example/API/"))
				CustomSettings.setServiceURL(this.mContext, "http://enterprise.timetrack.example/API/");
			
			// Test ob Spalte 'Ausnahmetaetigkeit' bereits existiert ...
			Cursor cursor = db.rawQuery("SELECT * FROM ST_Taetigkeiten", null);
			// SELECT * returns every column of the table, so getColumnIndex gives -1 exactly when
			// the column is missing. The ALTER therefore only runs where the column does not exist
			// yet.
			if (cursor.getColumnIndex("Ausnahmetaetigkeit") == -1)
				db.execSQL("ALTER TABLE ST_Taetigkeiten ADD Ausnahmetaetigkeit BOOLEAN DEFAULT 0");
			cursor.close();
			
			// Dropping the bookmark makes the next sync fetch every activity again, so rows stored
			// before the column existed pick up real values instead of the default.
			db.delete("TM_TableSyncTime", "TableName = ?", new String[] {"ST_Taetigkeiten"});
		}
		
		if (oldVersion < 120)
		{
			Cursor cursor = db.rawQuery("SELECT * FROM ST_Taetigkeiten", null);
			// The same column check as in the 119 block; a column that is missing gets default 1,
			// not 0.
			if (cursor.getColumnIndex("Zeiterfassung") == -1)
				db.execSQL("ALTER TABLE ST_Taetigkeiten ADD Zeiterfassung BOOLEAN DEFAULT 1");
			cursor.close();
			
			db.delete("TM_TableSyncTime", "TableName = ?", new String[] {"ST_Taetigkeiten"});
		}
		
		if (oldVersion < 121)
		{
			db.execSQL("CREATE TABLE PL_Plannings (Ident TEXT NOT NULL, ProjectIdent TEXT, EquipmentIdent TEXT, DateFrom TEXT, DateTo TEXT, TimeType TEXT, TimeStart TEXT, TimeEnd TEXT, Minutes TEXT, Note TEXT)");
			db.execSQL("CREATE TABLE PL_PlanningPersons (PlanningIdent TEXT, PlannedPersonIdent TEXT)");
			db.execSQL("CREATE TABLE PL_PlanningEquipment (PlanningIdent TEXT, PlannedEquipmentIdent TEXT)");
			db.execSQL("CREATE TABLE PL_PlanningTeams (PlanningIdent TEXT, PlannedTeamIdent TEXT)");
			db.execSQL("CREATE TABLE PL_PlanningExcludedPersons (PlanningIdent TEXT, ExcludedPerson TEXT)");
			db.execSQL("CREATE TABLE PL_PlanningExcludedEquipment (PlanningIdent TEXT, ExcludedEquipment TEXT)");
			db.execSQL("CREATE TABLE PL_PlanningConflicts (PlanningIdent TEXT, SuperiorPlanning TEXT)");
	    	
			// Both ALTER statements expect the tables to exist; ST_Lohnarten comes from the 112
			// block.
			db.execSQL("ALTER TABLE ST_Baustellen ADD RegionIdent TEXT");
			db.execSQL("ALTER TABLE ST_Lohnarten ADD AbwesenheitTyp TEXT");
		}
		
		if (oldVersion < 122)
		{
			// Indexes on the BaustelleIdent side of the two link tables, next to the PersonalIdent
			// and TeamIdent indexes added in the 106 block.
			db.execSQL("CREATE INDEX IDX_ST_BaustellenTeams_BaustelleIdent ON ST_BaustellenTeams (BaustelleIdent)");
    		db.execSQL("CREATE INDEX IDX_ST_BaustellenPersonal_BaustelleIdent ON ST_BaustellenPersonal (BaustelleIdent)");
		}
		
		if (oldVersion < 123) {
			db.execSQL("CREATE TABLE ST_Accounts (Ident TEXT NOT NULL unique, Name TEXT, LstChg DATE, LstChgCnt NUMERIC)");
	    	db.execSQL("CREATE TABLE EZ_AccountBalances("
	    		    + "AccountIdent TEXT NOT NULL, "
			        + "PersonIdent TEXT NOT NULL, "
			        + "CurrentValue NUMERIC, "
			        + "PreviousMonthValue NUMERIC, "
			        + "CurrentMonthValue NUMERIC, "
			        + "PRIMARY KEY (AccountIdent, PersonIdent));");
		}
		
		if(oldVersion < 124)
		{
			String createCurrentAccountBalances = "CREATE TABLE WC_CurrentAccountBalances("
	    			+ "Ident 				TEXT NOT NULL, "
	    			+ "AccountIdent		TEXT NOT NULL, "
	    			+ "PersonIdent 		TEXT NOT NULL, "
	    			+ "CurrentValue 		 	  NUMERIC, "
	    			+ "PreviousMonthValue     NUMERIC, "
	    			+ "CurrentMonthValue 	   	  NUMERIC, "
	    			+ "Unit 			     	     TEXT, "
	    			+ "Year 					  NUMERIC, "
	    			+ "Month 					  NUMERIC, "
	    			+ "LstChg  					     DATE, "
	    			+ "LstChgCnt 			  NUMERIC, "
	    			+ "PRIMARY KEY (Ident, PersonIdent));";
		
			db.execSQL(createCurrentAccountBalances);
			
		}
		
		if (oldVersion < 125)
		{
			// Lower-casing before the containment test means a stored address matches whatever its
			// letter case, and then a fixed address replaces it.
			if (CustomSettings.getServiceURL(this.mContext).toLowerCase().contains("enterprise.timetrack.example"))
				CustomSettings.setServiceURL(this.mContext, "https://server.timetrack.example/API/");
		}
	}


	/**
	 * Fragt die DatenbankInstanz bei jedem Aufruf ab
	 * und speichert sie als Instanzvariable.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Each call fetches the handle from the base class again and remembers it, so mDbInstance
		// always holds the most recently opened handle.
		mDbInstance = super.getWritableDatabase();		
		return mDbInstance;
	}
	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		// Writes into the same field as the writable getter, so after a read call mDbInstance may
		// hold the read-opened handle.
		mDbInstance = super.getReadableDatabase();
		return mDbInstance;
	}
	

	/**
	 * Uses the table name as the sync name too, for tables whose request type has the same name.
	 */
	public synchronized SyncRequest getSyncState(String tableName) {
		return getSyncState(tableName, tableName);
	}


	/**
	 * Returns the stored bookmark for one table, or a default when the table has none. The request
	 * starts with change count 0 and a null date. The lookup is by TableName; the column is
	 * UNIQUE, so only the first row matters.
	 */
	public synchronized SyncRequest getSyncState(String tableName, String SyncName) {
		SQLiteDatabase db = this.getReadableDatabase();
		SyncRequest syncRequest = new SyncRequest(SyncName, tableName, 0L, null);
		
		// The projection is one string, "rowid as _id, *", which SQLite accepts as a full select
		// list; the code only reads columns by name.
		Cursor cursor = db.query("TM_TableSyncTime", new String[]{"rowid as _id, *"}, "TableName = ?", new String[]{tableName}, null, null, null);
		if (cursor.moveToFirst())
		{
			int idxLastChangeCount = cursor.getColumnIndex("LastChangeCount");
			int idxLastChangeDate = cursor.getColumnIndex("LastChangeDate");
			// RequestType is read as the sync name, so a stored row overrides the SyncName
			// argument.
			int idxSyncName = cursor.getColumnIndex("RequestType");
			
			syncRequest.LastChangeCount = cursor.getLong(idxLastChangeCount);
			syncRequest.SyncName = cursor.getString(idxSyncName);
			// LastChangeDate is stored as epoch milliseconds by updateSyncState, and a stored -1
			// here becomes a Date one millisecond before the epoch.
			long time = cursor.getLong(idxLastChangeDate);
			Date date = new Date(time);
			syncRequest.setDate(date);
		}
		else
		{
			// With no stored row, the result keeps the names the caller passed and the defaults
			// set at construction.
			syncRequest.SyncName = SyncName;
			syncRequest.TableName = tableName;
		}
		
		cursor.close();

		// Negative stored counts are raised to 0, so callers never send a change count below 0.
		if (syncRequest.LastChangeCount < 0)
			syncRequest.LastChangeCount = 0;
		// Fallback for a missing date: the deprecated Date(year, month, day) constructor counts
		// years from 1900, so this yields a fixed early local date at midnight.
		if (syncRequest.LastChangeDate == null)
			syncRequest.LastChangeDate = new Date(90, 0, 1);

		return syncRequest;
	}
	
	
	
	/**
	 * Upserts the bookmark for request.TableName: the row is updated first, and a new row is
	 * inserted only if no row matched. Because TableName is UNIQUE, running insert alone would
	 * fail on the second save for a table.
	 */
	public synchronized SyncRequest updateSyncState(SyncRequest request) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("TableName", request.TableName);
		values.put("LastChangeCount", request.LastChangeCount);
		values.put("RequestType", request.SyncName);
		Date lastChangeDate = request.getDate();
		// A null date is stored as -1 instead of SQL NULL, so the column always holds a number for
		// getSyncState's getLong call.
		if (lastChangeDate != null)
			values.put("LastChangeDate", lastChangeDate.getTime());
		else
			values.put("LastChangeDate", -1);
		if (db.update("TM_TableSyncTime", values, "TableName = ?", new String[]{request.TableName}) == 0)
			db.insert("TM_TableSyncTime", "", values);

		return request;
	}
	

	/**
	 * Returns the name unchanged, so the helper opens the database by name alone.
	 */
	private static synchronized String getDatabaseStoragePath(String databaseName, Context context){
		return databaseName;
    }	


	/**
	 * Passing null for feierabend returns rows whatever their Feierabend flag.
	 */
	public synchronized Cursor getPersonalZeitenEZ(String PersonalIdent, String BaustelleIdent, Date sqlDate) {
		return getPersonalZeitenEZ(PersonalIdent, BaustelleIdent, sqlDate, null);
	}
	
	/**
	 * Returns a person's undeleted time entries for one ISO date, optionally limited to one site
	 * and one Feierabend state. The caller must close the returned cursor. The INNER JOIN drops
	 * entries whose PersonalIdent has no ST_Personal row. The LEFT JOINs keep entries whose
	 * component, area or activity is missing, and their names come back null.
	 */
	public synchronized Cursor getPersonalZeitenEZ(String PersonalIdent, String BaustelleIdent, Date sqlDate, Boolean feierabend) {
		SQLiteDatabase db = this.getReadableDatabase();
		String isoDate = SQLiteAdapterBase.getDateFormatterISO().format(sqlDate);
		
		String query = "SELECT " +
							"t.rowid as _id, " +
							"p.rowid as _personalId, " +
							"p.Ident as PersonalIdent, " +
							"p.Vorname as Vorname, " +
							"p.Nachname as Nachname, " +
							"t.Beginn as Beginn, " +
							"p.ID AS PersonalID, " +
							"t.Ende as Ende, " +
							"t.Folgetag AS FolgetagBuchung, " +
							"t.BauteilIdent as BauteilIdent, " +
							"t.BaubereichIdent as BaubereichIdent, " +
							"t.TaetigkeitIdent as TaetigkeitIdent, " +
							"bt.Name as BauteilName, " +
							"bb.Name as BaubereichName, " +
							"tg.Name as TaetigkeitName, " +
							"t.BaustelleIdent as BaustelleIdent, " +
							"t.Angemeldet AS Angemeldet, " +
							"t.Text as Text, " +
							"t.Synced AS Synced, " +
							"t.Feierabend as Feierabend " +
						"FROM EZ_Personalzeiten AS t INNER JOIN ST_Personal AS p ON p.Ident = t.PersonalIdent LEFT JOIN ST_Bauteile as bt ON bt.Ident = t.BauteilIdent LEFT JOIN ST_Baubereiche as bb ON bb.Ident = t.BaubereichIdent LEFT JOIN ST_Taetigkeiten as tg ON tg.Ident = t.TaetigkeitIdent " +
						"WHERE t.PersonalIdent = ? AND " +
							"t.Geloescht = 0 AND " +
							"t.Datum = ? ";
		
		// The flag is written into the SQL as a literal 1 or 0, so it needs no bind placeholder,
		// and the argument count stays two or three.
		if (feierabend != null)
			query = query +
				"AND t.Feierabend = " + (feierabend ? "1" : "0") + " ";
		
		// The leading space keeps this clause apart from the text before it; the bind array below
		// must add a third argument exactly when this clause is present.
		if (BaustelleIdent != null)
			query = query +
				" AND t.BaustelleIdent = ? ";
		
		// Folgetag sorts ascending, so entries with 0 come before those with 1 for the same
		// person, and SQLite puts NULL before both. Beginn and Ende are TEXT columns and are
		// compared as strings.
		query = query +
						"ORDER BY " +
							"Vorname, " +
							"Nachname, " +
							"FolgetagBuchung ASC, " +
							"Beginn, " +
							"Ende";
		
		if (BaustelleIdent != null)
			return db.rawQuery(query, new String[] { PersonalIdent, isoDate, BaustelleIdent });
		
		return db.rawQuery(query, new String[] { PersonalIdent, isoDate });
	}

		
	/**
	 * Lists open sites (Status = 0) linked to a person in three ways: assigned directly, as site
	 * manager, or through a team. A date adds a fourth way, a planning entry on that day. The
	 * optional search string narrows each branch by ID or name. UNION removes rows that several
	 * branches produce, so a site reached by two ways appears once. The caller must close the
	 * cursor.
	 */
	public synchronized Cursor getBaustellenByPersonal(String PersonalIdent, String searchString, Date date) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		String text = "";
		// Without a search there is one placeholder per branch, so three copies of the person
		// ident.
		String[] param = { PersonalIdent, PersonalIdent, PersonalIdent };
		if (!TextUtils.isEmpty(searchString))
		{
			text = " AND (bst.ID LIKE ? OR bst.Name LIKE ?) ";
			// With a search, each branch binds the person ident and then two LIKE patterns, in the
			// order the placeholders appear. For the search "Nord" the array holds ident,
			// "%Nord%", "%Nord%" three times, nine values in all. SQLite's LIKE ignores case for
			// ASCII letters.
			param = new String[] { PersonalIdent, "%" + searchString + "%", "%" + searchString + "%", PersonalIdent, "%" + searchString + "%", "%" + searchString + "%", PersonalIdent, "%" + searchString + "%", "%" + searchString + "%" };
		}
		
		String query = "SELECT bst.rowid as _id, bst.ID as ID, bst.Name as Name, bst.Ident as Ident, bst.Betreff AS Betreff " +
			"FROM ST_Baustellen AS bst " + 
			"INNER JOIN ST_BaustellenPersonal AS be ON bst.Ident = be.BaustelleIdent " +
			"WHERE be.PersonalIdent = ? AND bst.Status = 0 " +
			text +						
			"UNION " +
			"SELECT bst.rowid as _id, bst.ID as ID, bst.Name as Name, bst.Ident as Ident, bst.Betreff AS Betreff " +
			"FROM ST_Baustellen AS bst " + 
			"INNER JOIN ST_BaustellenBauleiter AS be ON bst.Ident = be.BaustelleIdent " +
			"WHERE be.PersonalIdent = ? AND bst.Status = 0 " +
			text +									
			"UNION " +
			"SELECT bst.rowid as _id, bst.ID as ID, bst.Name as Name, bst.Ident as Ident, bst.Betreff AS Betreff " +
			"FROM ST_Baustellen AS bst " +
			"INNER JOIN ST_BaustellenTeams AS bt ON bt.BaustelleIdent = bst.Ident " +
			"INNER JOIN ST_TeamPersonal AS tp on tp.TeamIdent = bt.TeamIdent " +
			"WHERE bst.Status = 0 AND tp.PersonalIdent = ? " +
			text;
		
		if (date != null)
		{
			String formatIso = SQLiteAdapterBase.getDateFormatterISO().format(date);
			
			// This branch puts the date and the person ident straight into the SQL text instead of
			// binding them; the ident goes through sqlEscapeString, which quotes it. So the branch
			// adds only the two LIKE placeholders from text, and only when a search is active.
			query = query + "UNION " +
					"SELECT bst.rowid as _id, bst.ID as ID, bst.Name as Name, bst.Ident as Ident, bst.Betreff AS Betreff " +
					"FROM ST_Baustellen AS bst " + 
					"INNER JOIN PL_Personalplanung AS pp ON pp.BaustelleIdent = bst.Ident AND pp.Datum = '" + formatIso + "' " +
					"WHERE bst.Status = 0 AND pp.PersonalIdent = " + DatabaseUtils.sqlEscapeString(PersonalIdent) + " " +
					text;
			
			// Suchparameter fuer den Planungsteil anhaengen
			if (!TextUtils.isEmpty(searchString))
			{
				// Grows the array from nine to eleven values for the planning branch's two LIKE
				// placeholders. Without a search this branch has no placeholders, so the array
				// stays at three.
				param = Arrays.copyOf(param, param.length + 2);
				param[param.length - 2] = "%" + searchString + "%";
				param[param.length - 1] = "%" + searchString + "%";
			}
		}
		
		// In a compound SELECT, ORDER BY applies to the whole combined result, sorted by name
		// without regard to case.
		query = query +"ORDER BY Name COLLATE NOCASE ASC ";	
		
		return db.rawQuery(query, param);
	}
	
	
	public synchronized Cursor getBaustelle(long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Selects by the rowid alias; the call returns at most one row, which the caller must
		// close.
		Cursor cursor = db.query("ST_Baustellen", new String[] {"rowid as _id","ID", "Name", "Ident"}, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);

		return cursor;		
	}
	

	public synchronized Cursor getBaustelle(String Ident) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Selects by Ident and returns more columns than the rowid overload, including ProjektID
		// and Betreff.
		Cursor cursor = db.query("ST_Baustellen", new String[] {"rowid as _id","ID", "ProjektID", "Name", "Ident", "Betreff"}, "Ident = ?", new String[] {Ident}, null, null, null);

		return cursor;		
	}

	
	/**
	 * Reads one time entry by rowid, with the same joins as getPersonalZeitenEZ. The cursor is
	 * empty if the row is deleted or has Feierabend set, so it cannot be used to load a Feierabend
	 * entry.
	 */
	public synchronized Cursor getPersonalZeitEZ(long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " +
				"t.rowid as _id, " +
				"p.rowid as _personalId, " +
				"p.Ident as PersonalIdent, " +
				"p.Vorname as Vorname, " +
				"p.Nachname as Nachname, " +
				"p.ID AS PersonalID, " +
				"t.Beginn as Beginn, " +
				"t.Ende as Ende, " +
				"t.BauteilIdent as BauteilIdent, " +
				"t.BaubereichIdent as BaubereichIdent, " +
				"t.TaetigkeitIdent as TaetigkeitIdent, " +
				"bt.Name as BauteilName, " +
				"bb.Name as BaubereichName, " +
				"tg.Name as TaetigkeitName, " +
				"t.BaustelleIdent as BaustelleIdent, " +
				"t.Angemeldet AS Angemeldet, " +
				"t.Feierabend AS Feierabend, " +
				"t.Text as Text, " +
				"t.Synced as Synced " +
			"FROM EZ_Personalzeiten AS t INNER JOIN ST_Personal as p on p.Ident = t.PersonalIdent LEFT JOIN ST_Bauteile as bt ON bt.Ident = t.BauteilIdent LEFT JOIN ST_Baubereiche as bb ON bb.Ident = t.BaubereichIdent LEFT JOIN ST_Taetigkeiten as tg ON tg.Ident = t.TaetigkeitIdent " +
			"WHERE t.rowid = ? AND " +
					"t.Feierabend = 0 AND " +
					"t.Geloescht = 0";
		
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(id)});

		return cursor;		
	}
	
	
	/**
	 * Overwrites an existing time entry, found by pz._id, with the object's values and marks it
	 * unsynced. Datum and PersonalIdent are not changed. It returns true only when exactly one row
	 * was updated, so a stale or missing _id gives false.
	 */
	public synchronized boolean updatePersonalZeitenEZ(PersonalZeitAndroid pz, String ErfasserIdent) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		boolean success = false;
		{
			SQLiteAdapter ezAdapter = new SQLiteAdapter(this, this.mContext);
			// The "Ae" prefix matches the Ae* column group of EZ_Personalzeiten, so this edit
			// fills the change fields and leaves the Er* capture fields alone.
			ContentValues values = ezAdapter.getEZValues(db, pz.BaustellenIdent, "Ae", ErfasserIdent, null);
			
			// The begin and end check data go into their Be- and En-prefixed columns only when
			// present; otherwise the stored values stay as they were.
			if (pz.BeginnKontrollInfo != null)
				values.putAll(ezAdapter.getKontrollInfoValues(pz.BeginnKontrollInfo, "Be"));
			if (pz.EndeKontrollInfo != null)
				values.putAll(ezAdapter.getKontrollInfoValues(pz.EndeKontrollInfo, "En"));
			
			values.put("Beginn", pz.getBeginn().toString());
			values.put("Ende", pz.getEnde().toString());
			values.put("Folgetag", pz.FolgetagBuchung);
			values.put("BaubereichIdent", pz.BaubereichIdent);
			values.put("BauteilIdent", pz.BauteilIdent);
			values.put("TaetigkeitIdent", pz.TaetigkeitIdent);
			values.put("Text", pz.Text);
			values.put("Angemeldet", pz.Angemeldet);
			// Setting Synced to 0 flags the row as not synced after any edit.
			values.put("Synced", 0);
	
			int affected = db.update("EZ_Personalzeiten", values, "rowid = ?", new String[]{String.valueOf(pz._id)});
			if (1 == affected)
				success = true;
		}

		return success;
	}
	
	
	/**
	 * Soft delete: the row stays in place with Geloescht set and Synced cleared, and LstChg set to
	 * the current time in epoch milliseconds. The read queries in this class filter on Geloescht =
	 * 0, so the row disappears from them. Returns true if at least one row was updated.
	 */
	public synchronized boolean deletePersonalZeitEZ(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		boolean success = false;
		{
		    ContentValues values = new ContentValues();
		    values.put("LstChg", new Date().getTime());
		    values.put("Geloescht", true);
		    values.put("Synced", 0);
		    
	    	int updatedRows = db.update("EZ_Personalzeiten", values, "rowid = ?", new String[] {String.valueOf(id)});
	    	if (updatedRows > 0)
	    		success = true;
		}
    	
    	return success;
	}
	
	
	public synchronized Cursor getBauteil(String Ident) {
		SQLiteDatabase db = this.getReadableDatabase();		
		// Unordered lookup by Ident; the caller must close the cursor.
		Cursor cursor = db.query("ST_Bauteile", new String[] {"Name", "Ident", "rowid as _id"}, "Ident = ?", new String[] {Ident}, null, null, null);

		return cursor;		
	}
	
	
	public synchronized Cursor getBaubereich(String Ident) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("ST_Baubereiche", new String[] {"Name", "Ident", "rowid as _id"}, "Ident = ?", new String[] {Ident}, null, null, null);

		return cursor;		
	}
	
	
	public synchronized Cursor getTaetigkeit(String Ident) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Unlike the component and area lookups, this one sorts the rows by name without regard to
		// case.
		Cursor cursor = db.query("ST_Taetigkeiten", new String[] {"Name", "Ident", "rowid as _id"}, "Ident = ?", new String[] {Ident}, null, null, "Name COLLATE NOCASE ASC");

		return cursor;		
	}

	
	/**
	 * Deletes every bookmark, so each later getSyncState returns change count 0 and the fallback
	 * date, and all tables sync again from zero.
	 */
	public synchronized void resetSync() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("TM_TableSyncTime", null, null);
	}

	
	/**
	 * Inserts a new time entry for ErfasserIdent, who is stored as both the recording person and
	 * PersonalIdent, at the given site. It returns the new rowid, which is also written back into
	 * pz._id. If getEZValues returns null, the method returns -1 and nothing is written.
	 * SQLiteDatabase.insert also returns -1 when the insert fails, and that value then ends up in
	 * pz._id.
	 */
	public synchronized long addPersonalZeitenEZ(PersonalZeitAndroid pz, String BaustellenIdent, String ErfasserIdent, Date date) {

		SQLiteDatabase db = this.getWritableDatabase();
		
		{
			SQLiteAdapter ezAdapter = new SQLiteAdapter(this, this.mContext);
			// The "Er" prefix fills the Er* capture columns of the new row.
			ContentValues values = ezAdapter.getEZValues(db, BaustellenIdent, "Er", ErfasserIdent, null);
			
			if (null == values)
				return -1;
	
			// A null date means today, formatted as an ISO date like the Datum filter in
			// getPersonalZeitenEZ expects.
			if (null == date)
				date = new Date();
			
			values.put("Datum", getDateFormatterISO().format(date));
			values.put("Beginn", pz.getBeginn().toString());
			values.put("Ende", pz.getEnde().toString());
			values.put("Folgetag", pz.FolgetagBuchung);
			values.put("PersonalIdent", ErfasserIdent);
			values.put("BaubereichIdent", pz.BaubereichIdent);
			values.put("BauteilIdent", pz.BauteilIdent);
			values.put("TaetigkeitIdent", pz.TaetigkeitIdent);
			values.put("Text", pz.Text);
			// Each new row gets a fresh random UUID as ClientID, while Ident stays empty, the same
			// layout the version-115 upgrade produces for unsynced rows.
			values.put("ClientID", UUID.randomUUID().toString());
			values.put("Synced", 0);
			
			long rowId = db.insert("EZ_Personalzeiten", "", values);
			pz._id = rowId;
			return pz._id;
		}
	}
}
