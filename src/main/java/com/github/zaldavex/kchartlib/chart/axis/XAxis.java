/*
 * Declares an empty public class with no fields, methods or superclass.
 */
package com.github.zaldavex.kchartlib.chart.axis;

public class XAxis {

}
