/*
 * Stores a user id and an encrypted pass token in a private SharedPreferences file and reads them
 * back. setUidAndPassToken encrypts the token with PBEWithMD5AndDES and then Base64, and
 * getUidAndPassToken reverses both steps. The password for both directions comes from getKey,
 * which reads random key bytes from a private file or creates that file on first use; the salt is
 * the device's ANDROID_ID. The saved entries and the key file are shared state that clear removes
 * together, and a missing key inside encrypt or decrypt triggers clear.
 */
package com.xiaomi.mitv.shop2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.mitv.shop2.network.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class AccountUtil {
    /**
     * Preference key for the Base64 cipher text; the plain token itself is never written to
     * preferences.
     */
    private static final String PASS_TOKEN = "PASS_TOKEN";

    /**
     * 获取本地的用户id和passToken
     *
     * @param context 上下文
     * @return 长度为2的数组，第一个val是uid，第二个val是passToken；不存在时返回null
     */
    public static String[] getUidAndPassToken(Context context) {
        // Result stays null unless a uid, a stored token and a non-empty decryption all exist, so
        // a lost key file or a failed decryption looks the same to callers as no saved account.
        String[] result = null;
        SharedPreferences pref = context.getSharedPreferences("com.xiaom.mitv.shop2.account", Context.MODE_PRIVATE);
        String uid = pref.getString("UID", "");
        if (!TextUtils.isEmpty(uid)) {
            String enPassToken = pref.getString(PASS_TOKEN, "");
            if (!TextUtils.isEmpty(enPassToken)) {
                String passToken = decrypt(enPassToken, context);
                if (!TextUtils.isEmpty(passToken)) {
                    result = new String[]{uid, passToken};
                }
            }
        }
        return result;
    }

    /**
     * File name inside the app files directory; getKey creates or reads it and clear deletes it,
     * so both rely on this one name.
     */
    public final static String KEY_FILE_NAME = "temp";

    /**
     * content is the Base64 text made by encrypt, and null becomes an empty array. Every
     * exception, including a padding error from a key that no longer matches, is printed and
     * yields null.
     */
    private static String decrypt(String content, Context context) {
        String res = null;
        try {
            byte[] enData;
            if (content != null) {
                enData = Base64.decode(content, Base64.DEFAULT);
            } else {
                enData = new byte[0];
            }
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            char[] key = getKey(context);
            // Without the key the stored cipher text can never be read again, so the account
            // entries are dropped together with the key file.
            if (key == null) {//暂存的秘钥不存在
                clear(context);//直接清除已保存的账号信息和秘钥文件
            } else {
                SecretKey secretKey = factory.generateSecret(new PBEKeySpec(
                        key));
                // Salt and the iteration count of 20 must match encrypt exactly; a different
                // ANDROID_ID derives a different key, and decryption then fails into the catch and
                // returns null.
                String salt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new PBEParameterSpec(
                        salt.getBytes("utf-8"),
                        20));
                byte[] bytes = cipher.doFinal(enData);
                res = new String(bytes, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Writes nothing when encrypt returns null, so a failed encryption keeps whatever uid and
     * token were stored before. apply() commits to disk asynchronously.
     */
    public static void setUidAndPassToken(String uid, String passToken, Context context) {
        String enPassToken = encrypt(passToken, context);
        if (enPassToken != null) {
            SharedPreferences pref = context.getSharedPreferences("com.xiaom.mitv.shop2.account", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("UID", uid);
            editor.putString(PASS_TOKEN, enPassToken);
            editor.apply();
        }
    }

    /**
     * Removes both preference entries and the key file. The next encrypt or decrypt then generates
     * fresh random key bytes, so cipher text made under the old key can no longer be decrypted.
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com.xiaom.mitv.shop2.account", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("UID");
        editor.remove(PASS_TOKEN);
        editor.apply();
        String fileName = context.getApplicationContext().getFilesDir() + File.separator + KEY_FILE_NAME;
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Mirror of decrypt: UTF-8 bytes in, Base64 text out, returning null on any exception or when
     * no key is available.
     */
    private static String encrypt(String content, Context context) {
        String res = null;
        try {
            byte[] unEnData;
            if (content != null) {
                unEnData = content.getBytes("utf-8");
            } else {
                unEnData = new byte[0];
            }
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            char[] key = getKey(context);
            if (key == null) {//暂存的秘钥不存在
                clear(context);//直接清除已保存的账号信息和秘钥文件
            } else {
                SecretKey secretKey = factory.generateSecret(new PBEKeySpec(
                        key));
                String salt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new PBEParameterSpec(
                        salt.getBytes("utf-8"),
                        20));
                // NO_WRAP keeps the output on a single line without line breaks; the
                // Base64.DEFAULT decode in decrypt also accepts this form.
                res = new String(Base64.encode(cipher.doFinal(unEnData), Base64.NO_WRAP), "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the key file's bytes as hex characters, which serve as the PBE password. On first
     * use it generates and writes new bytes and returns them even if the write throws. It returns
     * null only when reading an existing file throws, and callers answer that by clearing the
     * account.
     */
    private static char[] getKey(Context context) {
        String fileName = context.getFilesDir() + File.separator + KEY_FILE_NAME;
        File file = new File(fileName);
        if (!file.exists()) {//秘钥文件不存在
            byte[] keyData = initSecretKey();//生成并创建该秘钥用于加密
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = context.openFileOutput(KEY_FILE_NAME, Context.MODE_PRIVATE);
                fileOutputStream.write(keyData, 0, keyData.length);
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Util.closeQuietly(fileOutputStream);
            }
            return Hex.byte2Hex(keyData).toCharArray();
        } else {//已经存在
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = context.openFileInput(KEY_FILE_NAME);
                // Reads in 512-byte chunks until read stops returning a positive count, so a key
                // file of any length is collected whole.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
                byte[] buffer = new byte[512];
                int len = -1;
                while ((len = fileInputStream.read(buffer, 0, 512)) > 0) {
                    bytes.write(buffer, 0, len);
                }
                return Hex.byte2Hex(bytes.toByteArray()).toCharArray();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Util.closeQuietly(fileInputStream);
            }
        }
        return null;
    }

    /**
     * 生成秘钥
     *
     * @return 秘钥数据，算法不可用时返回空数组
     */
    private static byte[] initSecretKey() {
        // The AES key is only a source of random bytes: a 128-bit key encodes to 16 bytes, which
        // getKey stores and turns into the password text.
        KeyGenerator kg;
        try {
            kg = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[0];
        }
        kg.init(128);//要生成多少位，只需要修改这里即可128, 192或256
        SecretKey sk = kg.generateKey();
        return sk.getEncoded();
    }

}
