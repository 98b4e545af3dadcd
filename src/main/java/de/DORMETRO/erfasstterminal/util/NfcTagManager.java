/*
 * Declares the operations on an NFC chip for creating, checking and clearing enterprise and admin
 * keys, reading the chip id and reporting errors.
 */
package de.DORMETRO.erfasstterminal.util;

public interface NfcTagManager {
    boolean createEnterpriseKey();
    boolean createAdminKey();
    String getChipId();
    boolean isAdminKey(String key);
    boolean hasAdminKey(String key);
    boolean isMasterKey();
    boolean isEnterpriseAuthorized();
    boolean clearEnterpriseKey();

    boolean hasError();

    String getAdminKeyFromChip();
}
