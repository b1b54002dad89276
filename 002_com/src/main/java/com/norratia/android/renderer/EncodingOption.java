package com.norratia.android.renderer;

/**
 * One GL renderer the device configuration marks as unsupported: renderer, vendor and version
 * strings. Two options are equal when all three strings are.
 */
public class EncodingOption {
   public String renderer;
   public String vendor;
   public String version;

   public EncodingOption(String renderer, String vendor, String version) {
      this.renderer = renderer;
      this.vendor = vendor;
      this.version = version;
   }

   @Override
   public boolean equals(Object other) {
      // Two null strings count as equal, so a missing field matches the same missing field.
      if(this == other) {
         return true;
      } else if(!(other instanceof EncodingOption)) {
         return false;
      } else {
         EncodingOption option = (EncodingOption)other;
         return same(this.renderer, option.renderer) && same(this.vendor, option.vendor) && same(this.version, option.version);
      }
   }

   @Override
   public int hashCode() {
      // Uses the same three fields as equals, with 0 for null, so equal options hash alike in sets
      // and maps.
      int result = this.renderer != null?this.renderer.hashCode():0;
      result = 31 * result + (this.vendor != null?this.vendor.hashCode():0);
      result = 31 * result + (this.version != null?this.version.hashCode():0);
      return result;
   }

   private static boolean same(String a, String b) {
      return a == null?b == null:a.equals(b);
   }
}
