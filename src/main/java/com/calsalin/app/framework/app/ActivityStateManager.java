/*
 * Tracks each live activity in a static SparseArray keyed by its hashCode, holding the activity
 * and its state. register adds an entry or reactivates one. resume and markStopped only change an
 * existing entry, remove drops it, and getState reports REMOVE for any activity not in the map.
 * finishAll calls finish on every tracked activity, clears four shared AppUtils collections and
 * empties the map. Every method is static synchronized, so all access locks on the class.
 */
package com.calsalin.app.framework.app;

import android.app.Activity;
import android.util.SparseArray;

import com.calsalin.app.car.AppUtils;

public final class ActivityStateManager
{
  /**
   * Holds strong references to the activities until remove or finishAll drops them.
   */
  private static final SparseArray<ActivityState> states = new SparseArray();

  public static synchronized void markStopped(Activity activity)
  {
    ActivityState activityState = states.get(activity.hashCode());
    if (activityState != null)
      activityState.state = ActivityState.State.STOP;
  }

  public static synchronized void remove(Activity activity)
  {
    states.remove(activity.hashCode());
  }

  public static synchronized void register(Activity activity)
  {
    ActivityState activityState = states.get(activity.hashCode());
    ActivityState.State newState;
    if (activityState == null)
    {
      activityState = new ActivityState();
      activityState.activity = activity;
      activityState.id = activity.hashCode();
      activityState.state = ActivityState.State.ACTIVE;
      states.put(activity.hashCode(), activityState);
    }
    else
    {
      newState = ActivityState.State.ACTIVE;
      activityState.state = newState;
    }
  }

  public static synchronized ActivityState.State getState(Activity activity)
  {
    return getStateById(activity.hashCode());
  }

  public static synchronized ActivityState.State getStateById(int id)
  {
    ActivityState activityState = states.get(id);
    // Unknown ids report REMOVE rather than null, so callers can compare without a null check.
    // DESTROY is never assigned in this class.
    return activityState != null ? activityState.state : ActivityState.State.REMOVE;
  }

  public static synchronized void resume(Activity activity)
  {
    ActivityState activityState = states.get(activity.hashCode());
    if (activityState != null)
    {
      ActivityState.State newState = ActivityState.State.ACTIVE;
      activityState.state = newState;
    }
  }

  /**
   * finish only asks each activity to close. Each activity's later remove call from onDestroy
   * finds nothing, because the map is already cleared.
   */
  public static synchronized void finishAll() {
    int num_objects = states.size();
    for (int i = 0; i < num_objects; i++) {
        states.valueAt(i).activity.finish();
    }
    if (AppUtils.subAccounts != null){
        AppUtils.subAccounts.clear();
    }
    if (AppUtils.devicesByGroup != null) {
        AppUtils.devicesByGroup.clear();
    }
    if (AppUtils.deviceStatesByGroup != null){
        AppUtils.deviceStatesByGroup.clear();
    }
    if (AppUtils.devicesByImei != null){
        AppUtils.devicesByImei.clear();
    }

    states.clear();
  }

  public static class ActivityState
  {
    public Activity activity;
    public int id;
    public State state;

    public enum State
    {
      ACTIVE,
      STOP,
      DESTROY,
      REMOVE
    }
  }
}
