// Stands in for IndicatorSeekBar 2.x's SeekParams (com.warkiz.widget, not served by Maven Central).
package com.warkiz.widget;

public class SeekParams {

    public int progress;
}
