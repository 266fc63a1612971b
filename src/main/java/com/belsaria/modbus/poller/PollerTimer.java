package com.belsaria.modbus.poller;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

/**
 *  Class PollerTimer
 *
 * Timer used to trig query in modbus poller.
 */
public class PollerTimer implements Runnable
{
  // Version de la classe
  private static final String version = "Lite Timer Version :1.0.1";


  /**
   * Folds the difference of two time values into the int range. For example, tSeed = 5 and tNew =
   * 2^32 - 3 give 5 - 4294967293 = -4294967288, and adding 2^32 gives 8.
   */
  static public int diff32(long tSeed,long tNew)
  {
  	long result;
  	result=tSeed-tNew;
    if(result> (Modulo32/2))  result=result-Modulo32;
    else
    	 if(result< (-Modulo32/2))  result=result+Modulo32;
    return (int)result;
  }


  /**
   * Engine thread in charge of the timer
   */
  private Thread	engine;

  /**
   * The same event object, with this timer as its source, is passed to every listener on every
   * tick.
   */
  private EventObject       	event        = new EventObject (this);

  /**
   * Event timer source.  It contains the interval between two timer events in milli-seconds
   */
  private long 					timerInterval;

  /**
   * Should we fire event now or after the delay
   */
  private boolean          	fireOnStart;

  /**
   * Registered timer listeners
   */
  private Vector listeners = new Vector();


  /**
   * Timer performance counters
   * It represents run time of each time event execution. (in milli-seconds = ms)
   */
  private int timeRunCurrent;
  private int timeRunMax;
  private int timeRunMin;

  public static final long Modulo32=1L<<32;

  /**
   * Basic constructor.
   *
   * One can set a default timer interval with the setTimerInterval() method
   */
  public PollerTimer() {
	  	// This constructor does not start the thread. The one that takes an interval starts it at
	  	// once and fires immediately.
	  	setTimerInterval (5 * 1000);
  }


	/**
	 * Get an instance of the Lite Timer and start to listen at every x milli-seconds (x = timerInterval)
	 * @param intervalMS : timeout in milli-seconds
	 */
	public PollerTimer (long intervalMS)
	{
		// The interval is clamped to 10 to 600000 ms, e.g. 0 becomes 10 and 1000000 becomes
		// 600000. A change takes effect at the next wait.
		setTimerInterval (intervalMS);
		start ();
	}


	/**
	 * Add an IPollerTimerListener that will be activated when timer time expires.
	 * @param listener : the listener.
	 */
	public void addListener (IPollerTimerListener listener)
	{
		// Listeners may be added or removed from other threads while the timer runs, because
		// dispatch iterates over a clone.
		listeners.addElement (listener);
	}


	/**
	 * remove an IPollTimerListener that will be activated when timer time expires.
	 * @param listener : the listener.
	 */
	public void removeListener (IPollerTimerListener listener)
	{
		listeners.removeElement (listener);
	}


  /**
   * Getting the timer set up
   * @return  the timeo interval in milli-seconds
   */
  public long getTimerInterval() {
	  return (timerInterval);
  }


  /**
   * Setting the timer set up
   *
   * One can set the timer, even if it is already running.
   * @param interval : the timeo interval in milli-seconds
   */
  public void setTimerInterval(long interval) {
	  // Define timer min value
	  timerInterval =  Math.max(Math.min(interval, 600000), 10);
  }


  /**
   * Resets max,  min and current perf counters
   */
  public synchronized void resetPerfCounters() {
	  timeRunCurrent = 0;
	  timeRunMax    = 0;
	  timeRunMin    = 0;
  }


  /**
   *  To mesure performance of listeners reaction to the timer event,
   * the time taken is recorded
   */
  private synchronized void updateStatisticsCounters(long before) {

	  timeRunCurrent = diff32(System.currentTimeMillis(),before);

	  // Zero marks a counter as unset, so a dispatch measured at 0 ms resets the next min. For
	  // example, runs of 3, 0 and 5 ms leave min at 3, then 0, then 5.
	  timeRunMax = timeRunMax == 0 ? timeRunCurrent : Math.max(timeRunMax, timeRunCurrent);

	  timeRunMin = timeRunMin == 0 ? timeRunCurrent : Math.min(timeRunMin, timeRunCurrent);
  }


