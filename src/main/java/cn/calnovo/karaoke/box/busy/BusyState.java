/*
 * Process-wide singleton that answers whether the box is busy by combining three signals: a
 * playing flag, an optional ActiveChecker and a forced override. Any one of them being set makes
 * isBusy return true. Only the forced flag can be changed from outside, through setForced.
 */
package cn.calnovo.karaoke.box.busy;

import android.os.Handler;
import android.os.Looper;

/**
 * 用于检测当前系统是否空闲
 */
public class BusyState {
  private static volatile BusyState instance;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private ActiveChecker checker;

  private boolean pending = false;

  public boolean isBusy(){
   // Short-circuit evaluation means checkActive, and so the external checker, is queried only when
   // playing is false.
   return playing || checkActive() || forced;
  }

  private BusyState(){

  }
  public static BusyState getInstance(){
    // Double-checked locking: the volatile instance lets the unsynchronized first check see a
    // fully built object, and the second check inside the lock stops two threads from each
    // creating one.
    if (instance == null) {
      synchronized (BusyState.class) {
        if (instance == null) {
          instance = new BusyState();
        }
      }
    }

    return instance;
  }
  private volatile boolean playing = false;
  private volatile boolean forced = false;
  private volatile int stateCode = 0;
  private volatile String reason = null;

  /**
   * With no checker set, this reports inactive rather than failing.
   */
  public boolean checkActive(){
    return checker != null && checker.isActive();
  }
  public void setForced(boolean forced){
      this.forced = forced;
  }
}
