/*
 * A width and height pair under the short wire keys w and h. Equality and hashing use both values,
 * and sync overwrites both in place from another instance, throwing NullPointerException on null.
 */
package com.norratia.android.server.model;

import com.google.gson.annotations.SerializedName;

public class Dimensions {
   @SerializedName("w")
   public int width = 0;
   @SerializedName("h")
   public int height = 0;

   public Dimensions() {
   }

   public Dimensions(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public void sync(Dimensions dimensions) {
      this.width = dimensions.width;
      this.height = dimensions.height;
   }

   @Override
   public boolean equals(Object obj) {
      if(obj == null) {
         return false;
      } else if(obj == this) {
         return true;
      } else if(!(obj instanceof Dimensions)) {
         return false;
      } else {
         Dimensions rhs = (Dimensions)obj;
         return this.width == rhs.width && this.height == rhs.height;
      }
   }

   @Override
   public int hashCode() {
      int result = 17 + this.height;
      result = result * 31 + this.width;
      return result;
   }
}
