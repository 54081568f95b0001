/*
 * Argument and state checks that throw with a stack trace trimmed so it begins at the code that
 * called into this class. A failing check builds its exception, then sanitizeStackTrace removes
 * every frame up to the last one that belongs to this class, so the top frame is the caller's.
 * checkParameterNotNull also applies that trimming to a throwaway Throwable to name the calling
 * class and method in its message.
 */
package app.checks;

import java.util.Arrays;
import java.util.List;

public class Preconditions {
   private Preconditions() {
   }

   public static void checkNotNull(Object value, String name) {
      if (value == null) {
         throw sanitizeStackTrace(new IllegalStateException(name + " must not be null"));
      }
   }

   public static boolean areEqual(Object a, Object b) {
      // Null-safe: two nulls are equal, and a null first argument never reaches equals.
      return a == null ? b == null : a.equals(b);
   }

   private static <T extends Throwable> T sanitizeStackTrace(T throwable) {
      return dropFramesUpTo(throwable, Preconditions.class.getName());
   }

   // Removes every stack frame up to and including the last one of the given class.
   private static <T extends Throwable> T dropFramesUpTo(T throwable, String className) {
      StackTraceElement[] stackTrace = throwable.getStackTrace();
      int length = stackTrace.length;
      int lastIndex = -1;
      for (int index = 0; index < length; index++) {
         if (className.equals(stackTrace[index].getClassName())) {
            lastIndex = index;
         }
      }
      List<StackTraceElement> frames = Arrays.asList(stackTrace);
      // When no frame matches, lastIndex moves from -1 to 0 and the whole trace is kept.
      lastIndex++;
      List<StackTraceElement> remaining = frames.subList(lastIndex, length);
      throwable.setStackTrace(remaining.toArray(new StackTraceElement[remaining.size()]));
      return throwable;
   }

   public static void checkParameterNotNull(Object value, String paramName) {
      if (value == null) {
         // The first frame left once this class's frames are removed is the caller's.
         StackTraceElement caller = sanitizeStackTrace(new Throwable()).getStackTrace()[0];
         String className = caller.getClassName();
         String methodName = caller.getMethodName();
         throw sanitizeStackTrace(new IllegalArgumentException("Parameter specified as non-null is null: method " + className
               + "." + methodName + ", parameter " + paramName));
      }
   }
}
