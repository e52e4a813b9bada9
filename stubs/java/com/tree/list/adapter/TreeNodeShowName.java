/*
 * Stand-in for a field marker of the tree list library (com.tree.list.adapter, not served), which
 * the first commit names by its obfuscated name com.a.a.a.g. TreeListAdapter reads it by
 * reflection.
 */
package com.tree.list.adapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the field of a bean that holds the name its node is shown under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TreeNodeShowName {
}
