/*
 * Arithmetic progression of ints from first to last by step, with value equality, hashing and a
 * text form, and iteration handed to IntProgressionIterator. The only constructor fixes step at 1
 * and keeps last equal to endInclusive. IntRange extends it and reads first and last directly,
 * which package visibility allows.
 */
package app.range;

import java.util.Iterator;

import app.math.IntMath;

public class IntProgression implements Iterable<Integer> {
   final int first;
   final int last;
   private final int step;
   public static final IntProgression.Companion Companion = new IntProgression.Companion((byte) 0);

   public boolean isEmpty() {
      boolean empty;
      // A positive step is empty when it starts past its end; a non-positive one is empty when it
      // starts below its end.
      if(this.step > 0) {
         if(this.first > this.last) {
            empty = true;
         } else {
            empty = false;
         }
      } else if(this.first < this.last) {
         empty = true;
      } else {
         empty = false;
      }

      return empty;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if(other instanceof IntProgression) {
         // Every empty progression equals every other, whatever its bounds.
         if(this.isEmpty() && ((IntProgression)other).isEmpty()) {
            result = true;
         } else {
            IntProgression progression = (IntProgression)other;
            if(this.first == progression.first && this.last == progression.last && this.step == progression.step) {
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
   public int hashCode() {
      // Empty ones share -1 to agree with equals; 1..3 step 1 gives (1*31+3)*31+1 = 1055.
      return this.isEmpty()?-1:(this.first * 31 + this.last) * 31 + this.step;
   }

   @Override
   public String toString() {
      StringBuilder builder;
      if(this.step > 0) {
         builder = new StringBuilder();
         builder.append(this.first);
         builder.append("..");
         builder.append(this.last);
         builder.append(" step ");
         builder.append(this.step);
      } else {
         builder = new StringBuilder();
         builder.append(this.first);
         builder.append(" downTo ");
         builder.append(this.last);
         builder.append(" step ");
         builder.append(-this.step);
      }

      return builder.toString();
   }

   public IntProgression(int start, int endInclusive) {
      this.first = start;
      if(start < endInclusive) {
         // Each floorMod here has divisor 1 and returns 0, so the subtraction takes nothing off.
         endInclusive -= IntMath.floorMod(IntMath.floorMod(endInclusive) - IntMath.floorMod(start));
      }

      this.last = endInclusive;
      this.step = 1;
   }

   @Override
   public Iterator<Integer> iterator() {
      return new IntProgressionIterator(this.first, this.last, this.step);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(byte marker) {
         this();
      }
   }
}
