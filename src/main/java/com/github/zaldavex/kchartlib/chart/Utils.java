/*
 * Throws a NullPointerException carrying the given message when the object is null.
 */
package com.github.zaldavex.kchartlib.chart;

class Utils {
  static void checkNull(Object object, String message) {
       if (object==null) throw new NullPointerException(message);
  }
}
