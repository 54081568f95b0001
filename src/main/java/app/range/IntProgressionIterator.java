/*
 * Walks a progression one int at a time, adding step to next until it equals last, then reports no
 * more elements.
 */
package app.range;

import java.util.NoSuchElementException;

import app.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
   private int next;
   private final int last;
   private final int step;
   private boolean hasNext;

   @Override
   public final boolean hasNext() {
      return this.hasNext;
   }

   @Override
   public final int nextInt() {
      int value = this.next;
      // Stopping relies on last being reached exactly; for 1..3 step 1 it returns 1, 2, 3 and then
      // clears hasNext.
      if(value == this.last) {
         if(!this.hasNext) {
            throw new NoSuchElementException();
         }

         this.hasNext = false;
      } else {
         this.next += this.step;
      }

      return value;
   }

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.last = last;
      boolean hasElements;
      if(this.step > 0) {
         if(first <= this.last) {
            hasElements = true;
         } else {
            hasElements = false;
         }
      } else if(first >= this.last) {
         hasElements = true;
      } else {
         hasElements = false;
      }

      this.hasNext = hasElements;
      int start;
      // An empty progression starts at last with hasNext false, so the first nextInt throws
      // NoSuchElementException.
      if(!this.hasNext) {
         start = this.last;
      } else {
         start = first;
      }

      this.next = start;
   }
}
