package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

import com.obvario.smartcard.Reader;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class ACR122UManager implements NfcTagManager {
    private Context context;
    private Reader reader;

    public ACR122UManager(Context context, Reader reader) {
        this.context = context;
        this.reader = reader;
    }

    /**
     * Get admin key from tag
     *
     * @return String
     */
    @Override
    public String getAdminKeyFromChip() {
        return getChipId();
    }

    /**
     * Has admin key
     *
     * @param key String
     * @return boolean
     */
    @Override
    public boolean hasAdminKey(String key) {
        return isAdminKey(key);
    }

    /**
     * Create admin key
     *
     * @return boolean
     */
    @Override
    public boolean createAdminKey() {
        return true;
    }

    /**
     * Check if is master key
     *
     * @return boolean
     */
    @Override
    public boolean isMasterKey() {
        return false;
    }

    /**
     * Create enterprise key
     *
     * @return boolean
     */
    @Override
    public boolean createEnterpriseKey() {
        return false;
    }

    /**
     * Clear enterprise key
     *
     * @return boolean
     */
    @Override
    public boolean clearEnterpriseKey() {
        return false;
    }

    /**
     * has enterprise key
     *
     * @return boolean
     */
    @Override
    public boolean isEnterpriseAuthorized() {
        return false;
    }

    /**
     * Has error
     *
     * @return boolean
     */
    @Override
    public boolean hasError() {
        return false;
    }

    /**
     * Get chip id
     */
    @Override
    public String getChipId() {
        return TryGetChipId();
    }

    /**
     * Whether or not the the key matches the admin key (or id)
     *
     * @param key String
     * @return boolean
     */
    @Override
    public boolean isAdminKey(String key) {
        boolean matchedId = false;
        String adminId = CustomSettings.getAdminKey(this.context);

        if (adminId != null) {
            matchedId = (adminId.equals(key));
        }

        if (!matchedId) {
            adminId = CustomSettings.getAdminKeyID(this.context);
            if (adminId != null) {
                matchedId = (adminId.equals(key));
            }
        }

        return matchedId;
    }

    /**
     * Get chip id
     *
     * @return String
     */
    private String TryGetChipId() {
        byte[] bGetChipIdCmd = {};
        byte[] bytePdu = new byte[300];
        try {
            reader.power(0, Reader.CARD_WARM_RESET);
            reader.setProtocol(0, Reader.PROTOCOL_TX);
            reader.transmit(0, bGetChipIdCmd, 5, bytePdu, 300);

            // Collect the response up to the zero byte that follows the 0x90 status byte
            boolean previousWasError = false;
            List<Byte> listBytesRaw = new ArrayList<>();
            for (int i = 0; i < 0x12C; i++) {
                byte curByte = bytePdu[i];
                if (previousWasError && curByte == 0) {
                    break;
                } else {
                    listBytesRaw.add(curByte);
                    previousWasError = (curByte == (byte) 0x90);
                }
            }
            byte[] bytes = new byte[listBytesRaw.size() - 1];
            for (int i = 0; i < listBytesRaw.size() - 1; ++i)
                bytes[i] = listBytesRaw.get(i);

            if (bytes.length > 10) {
                return null;
            } else {
                return byteArrayToString(bytes);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Conver byte array to string
     *
     * @param bytes byte[]
     * @return String
     */
    private String byteArrayToString(byte[] bytes) {
        int newLength = bytes.length * 2;
        return String.format("%0" + newLength + "" + "", new BigInteger(1, bytes));
    }
}
