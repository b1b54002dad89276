/*
 * Holds a status code and reason text, read from status_code and status_reason, plus shared
 * constants for the codes the client recognises. Equality and hashing use only the code. A parsed
 * Status can therefore be matched against a constant with equals even when its reason text
 * differs.
 */
package com.norratia.android.server.model;

import com.google.gson.annotations.SerializedName;

public class Status {
   /**
    * The codes the SDK API answers with. Where the form API has the same error, its error_code
    * number is used (username 1-4, email 5-7, password 8-10).
    */
   public static final Status ERROR_CODE_OK = new Status(0, "OK");
   public static final Status INVALID_CODE_USERNAME_TAKEN = new Status(1, "Username taken");
   public static final Status INVALID_CODE_USERNAME_SHORT = new Status(2, "Username too short");
   public static final Status INVALID_CODE_USERNAME_LONG = new Status(3, "Username too long");
   public static final Status INVALID_CODE_USERNAME_INALID_CHARS = new Status(4, "Username has invalid characters");
   public static final Status INVALID_CODE_EMAIL_TAKEN = new Status(5, "Email taken");
   public static final Status INVALID_CODE_EMAIL_INVALID = new Status(6, "Email invalid");
   public static final Status INVALID_CODE_EMAIL_LONG = new Status(7, "Email too long");
   public static final Status INVALID_CODE_PASSWORD_SHORT = new Status(8, "Password too short");
   public static final Status INVALID_CODE_PASSWORD_LONG = new Status(9, "Password too long");
   public static final Status INVALID_CODE_PASSWORD_INVALID = new Status(10, "Password invalid");
   public static final Status ERROR_CODE_INVALID_CREDENTIALS = new Status(12, "Invalid credentials");
   public static final Status ERROR_CODE_USER_NOT_AUTHORIZED = new Status(13, "User not authorized");
   public static final Status ERROR_INVALID_USER_TOKEN = new Status(14, "Invalid user token");

   /**
    * Stays -1 when a payload omits status_code, a value that none of the constants use.
    */
   @SerializedName("status_code")
   public int status_code = -1;
   @SerializedName("status_reason")
   public String status_reason = null;

   public Status() {
   }

   public Status(int status_code, String status_reason) {
      this.status_code = status_code;
      this.status_reason = status_reason;
   }

   /**
    * Two statuses are equal when their codes are; the reason text is not compared.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof Status && ((Status)obj).status_code == this.status_code;
   }

   @Override
   public int hashCode() {
      // Returns the code itself, which is consistent with equals, so equal statuses share a hash.
      return this.status_code;
   }
}
