/*
 * Checks that a batch's final task runs once, when its own batch ends, and that a later batch
 * queued without a final task does not run it again.
 */
package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadSerializerTest
{
	/** Enqueues under the lock and returns the batch's control thread, to be joined. */
	private static Thread enqueue(ThreadSerializer serializer, Runnable task, Runnable last)
	{
		// The enqueue and the read of controlThread happen inside one synchronized block on the
		// serializer's lock.
		synchronized (serializer.getLock()) {
			if (last == null) serializer.enqueue(task);
			else serializer.enqueue(task, last);
			return serializer.controlThread;
		}
	}

	@Test
	void finalTaskRunsOnlyAtTheEndOfItsOwnBatch() throws InterruptedException
	{
		ThreadSerializer serializer = new ThreadSerializer();
		AtomicInteger finals = new AtomicInteger();
		enqueue(serializer, () -> {}, finals::incrementAndGet).join(5000);
		assertEquals(1, finals.get());
		// The second batch has no final task, so the count must stay at 1.
		enqueue(serializer, () -> {}, null).join(5000);
		assertEquals(1, finals.get());
	}
}
