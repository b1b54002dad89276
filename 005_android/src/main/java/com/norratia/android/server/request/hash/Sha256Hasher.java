package com.norratia.android.server.request.hash;

import app.util.NorratiaUtils;

/**
 * Each call asks NorratiaUtils.getDigest for a fresh SHA-256 digest, so one instance carries no digest state
 * between calls; the result is always 32 bytes.
 */
public class Sha256Hasher {
   public byte[] hash(byte[] b) {
      return NorratiaUtils.getDigest("SHA-256").digest(b);
   }
}
