/*
 * Stand-in for Umeng's update answer (an outside update service); the stand-in update service
 * never has an update, so no answer is ever filled.
 */
package com.umeng.update;

/**
 * Empty here; Umeng's holds the offered version and its details.
 */
public class UpdateResponse {
}
