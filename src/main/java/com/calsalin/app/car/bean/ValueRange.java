package com.calsalin.app.car.bean;

import com.a.a.a.g;

/**
 * Keeps min and max as given, with no check that min <= max. tag and timestamp are left at null
 * and 0.
 */
public class ValueRange {  
    @com.a.a.a.d
    private int min;  
    @com.a.a.a.f
    private int max;  
    @com.a.a.a.e
    private String label;  
    @g
    private String unit;  
    private String tag;  
    private long timestamp;  
      
    public ValueRange(int min, int max, String label, String unit) {  
        this.min = min;  
        this.max = max;  
        this.label = label;  
        this.unit = unit;  
    }
}
