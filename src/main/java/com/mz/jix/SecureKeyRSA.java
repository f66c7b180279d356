/*
 * Manages an RSA key pair kept under one alias in the Android keystore, encrypting with its public
 * key and decrypting with its private key. initialize must run first, because it sets the alias
 * and loads the keystore that fetch, generate and remove all read. After that, fetch loads an
 * existing pair or generate creates one, and only then do encrypt and decrypt have keys to use.
 * Every method catches its exceptions and logs them, reporting failure as false or as an empty
 * array instead of throwing.
 */
package com.mz.jix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class SecureKeyRSA {
    /**
     * Null until initialize succeeds; the other methods would throw on it, catch that and report
     * failure.
     */
    private KeyStore    _keyStore;
    /**
     * Both keys are set only by fetch or generate and stay null until one of them succeeds.
     */
    private Key         _keyEncrypt;
    private Key         _keyDecrypt;
    private String      _alias;
    
    public boolean initialize(String alias) {
        try {
            _alias = alias;
            _keyStore = KeyStore.getInstance("AndroidKeyStore");

            //Load it to be able to work with it
            _keyStore.load(null);
            return true;
        } catch (Exception e) {
            Core.logr(e.toString());
            return false;
        }
    }

    public boolean fetch() {
        try {
            //Check if the key already exits
            if(!_keyStore.containsAlias(_alias)){
                return false;
            }
            
            //Get the public and private keys
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) _keyStore.getEntry(_alias, null);
            // The public half is read from the entry's certificate, since the entry itself exposes
            // only the private key.
            _keyEncrypt = entry.getCertificate().getPublicKey();
            _keyDecrypt = entry.getPrivateKey();

            return true;
        } catch (Exception e) {
            Core.logd(e.toString());
            return false;
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean generate() {
        try {
            Context context = Core.getApp().getApplicationContext();

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The validity window runs from now until one year later, so generating on day 0 sets
            // an end date of day 365.
            end.add(Calendar.YEAR, 1);

            //Generate an RSA key pair in the Android KeyStore, valid for one year
            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(_alias)
                .setSubject(new X500Principal("CN=" + _alias + " O=mz"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setKeyType("RSA")
                .setKeySize(2048);

            // With the AndroidKeyStore provider, the generated pair is stored under the alias, so
            // a later fetch can find it without generate being called again.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(builder.build());

            KeyPair keyPair = generator.generateKeyPair();
            _keyEncrypt = keyPair.getPublic();
            _keyDecrypt = keyPair.getPrivate();

            return true;
        } catch (Exception e) {
            Core.logd(e.toString());
            return false;
        }
    }

    public boolean remove() {
        try {
            // Returns true whether or not an entry existed, and leaves the cached key fields
            // untouched.
            if (_keyStore.containsAlias(_alias)) {
                _keyStore.deleteEntry(_alias);
            }
            return true;
        } catch (Exception e) {
            Core.logd(e.toString());
            return false;
        }
    }
    
    /**
     * With a 2048-bit key and PKCS#1 padding, one call takes at most 256 - 11 = 245 bytes of
     * plaintext. Longer input throws in doFinal and comes back as an empty array.
     */
    private static final String kCipherMode = "RSA/ECB/PKCS1Padding";

    // for ECB, no need for iv.
    @SuppressLint("GetInstance")
    public byte[] encrypt(byte[] data, byte[] iv) {
        try {
            // A fresh Cipher is created on each call, so no cipher state is shared between calls.
            Cipher cipher = Cipher.getInstance(kCipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, _keyEncrypt);

            return cipher.doFinal(data);
        } catch (Exception e) { 
            Core.logd(e.toString());
            // An empty array is how failure reaches the caller.
            return new byte[] {};
        }                       
    }

    // for ECB, no need for iv.
    @SuppressLint("GetInstance")
    public byte[] decrypt(byte[] data, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(kCipherMode);
            cipher.init(Cipher.DECRYPT_MODE, _keyDecrypt);

            return cipher.doFinal(data);
        } catch (Exception e) {
            Core.logd(e.toString());
        }
        return new byte[] {};
    }
}
