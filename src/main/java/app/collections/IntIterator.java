package app.collections;

import java.util.Iterator;

/**
 * An iterator over ints whose boxed next() hands on to nextInt().
 */
public abstract class IntIterator implements Iterator<Integer> {
   @Override
   public final Integer next() {
      return nextInt();
   }

   public abstract int nextInt();
}
