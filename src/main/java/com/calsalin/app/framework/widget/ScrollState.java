/*
 * Direction reported when a touch ends, chosen by comparing the offsets at touch down and touch
 * up.
 */
package com.calsalin.app.framework.widget;

/**
 * Which way the content went between a touch going down and coming up. UP means the content moved
 * up (the scroll offset grew), DOWN that it moved down, STOP that it did not move.
 */
public enum ScrollState {
	STOP,
	UP,
	DOWN
}
