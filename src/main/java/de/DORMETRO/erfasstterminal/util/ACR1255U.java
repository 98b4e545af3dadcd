/*
 * Manages a Bluetooth LE card reader as a singleton and hands chip IDs read from it to an
 * ACR1255UManager. InitializeReader shows a BluetoothDialog when no reader address is stored or
 * reselection is forced, and tries again when the dialog is done. With an address, it returns if
 * that device is already GATT-connected; otherwise it builds the GATT callback and reader manager
 * and then connects. Each success leads to the next step: the connected state starts reader
 * detection, detection enables notifications, notifications lead to authentication, and
 * authentication starts polling. After that, a card status change sends a UID APDU, and each
 * response is stored in the manager and passed to the OnACR1255UURead callback.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obvario.bluetooth.Acr1255uj1Reader;
import com.obvario.bluetooth.BluetoothReader;
import com.obvario.bluetooth.BluetoothReaderGattCallback;
import com.obvario.bluetooth.BluetoothReaderManager;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ACR1255U {
    /**
     * Created once by initialize; later Contexts are ignored.
     */
    private static ACR1255U instance;
    private Context context;
    private ACR1255UManager manager;

    public interface OnACR1255UURead {
        void onRead(ACR1255UManager manager);
    }

    private final String TAG = "";
    private Handler handler;

    // Last reported card status
    private int state = 0;

    /**
     * Replaced on each connection attempt in InitializeReader; its detection listener assigns
     * mBluetoothReader.
     */
    private BluetoothReaderManager mBluetoothReaderManager;
    /**
     * Null until a reader is detected; startPolling, loadChipId and disableSleepMode use it
     * directly, so they may only run after detection.
     */
    private BluetoothReader mBluetoothReader;
    /**
     * Assigned by connectReader and cleared by disconnectReader once disconnect and close both
     * succeed.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothReaderGattCallback mGattCallback;

    private OnACR1255UURead onRead;

    private ACR1255U(Context context) {
        this.context = context;
        // Runs before manager and handler are assigned below.
        InitializeReader(context, false);
        manager = new ACR1255UManager(context);
        // The no-argument Handler binds to the Looper of the thread that builds the instance,
        // which runs the delayed card reads and polling starts.
        handler = new Handler();
    }

    /**
     * Getter instance
     *
     * @param context Context
     * @return the shared instance
     */
    public static synchronized ACR1255U getInstance(Context context) {
        initialize(context);
        return instance;
    }

    /**
     * Initialize instance
     *
     * @param context Context
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new ACR1255U(context);
        }
    }

    /**
     * Setup interface
     *
     * @param onRead callback invoked when a chip is read
     */
    public void setOnRead(OnACR1255UURead onRead) {
        this.onRead = onRead;
    }

    /**
     * Run onRead interface
     */
    public void runOnRead() {
        // Does nothing while no callback is set.
        if (this.onRead != null) {
            this.onRead.onRead(this.manager);
        }
    }

    /**
     * Get master key
     *
     * @return String
     */
    private String getMasterKey() {
        try {
            // The hex text built here is turned back into bytes by getTextInHexBytes in
            // authenticateReader.
            return toHexString("".getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Each byte becomes two uppercase hex digits plus a space, so {0x0A, 0xFF} gives "0A FF " with
     * a trailing space. getTextInHexBytes removes the spaces again.
     */
    private String toHexString(byte[] data) {
        String hexString = "";
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" instead of
                // "ffffffff".
                String byteStr = Integer.toHexString(0xFF & data[i]);
                if (byteStr.length() == 1) {
                    byteStr = "0" + byteStr;
                }
                hexString += (byteStr.toUpperCase(Locale.US) + " ");
            }
        }
        return hexString;
    }

    private boolean isHexNumber(String str) {
        // A null string throws NullPointerException with the given message. Each char is cast to
        // byte and checked by the byte overload.
        for (int i = 0; i < Objects.requireNonNull(str, "string was null").length(); i++) {
            if (!this.isHexNumber((byte) str.charAt(i))) {
                return false;
            }

        }
        return true;
    }

    private byte uniteBytes(byte byte0, byte byte1) {
        // Each byte is read as a one-character number string by Byte.decode. The first is shifted
        // into the high nibble and XORed with the second, so '3' and '7' give 0x30 ^ 0x07 = 0x37.
        byte _byte0 = Byte.decode("" + new String(new byte[]{byte0}));
        _byte0 = (byte) (_byte0 << 4);
        byte _byte1 = Byte.decode("" + new String(new byte[]{byte1}));
        return (byte) (_byte0 ^ _byte1);
    }

    private byte[] hexString2Bytes(String hexString){
        // An empty input gives an empty array, an odd length throws IllegalArgumentException, and
        // a non-hex character throws NumberFormatException.
        if (Objects.requireNonNull(hexString, "string was null").length() == 0) {
                return new byte[0];
        } else if (hexString.length() % 2 == 1) {
            throw new IllegalArgumentException("string length should be an even number");
        } else {
            byte[] ret = new byte[hexString.length() / 2];
            byte[] tmp = hexString.getBytes();

            // Reads two characters per output byte; tmp[i + 1] stays in range because the length
            // was checked to be even.
            for (int i = 0; i < hexString.length(); i += 2) {
                if (!this.isHexNumber(tmp[i]) || !this.isHexNumber(tmp[i + 1])) {
                    throw new NumberFormatException("string contained invalid value");
                }
                ret[i / 2] = this.uniteBytes(tmp[i], tmp[i + 1]);
            }
            return ret;
        }

    }

    private byte[] getTextInHexBytes(String hex) {
        // Null, empty, odd-length or non-hex input returns null instead of throwing, so callers
        // only need a null check.
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        // Spaces and newlines are removed first, so the spaced output of toHexString is accepted.
        hex = hex.replace(" ", "").replace("\n", "");
        if (hex.isEmpty() || hex.length() % 2 != 0 ){
            return null;
        } else if (!isHexNumber(hex)) {
            return null;
        }
        return hexString2Bytes(hex);
    }

    /**
     * Authenticate the reader with the master key
     */
    private void authenticateReader() {
        String masterKey = getMasterKey();
        byte[] masterKeyBytes = getTextInHexBytes(masterKey);
        // If the key parses to null or to no bytes, authenticate is not called, and the
        // authentication listener that starts polling does not fire from here.
        if (masterKeyBytes != null && masterKeyBytes.length > 0) {
            mBluetoothReader.authenticate(masterKeyBytes);
        }
    }

    /**
     * Initialize external reader
     */
    public void InitializeExternalReader(Context context, boolean forceReselect) {
        // With forceReselect true the device list is shown even when an address is already stored.
        InitializeReader(context, forceReselect);
    }
    public void InitializeExternalReader(Context context) {
        InitializeReader(context, false);
    }

    private boolean deviceIsConnected() {
        // Returns true only when a GATT-connected device has the stored address; a missing
        // BluetoothManager gives false.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

            String selectedDeviceAddress = CustomSettings.getBluetoothReaderAddress(context);

            for (BluetoothDevice device : devices) {
                if (device.getAddress().equals(selectedDeviceAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void InitializeReader(final Context dialogContext, boolean forceReselect) {
        if (CustomSettings.getBluetoothReaderAddress(context) == null || forceReselect) {
            // The callback calls back in with forceReselect false. If an address is stored by
            // then, the else branch connects; if not, the list is shown again.
            BluetoothDialog.getInstance(context).showList(dialogContext, new BluetoothDialog.Callback() {
                @Override
                public void whenDone() {
                    InitializeReader(dialogContext, false);
                }
            });
        } else {
            // Returning here keeps the existing connection and its listeners instead of opening a
            // second GATT connection.
            if (deviceIsConnected()) {
                UiFunctions.Toast(context, "Reader bereits verbunden.");
                return;
            }

            // SDK package all callbacks into one, it will re-distribute to different methods.

            mGattCallback = new BluetoothReaderGattCallback();

            // Register listener with your implementation
            mGattCallback.setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {
                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                    // On a failed status, status 8 disconnects and closes the GATT. Any other
                    // status with neither of its two lowest bits set shows the retry toast, and
                    // the rest pass silently.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        if (status == 8) {
                            disconnectReader();
                        } else {
                            if ((status & 1) == 0 && (status & 2) == 0) {
                                Toast("Verbindung fehlgeschlagen, bitte erneut verbinden");
                            }
                        }
                    } else {
                        // Detection starts only on a successful change to the connected state.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Detect Bluetooth reader and determine which type of reader it is
                            if (mBluetoothReaderManager != null) {
                                mBluetoothReaderManager.detectReader(gatt, mGattCallback);
                            }
                        }
                    }

                }
            });

            // Assigned before connectReader runs, so it exists when the first connection event
            // reaches the null check above.
            mBluetoothReaderManager = new BluetoothReaderManager();

            // Register listener
            mBluetoothReaderManager.setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {
                @Override
                public void onReaderDetection(BluetoothReader reader) {
                    // Listeners are attached before notifications are enabled, so the completion
                    // of enableNotification is caught.
                    if (reader instanceof Acr1255uj1Reader) {
                        Log.v("", "On Acr1255uj1Reader Detected.");
                        mBluetoothReader = reader;
                        setListener();
                        activateReader();
                    } else {
                        Log.v("", "Unsupported Reader.");
                    }
                }
            });

            connectReader();
        }
    }

    private void restartBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        setBluetooth(false);
        setBluetooth(true);
    }

    /**
     * Returns true when the adapter is already in the requested state; otherwise it returns the
     * result of the enable or disable request.
     */
    private boolean setBluetooth(boolean enable) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        return true;
    }

    /**
     * The Context from the first getInstance call must be an Activity, or this cast throws
     * ClassCastException.
     */
    private void Toast(final String text) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                android.widget.Toast toast = android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    private void disableSleepMode() {
        byte[] command = {};
        Log.e("BTREADER", "disableSleepMode");
        mBluetoothReader.transmitEscapeCommand(command);
    }

    public void startPolling() {
        byte[] command = {};
        Log.e("BTREADER", "startPolling");
        mBluetoothReader.transmitEscapeCommand(command);
    }

    public void loadChipId() {
        // Sends the UID APDU only while the last card status is 2; any other status makes this a
        // no-op.
        if (state != 2) {
            return;
        }
        byte[] GET_UID = {};
        mBluetoothReader.transmitApdu(GET_UID);
    }

    private void setListener() {
        mBluetoothReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {
            @Override
            public void onCardStatusChange(BluetoothReader bluetoothReader, int state) {
                // The status is stored before the read is posted, so the delayed loadChipId checks
                // the latest value.
                ACR1255U.this.state = state;
                Log.e("BTREADER", "onCarStatusChangeListener: " + state);
                if (state == 2) {
                    // The posted read checks state again when it runs, so a status change within
                    // the 10 ms delay stops the transmission.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadChipId();
                        }
                    }, 10);
                }
            }
        });

        mBluetoothReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {
            @Override
            public void onAuthenticationComplete(final BluetoothReader bluetoothReader, final int State) {
                // Authentication complete
                Log.e("BTREADER", "AuthenticationCompleteListener: " + State);
                if (State == BluetoothReader.ERROR_SUCCESS) {
                    // On the first connection, sleep mode is disabled first. After 100 ms the flag
                    // is cleared and polling starts; later connections start polling at once.
                    if (CustomSettings.getFirstTimeBluetoothConnect(context)) {
                        disableSleepMode();
                        
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CustomSettings.setFirstTimeBluetoothConnect(context, false);
                                startPolling();
                            }
                        }, 100);
                    } else {
                        startPolling();
                    }

                    // Shown after every successful authentication, in both branches.
                    UiFunctions.Toast(context, "Reader verbunden.");
                }
            }
        });

        mBluetoothReader.setOnEnableNotificationCompleteListener(new BluetoothReader.OnEnableNotificationCompleteListener() {
            @Override
            public void onEnableNotificationComplete(final BluetoothReader bluetoothReader, final int result) {
                // Enable notification complete
                Log.e("BTREADER", "NotificationCompleteListener: " + result);

                // A result of 0 moves on to authentication; any other result stops the chain here.
                if (result == 0) {
                    authenticateReader();
                }
            }
        });

        mBluetoothReader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {
            @Override
            public void onResponseApduAvailable(final BluetoothReader bluetoothReader, byte[] apdu, final int errorCode) {
                // Response APDU is available
                String chipId = byteArrayToString(apdu);
                // The manager is updated before the callback runs, so onRead sees the new chip ID.
                manager.setChipId(chipId);

                Log.e("BTREADER", "OnApduAvailableListener: " + errorCode);

                if (onRead != null) {
                    onRead.onRead(manager);
                }
            }
        });
    }

    private void activateReader() {
        if (mBluetoothReader == null) {
            return;
        }

        // Only Acr1255uj1Reader has notifications enabled, which the notification listener needs
        // to start authentication.
        if (mBluetoothReader instanceof Acr1255uj1Reader) {
            // Acr1255uj1Reader supports notification feature,
            mBluetoothReader.enableNotification(true);
        } else {
            Log.v("", "Unsupported Reader");
        }
    }

    public boolean connectReader() {
        // Returns false at the first missing piece. True only means connectGatt was issued, not
        // that the connection succeeded.
        if (CustomSettings.getBluetoothReaderAddress(context) == null) {
            Log.w("", "Reader nicht verbunden");
            return false;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.w("", "Unable to initialize BluetoothManager.");
            return false;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.w("", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(CustomSettings.getBluetoothReaderAddress(context));
        if (device == null) {
            Log.w("", "Device not found. Unable to connect.");
            return false;
        }
        // autoConnect is false, so this is a direct connection attempt.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        return true;
    }

    private void disconnectReader() {
        if (mBluetoothGatt == null) {
            return;
        }
        // Any exception from disconnect or close is swallowed; in that case mBluetoothGatt keeps
        // its value.
        final BluetoothGatt gatt = mBluetoothGatt;
        try {
            gatt.disconnect();
            gatt.close();
            mBluetoothGatt = null;
        } catch (Exception e) {}
    }

    private String byteArrayToString(byte[] bytes) {
        int newLength = bytes.length * 2;
        String output = String.format("%0" + newLength + "" + "", new BigInteger(1, bytes));
        // A trailing "9000" is removed, so the stored chip ID leaves out those four characters.
        if (output.endsWith("9000")) {
            return output.substring(0, output.length() - 4);
        }
        return output;
    }

    private boolean isHexNumber(byte i) {
        // Accepts the ASCII codes for '0'–'9', 'A'–'F' and 'a'–'f'.
        return i >= 48 && i <= 57 || i >= 65 && i <= 70 || i >= 97 && i <= 102;
    }
}
