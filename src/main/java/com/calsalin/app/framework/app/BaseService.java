/*
 * Base for services that run work on a fixed pool of five threads and deliver results to
 * registered callbacks on the thread where onCreate built the handler. Each callback is stored
 * under its hashCode. A worker calls sendResult with a result, a request sequence number and that
 * hash code, and ResultHandler finds the matching callback and calls onResult. nextRequestId hands
 * out increasing ids from a static counter shared by all instances, the first being 1001.
 */
package com.calsalin.app.framework.app;

import android.app.Service;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseService
  extends Service
{

  protected static final int THREAD_POOL_SIZE = 5;
  public static final int MSG_RESULT = 0;
  protected ExecutorService executor;
  protected ResultHandler handler;
  protected Map<Integer, ResultCallback> callbacks;
  protected static int requestSeq = 1000;
  
  public Handler getHandler(){
    return handler;
  }
  
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    handler = new ResultHandler(this);
    executor  = Executors.newFixedThreadPool(5);
    // Wrapped with Collections.synchronizedMap, so puts and removes from different threads are
    // serialized.
    callbacks = Collections.synchronizedMap(new HashMap<Integer, ResultCallback>());
  }
  
  
  public interface ResultCallback {
    public abstract void onResult(int seq, Result result);
  }
  
  /**
   * Adding the same callback twice keeps a single entry.
   */
  public void addCallback(ResultCallback callback) {
    callbacks.put(callback.hashCode(), callback);
  }
  
  public void removeCallback(ResultCallback callback) {
    callbacks.remove(callback.hashCode());
  }
  
  
  /**
   * Wraps before overflow: once the counter reaches Integer.MAX_VALUE - 1 it resets to 1000, so
   * the next id is 1001 again.
   */
  public synchronized int nextRequestId() {
    if (requestSeq >= Integer.MAX_VALUE - 1) {
      requestSeq = 1000;
    }
    
    return ++requestSeq;
  }
  
  
  @Override
  public void onDestroy() {
    try {
      // shutdown lets queued tasks finish. Clearing the callbacks means results posted later find
      // no target.
      if (executor != null && ! executor.isShutdown()) executor.shutdown();
      callbacks.clear();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    super.onDestroy();
  }



  static class ResultHandler extends Handler {
    /**
     * A weak reference, so a queued message does not keep a destroyed service alive. Messages that
     * arrive after the service is collected are dropped.
     */
    private final WeakReference<BaseService> serviceRef;
    
    ResultHandler(BaseService service) {
      serviceRef = new WeakReference<BaseService>(service);
    }
    
    @Override
    public void handleMessage(Message msg) {
      BaseService service = serviceRef.get();
      if (service == null) return;
      
      switch (msg.what) {
      case MSG_RESULT:
        for (ResultCallback callback : service.callbacks.values()) {
          // arg1 carries the callback's hashCode and arg2 the request sequence. The first match
          // gets the result and the loop stops.
          if (msg.arg1 == callback.hashCode()) {
            callback.onResult(msg.arg2, (Result) msg.obj);
            break;
          }
        }
        break;
      }
    }
  }

  /**
   * Callable from pool threads: it only builds a message and posts it, so onResult runs on the
   * handler's thread.
   */
  public void sendResult(Result result, int seq, int hashCode) {
    Message msg = getHandler().obtainMessage(BaseService.MSG_RESULT);
    msg.obj = result;
    msg.arg1 = hashCode;
    msg.arg2 = seq;
    getHandler().sendMessage(msg);
  }
}
