package app.math;

public final class IntMath {
   // Floor modulo with a divisor of 1.
   public static final int floorMod(int x) {
      // x % 1 is always 0, so this returns 0 for every x.
      int mod = x % 1;
      return mod < 0 ? mod + 1 : mod;
   }
}
