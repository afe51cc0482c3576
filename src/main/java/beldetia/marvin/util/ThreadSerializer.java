package beldetia.marvin.util;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Serializes the execution of Runnables: each enqueued Runnable is run in its own
 * thread, one after the other, in the order of their priority values.
 * A control thread starts the queued threads in turn and finally runs the
 * last Runnable, if one was given.
 */
 
public class ThreadSerializer {
	// enqueue modes
	private final static int ENQUEUE           = 0;
	private final static int KICK_FIRST_UNSTARTED = 1;

	Thread controlThread = null;	
	Runnable lastRunnable = null;
	/**
	 * Ordered by CmpThread.compareTo: lower priority values first, ties broken by hash code.
	 */
	private SortedSet threads = null;
	/**
	 * Set to the thread taken off the queue to run. Null means the serializer is idle.
	 */
	private Thread firstThread = null;
	/**
	 * Guards every field. The enqueuer, the control thread and the finished CmpThreads hand off
	 * through wait and notify on this object.
	 */
	Object lock = new Object();

	public void enqueue(Runnable t) {
		synchronized(lock) {
			enqueue(t, Integer.MAX_VALUE, ENQUEUE);
		}
	}

	public void enqueue(Runnable t, Runnable lastRunnable) {
		synchronized(lock) {
			this.lastRunnable = lastRunnable;
			enqueue(t, Integer.MAX_VALUE, ENQUEUE);
		}
	}

	public void enqueue(Runnable t, int priority, Runnable lastRunnable) {
		synchronized(lock) {
			this.lastRunnable = lastRunnable;
			enqueue(t, priority, ENQUEUE);
		}
	}

	public void push(Runnable t, Runnable lastRunnable)  {
		synchronized(lock) {
			this.lastRunnable = lastRunnable;
			enqueue(t, Integer.MAX_VALUE, KICK_FIRST_UNSTARTED);
		}
	}

	/**
	 *
	 * @return the associated lock Object
	 */
	public Object getLock() {
		return lock;
	}

	public void waitFor()  {
		synchronized(lock) {
			// Waits until the queue goes idle. After waking it notifies again, because notify
			// wakes only one waiter and the control thread may also be waiting.
			while (threads!=null && firstThread!=null) {
				try { 
					lock.wait();
				}	catch (InterruptedException e) {
				}
				if (firstThread!=null) lock.notify();
			}
		}
	}

	/**
	 * Creates a CmpThread from the argument Runnable and enqueues with the given priority.
	 * @param t Runnable to execute.
	 * @param priority lower values run first.
	 * @param mode ENQUEUE or KICK_FIRST_UNSTARTED.
	 */
	private void enqueue(Runnable t, int priority, int mode) {
		if (threads==null) threads = new TreeSet();
		Thread th = new CmpThread(this, t, priority);
		// push replaces the lowest-valued unstarted entry with the new one.
		if (mode==KICK_FIRST_UNSTARTED && threads.size()!=0) threads.remove(threads.first());
		threads.add(th);
		if (controlThread==null) {
			// This wakes the enqueuer waiting below, then loops in executeThreads. lastRunnable
			// runs after the lock is released.
			controlThread = new Thread() {
				public void run() {
					Runnable lastTask;
					synchronized(lock) {
						lock.notify();
						executeThreads();
						controlThread = null;
						// the final task belongs to this batch alone
						lastTask = lastRunnable;
						lastRunnable = null;
					}
					if (lastTask!=null) lastTask.run();
				}
			}; // anonymous class
			controlThread.start();
			// The caller holds lock, which is taken by every public entry point. It waits until
			// the control thread has started and released the lock into its own wait.
			try {lock.wait();} catch (InterruptedException e) {e.printStackTrace();}
		}
		if (firstThread==null) threads.remove(firstThread=(Thread)threads.first());
		// The queue can only be empty here when th itself was just taken as firstThread, so th is
		// started directly.
		if (threads.size()==0) th.start();
	}

	final boolean executeThreads() {
		while (true) {
			try {
				// Each wake-up comes from a finished CmpThread or from waitFor. The loop ends on
				// an empty queue, an interrupt, or a thread that was already started.
				lock.wait();
			} catch (InterruptedException e) {
				return false;
			}
			if (threads.size()==0) {
				firstThread = null;
				lock.notify();//will be exec. after exiting the enclosing synch block
				return true;
			}
			firstThread = (CmpThread)threads.first();
			threads.remove(firstThread);
			try { 
				firstThread.start();
			} catch (IllegalThreadStateException e) {
				return true;
			}
		}
	}

	/**
	 * Enhanced wrapper of a Runnable providing comparison to sort threads in the TreeSet
	 * by priority value, lower values first.
	 */
	private static class CmpThread extends Thread implements Comparable {
		
		private Runnable runnable = null;
		private int priority = Integer.MAX_VALUE;
		private final ThreadSerializer serializer;

		public CmpThread(ThreadSerializer serializer, Runnable t, int priority) {
			this.serializer = serializer;
			runnable = t;
			this.priority = priority;
		}

		/**
		 * Executes the enclosed Runnable.
		 * After run() finished a lock=notify() is called which might not be desired.
		 */
		public void run() {
			runnable.run();
			// Wakes the control thread so it can start the next queued thread.
			synchronized(serializer.lock) {
				serializer.lock.notify();
			}
		}

		public int compareTo(Object o) {
			CmpThread target = (CmpThread)o;
			if (target == this) return 0;
			if (priority<target.priority) return -1;
			if (priority>target.priority) return 1;
			// priority tie: order by hash code, never 0 for distinct threads
			if (this.hashCode()<o.hashCode()) return -1;
			return 1;
		}
		
		public String toString() {
			int hashCode = hashCode();
			StringBuffer s = new StringBuffer("CmpThread@");
			s.append(Integer.toHexString(hashCode));
			if (priority != Integer.MAX_VALUE) s.append("[p").append(priority).append(']');
			return s.toString();
		}
		
	} // class CmpThread

} // ThreadSerializer
