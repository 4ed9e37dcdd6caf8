/*
 * Keeps one JSON session encrypted on disk. save encrypts it with AES-GCM under a fresh 12-byte
 * nonce and writes the nonce and then the ciphertext through a temporary file and a rename; load
 * reads them back in the same order. The 256-bit key is made on first use and kept as Base64 in
 * the named preferences, so losing the file or the key makes load return an empty object, and the
 * caller signs in again.
 */
package com.seltavel.cinema;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * A session kept encrypted at rest (AES-GCM) in a file of the app's own storage; its key lives
 * in the named preferences.
 */
final class PortalSessionStore {
    private final SharedPreferences keys;
    private final File file;

    PortalSessionStore(Context context, String prefsName, String fileName) {
        keys = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        file = new File(context.getFilesDir(), fileName);
    }

    /** The stored session, or {} when nothing is stored or it can no longer be read. */
    synchronized JSONObject load() {
        if (!file.isFile()) return new JSONObject();
        try (FileInputStream in = new FileInputStream(file)) {
            // The sealed file is read with a 1 MiB cap.
            ByteBuffer sealed = ByteBuffer.wrap(CatalogIO.read(in, 1024 * 1024));
            byte[] nonce = new byte[12];
            // A file shorter than 12 bytes throws BufferUnderflowException here, which the catch
            // turns into {}.
            sealed.get(nonce);
            byte[] body = new byte[sealed.remaining()];
            sealed.get(body);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag; a file that was changed or sealed under another key fails in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
            return new JSONObject(new String(cipher.doFinal(body), StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            return new JSONObject();
        }
    }

    /** Replaces the stored session; throws when it cannot be written. */
    synchronized void save(JSONObject session) throws Exception {
        byte[] nonce = new byte[12];
        // Each save draws a new random nonce.
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
        byte[] body = cipher.doFinal(session.toString().getBytes(StandardCharsets.UTF_8));
        File next = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(next)) {
            out.write(nonce);
            out.write(body);
            out.getFD().sync();
        }
        // The temporary file replaces the old one only after it has been synced.
        if (!next.renameTo(file)) throw new IOException("No se pudo guardar la sesión.");
    }

    private SecretKeySpec key() throws IOException {
        String stored = keys.getString("key", null);
        // A key is made on first use by load or save; a new key makes an older session file
        // unreadable, which load treats as empty.
        if (stored == null) {
            byte[] fresh = new byte[32];
            new SecureRandom().nextBytes(fresh);
            stored = Base64.encodeToString(fresh, Base64.NO_WRAP);
            // The commit is checked before the key is used, so a file is never sealed with a key
            // that was not stored.
            if (!keys.edit().putString("key", stored).commit()) throw new IOException("No se pudo guardar la clave.");
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
