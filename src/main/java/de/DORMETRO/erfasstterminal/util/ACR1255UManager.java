/*
 * Stores a chip ID given through setChipId and checks keys against the admin key and admin key ID
 * in CustomSettings; the other NfcTagManager operations return fixed values.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

public class ACR1255UManager implements NfcTagManager {
    private Context context;
    private String chipId;

    public ACR1255UManager(Context ctx){
        this.context = ctx;
    }

    public void setChipId(String chipId){
        this.chipId = chipId;
    }

    @Override
    public String getChipId() {
        String chipId = this.chipId;
        this.chipId = null;
        return chipId;
    }

    @Override
    public boolean isAdminKey(String key) {
        boolean rightKey = false;
        String adminKey = CustomSettings.getAdminKey(context);
        if (adminKey != null && adminKey.equals(key))
            rightKey = true;
        if (!rightKey) {
            String adminKeyID = CustomSettings.getAdminKeyID(context);
            if (adminKeyID != null && adminKeyID.equals(key))
                rightKey = true;
        }
        return rightKey;
    }

    @Override
    public boolean hasAdminKey(String key) {
        return isAdminKey(key);
    }

    @Override
    public String getAdminKeyFromChip() {
        return getChipId();
    }

    @Override
    public boolean clearEnterpriseKey() {
        return false;
    }

    @Override
    public boolean createAdminKey() {
        return true;
    }

    @Override
    public boolean createEnterpriseKey() {
        return false;
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public boolean isEnterpriseAuthorized() {
        return false;
    }

    @Override
    public boolean isMasterKey() {
        return false;
    }
}
