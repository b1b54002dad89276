package com.norratia.android.server.request.hash;

import core.util.net.http.RequestUtils;

/**
 * Each call asks RequestUtils for a fresh SHA-256 digest, so one instance carries no digest state
 * between calls; the result is always 32 bytes.
 */
public class Sha256Hasher {
   public byte[] hash(byte[] b) {
      return RequestUtils.getMessageDigest("SHA-256").digest(b);
   }
}
