/*
 * Integer range with a label and unit whose fields carry the tree-list adapter annotations, so
 * min, max, label and unit are what that library reads as node id, parent id, label and shown
 * name.
 */
package com.calsalin.app.car.bean;

import com.tree.list.adapter.TreeNodeId;
import com.tree.list.adapter.TreeNodeLabel;
import com.tree.list.adapter.TreeNodePid;
import com.tree.list.adapter.TreeNodeShowName;

public class ValueRange {  
    @TreeNodeId
    private int min;  
    @TreeNodePid
    private int max;  
    @TreeNodeLabel
    private String label;  
    @TreeNodeShowName
    private String unit;  
    private String tag;  
    private long timestamp;  
      
    /**
     * Sets only the four annotated fields; tag and timestamp keep their defaults of null and 0.
     */
    public ValueRange(int min, int max, String label, String unit) {  
        this.min = min;  
        this.max = max;  
        this.label = label;  
        this.unit = unit;  
    }
}
