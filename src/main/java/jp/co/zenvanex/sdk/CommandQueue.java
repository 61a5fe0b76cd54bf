package jp.co.zenvanex.sdk;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

// Runs commands one at a time on a background thread (network calls stay off the main thread):
// the lowest priority number first, then in the order they came.
class CommandQueue extends BasePushComponent {

	private final AtomicLong sequence = new AtomicLong();
	/**
	 * One thread, and a priority queue that only Entry objects enter, since it compares them.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
			new PriorityBlockingQueue<Runnable>());

	public CommandQueue() {
		// The thread ends when idle, so a queue no longer used holds none.
		executor.allowCoreThreadTimeOut(true);
	}

	public void enqueue(Command command, CommandCallback callback, int priority) {
		// The sequence number keeps arrival order among equal priorities, which the priority queue
		// alone does not.
		executor.execute(new Entry(command.setCallback(callback), priority, sequence.incrementAndGet()));
	}

	private static class Entry extends SafeRunnable implements Comparable<Entry> {
		private final Command command;
		private final int priority;
		private final long order;

		Entry(Command command, int priority, long order) {
			this.command = command;
			this.priority = priority;
			this.order = order;
		}

		@Override
		public void doRun() {
			command.execute();
		}

		@Override
		public int compareTo(Entry other) {
			if (priority != other.priority) {
				// Compared, not subtracted, so extreme priorities cannot overflow into the wrong
				// sign.
				return priority < other.priority ? -1 : 1;
			}
			return order < other.order ? -1 : (order == other.order ? 0 : 1);
		}
	}
}