  /**
   * return the current performance counter of timer
   */
  public int getPerfCounterCurrentTime() {
	  return (timeRunCurrent);
  }


  /**
   * return the  performance counter of timer
   */
  public int getPerfCounterMaxTime() {
	  return (timeRunMax);
  }


  /**
   * return the  performance counter of timer
   */
  public int getPerfCounterMinTime() {
	  return (timeRunMin);
  }


  /**
   * Timer going ON : will fire the timer event at regular interval starting immediately
   */
  public synchronized void start() {
	  start (true);
  }


  /**
   * Timer going ON : will fire the timer event at regular interval
   * @param fireWhenStarting whether the timer will fire event right after it starts.
   */
  public synchronized void start(boolean fireWhenStarting) {

    // Calling start() while the timer is running does nothing, and the new fireWhenStarting value
    // is ignored.
    if (engine == null) {
      fireOnStart = fireWhenStarting;
      engine = new Thread(this);
      engine.setName ("Thread-LiteTimer");
      engine.start();
    }
  }


  /**
   * Timer going OFF and will join previous thread's execution.
   * It will return only when it will be actually stopped
   */
  public void stop() {
  	stop (true);
  }


  public void stop(boolean waitforthread) {

	Thread engineCopy;

	synchronized (this) {
	    engineCopy = engine;
	    // Clearing engine ends the run loop, and notify() wakes a pending wait so the thread exits
	    // without sleeping the full interval.
	    engine = null;
        notify ();
	}

	// Joining is skipped when stop() is called from the timer thread itself, e.g. from a listener,
	// because the thread would wait for itself forever.
	if (waitforthread && engineCopy != null && engineCopy != Thread.currentThread()) {
		// If interrupted, stop() returns without waiting for the thread to end.
		try { engineCopy.join();} catch(InterruptedException e) {};
    }
  }


  /**
   * The implementation of the run method.
   */
  public void run() {

    boolean	bAbort;
    long		time;
    boolean	firsttime;

    firsttime = true;
    // Statistics restart each time a new engine thread runs.
    resetPerfCounters();

    // Until an explicit stop().
    while (engine != null) {
      if(fireOnStart || !firsttime) {

      	// Get current time
      	time = System.currentTimeMillis ();
      	// A tick with no listeners is not counted in the statistics.
      	bAbort = listeners.isEmpty();

      	// Iterating a clone lets listeners attach or detach during dispatch. A listener removed
      	// mid-tick can still receive the current tick.
      	Enumeration e = ((Vector) listeners.clone()).elements();
      	while (e.hasMoreElements()) {
      	  IPollerTimerListener listener = (IPollerTimerListener) e.nextElement();
      	  try {
      	    listener.timerExpired (event);
      	  }
      	  catch (Exception exception) {
              // A failing listener does not stop the others, but the whole tick is left out of the
              // statistics.
              bAbort = true;
      	      System.err.println ("Exception while dispatching timer event: " + exception);
      	  }
      	}

      	// Treatment has been interrupted due to exception
      	if (!bAbort) {
      	  updateStatisticsCounters (time);
      	}
      }
      firsttime=false;
      synchronized(this) {
        // if thread has been stopped by stop, then exit this loop without wait
        if (engine != null) {
			try
			{
				// The wait starts after dispatch ends, so ticks are spaced by dispatch time plus
				// the interval. For example, a 5000 ms interval with a 200 ms dispatch gives about
				// 5200 ms from start to start.
				this.wait(timerInterval);
			}
			catch (InterruptedException ignored)
			{
			}
		}
      }
    }
  }


  /**
   * Method for getting the version of this class.
   *
   * @return String
   */
  public static String getVersion() {
      return (version);
  }
}
