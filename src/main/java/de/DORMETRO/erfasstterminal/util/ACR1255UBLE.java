/*
 * Connects to a Bluetooth smart card reader through the smartcardio BluetoothTerminalManager,
 * reads an identifier from each presented chip and passes it to a registered callback. getInstance
 * builds one shared instance, whose constructor tries to set up the Bluetooth adapter, terminal
 * manager and factory. StartScan retries that setup, then alternates between two reader scan types
 * until a terminal is found. After that, waitForCard loops on a background task, and each detected
 * card runs runCardAction, which stores the hex ID in the ACR1255UBLEManager before calling
 * onRead. Toasts need the context to be an Activity.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.obvario.smartcardio.BluetoothSmartCard;
import com.obvario.smartcardio.BluetoothTerminalManager;

import de.DORMETRO.erfasstterminal.AnalyticsApplication;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class ACR1255UBLE {
    public interface OnACR1255UUBLERead {
        void onRead(ACR1255UBLEManager manager);
    }

    private Context context;
    private Handler chipScanHandler;
    private Handler readerScanHandler;
    private ACR1255UBLEManager manager;
    private OnACR1255UUBLERead onRead;

    private TerminalFactory mFactory;
    private BluetoothTerminalManager mManager;
    private CardTerminal mCardTerminal;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean isInitialized = false;

    private static ACR1255UBLE instance;

    /**
     * The first context passed in is kept for the life of the singleton; once instance exists,
     * later ctx arguments are ignored.
     */
    public static synchronized ACR1255UBLE getInstance(Context ctx) {
        initialize(ctx);
        return instance;
    }

    public static void initialize(Context ctx){
        if(instance == null)
            instance = new ACR1255UBLE(ctx);
    }

    public ACR1255UBLE(Context ctx){
        this.context = ctx;
        this.manager = new ACR1255UBLEManager(ctx);
        this.chipScanHandler = new Handler();
        this.readerScanHandler = new Handler();
        this.InitializeReader(context);
    }

    public void setOnRead(OnACR1255UUBLERead onRead) {
        this.onRead = onRead;
    }

    /**
     * Calls the callback even without a new read; because the manager's getChipId clears the
     * stored ID, the callback may then see null.
     */
    public void runOnRead(){
        if(this.onRead != null)
            this.onRead.onRead(this.manager);
    }

    /**
     * isInitialized becomes true only when the permission, adapter, terminal manager and factory
     * are all available; any missing piece leaves it false so StartScan can retry later.
     */
    private void InitializeReader(Context context) {
        if(!GPSHelper.hasLocationPermissionOrRequestIt(context))
            return;
        final BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null)
            mBluetoothAdapter = bluetoothManager.getAdapter();
        if(mBluetoothAdapter == null)
            return;

        mManager = BluetoothSmartCard.getInstance(this.context).getManager();
        if(mManager == null)
            return;

        mFactory = BluetoothSmartCard.getInstance(this.context).getFactory();
        if(mFactory == null)
            return;

        this.isInitialized = true;
    }

    public void StartScan(Context context) {
        if(!this.isInitialized)
            InitializeReader(context);
        if(!this.isInitialized)
            return;
        // Clearing the terminal lets the delayed checks in ScanForV1 and ScanForV2 keep
        // alternating until onCardTerminalFound stores a new one.
        mCardTerminal = null;
        ScanForV1();
    }

    public void StartScan(){
        StartScan(this.context);
    }

    private void ScanForV1(){
        Scan(1);
        // After one second without a terminal, stops this scan and switches to scan type 3;
        // ScanForV2 switches back, so scanning alternates every second until a terminal is found.
        this.readerScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mCardTerminal == null) {
                    mManager.stopScan();
                    ScanForV2();
                }
            }
        }, 1000);
    }

    private void ScanForV2(){
        Scan(3);
        this.readerScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mCardTerminal == null) {
                    mManager.stopScan();
                    ScanForV1();
                }
            }
        }, 1000);
    }

    private void Scan(int readerArt){
        mManager.startScan(readerArt, new BluetoothTerminalManager.TerminalScanCallback() {
            @Override
            public void onScan(CardTerminal terminal) {
                onCardTerminalFound(terminal);
            }
        });
    }

    private void onCardTerminalFound(CardTerminal terminal){
        mCardTerminal = terminal;
        // Stopping the scan here, with the terminal now non-null, also keeps the pending delayed
        // check from switching to the other scan.
        mManager.stopScan();
        Toast("Reader verbunden");
        waitForCard();
    }

    private void runCardAction(){
        try {
            if(mCardTerminal.isCardPresent()) {
                // "*" lets the connection use any available protocol; a fixed command APDU is then
                // sent and its reply converted to hex.
                CardChannel cardChannel = mCardTerminal.connect("*").getBasicChannel();
                byte[] ATR = {(byte)0xFF, (byte)0xCA, (byte)0x00, (byte)0x00, (byte)0x00};
                ResponseAPDU response = cardChannel.transmit(new CommandAPDU(ATR));
                String result = byteArrToString(response.getBytes());

                // An empty result means the reply held no bytes besides the last two.
                if (result.length() > 0){
                    manager.setChipId(result);
                    if(onRead!= null)
                        onRead.onRead(manager);
                }
                else
                    Toast("Lesefehler. Versuchen Sie es erneut.");
            } else
                Toast("Chip zu schnell entfernt");
        }
        catch (CardException ce){
            ce.printStackTrace();
            Toast("Lesefehler. Versuchen Sie es erneut.");
        }
    }

    private void waitForCard(){
        if(mCardTerminal==null)
            return;
        startNewRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // A timeout of 0 blocks this background task until a card is present. After a
                    // read the next wait starts two seconds later; a false return or any exception
                    // restarts waiting at once.
                    if (mCardTerminal.waitForCardPresent(0))
                    {
                        runCardAction();
                        // Call this method again, with 2 second delay
                        chipScanHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                waitForCard();
                            }
                        }, 2000);
                    }
                    else{
                        waitForCard();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    waitForCard();
                }
            }
        });
    }

    /**
     * Posts to the UI thread because callers run on scan and background threads; the cast requires
     * the context to be an Activity.
     */
    private void Toast(final String text){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hex-encodes every byte except the last two, the response status word; e.g. the reply 04 A1
     * B2 C3 90 00 yields "04A1B2C3". Each byte is also printed to standard output.
     */
    private String byteArrToString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            byte x = b[i];
            System.out.println(x);
            if(i<=b.length-3)
                sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /**
     * Hands the task to the application's submitRunnableTask, so the Activity's application must
     * be an AnalyticsApplication.
     */
    private void startNewRunnable(Runnable runnable){
        ((AnalyticsApplication)((Activity)context).getApplication()).submitRunnableTask(runnable);
    }
}
