/*
 * Inclusive int range with step 1 that redefines emptiness, equality, hashing and text in terms of
 * first and last only, plus one shared empty instance.
 */
package app.range;

public final class IntRange extends IntProgression {
   public static final IntRange EMPTY;
   public static final IntRange.Companion Companion;

   @Override
   public final boolean isEmpty() {
      return this.first > this.last;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      // Only another IntRange can be equal, so an IntProgression with the same bounds never is.
      if(other instanceof IntRange) {
         if(this.isEmpty() && ((IntRange)other).isEmpty()) {
            result = true;
         } else {
            IntRange range = (IntRange)other;
            if(this.first == range.first && this.last == range.last) {
               result = true;
            } else {
               result = false;
            }
         }
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final int hashCode() {
      // For 2..5 this is 2*31+5 = 67; every empty range hashes to -1.
      return this.isEmpty()?-1:this.first * 31 + this.last;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(String.valueOf(this.first));
      builder.append("..");
      builder.append(String.valueOf(this.last));
      return builder.toString();
   }

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive);
   }

   static {
      IntRange.Companion companion = new IntRange.Companion((byte) 0);
      Companion = companion;
      // 1..0 starts past its end, so isEmpty holds for it.
      EMPTY = new IntRange(1, 0);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(byte marker) {
         this();
      }
   }
}
