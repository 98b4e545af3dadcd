package com.obvario.smartcardio;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 on raw 16-byte blocks, each block on its own (ECB), as the reader protocol uses it. An
 * instance only carries one response from the reader through the response queue.
 */
final class AesCipher
{
    private byte[] data;

    byte[] getData()
    {
        return data;
    }

    void setData(byte[] data)
    {
        this.data = data;
    }

    /**
     * Decrypts len bytes of src from off into dst at dstOff. The length must be a multiple of 16;
     * nothing is padded or stripped.
     */
    static void decrypt(byte[] key, byte[] src, int off, int len, byte[] dst, int dstOff)
            throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        cipher.doFinal(src, off, len, dst, dstOff);
    }

    /**
     * Encrypts the data after filling it up with zero bytes to a multiple of 16.
     */
    static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException
    {
        byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(padded);
    }
}
