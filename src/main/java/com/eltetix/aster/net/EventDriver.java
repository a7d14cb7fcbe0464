/*
 * Runs a single-threaded event loop that joins an NIO Selector over registered channels with a
 * list of immediate callbacks and a time-ordered queue of delayed callbacks. Other threads may add
 * or cancel events under the object's lock, and addEvent wakes a blocked select by writing to a
 * self-pipe whose source end is registered with the same selector. Each pass of loop() drains
 * ready events, checks whether its nesting level was asked to exit, picks a select timeout from
 * pending events, dispatches selected keys to channel callbacks, then moves due events into the
 * ready list. Loops can nest, and channel registration, loop and makeLoopExit must run on the
 * constructing thread.
 */
package com.eltetix.aster.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class EventDriver {

	/**
	 * Holds a callback, its id and an absolute due time in microseconds taken from the millisecond
	 * clock; the time stays 0 for immediate events, e.g. 250 ms added at clock 1000 ms gives
	 * 1,000,000 + 250,000 = 1,250,000.
	 */
	private static class EventState {
		public EventState(Function.IFunc0<Void> func, int tmMsecs, int eventId) {
			func_ = func;
			eventId_ = eventId;
			if (tmMsecs > 0) {
				// Multiplying by 1000L widens to long before the product, so large delays do not
				// wrap as int.
				execTimeUsecs_ = System.currentTimeMillis()*1000 + tmMsecs*1000L;
			}
		}
		public Function.IFunc0<Void> func() { return func_; }
		public long execTimeUsecs() { return execTimeUsecs_; }
		public int eventId() { return eventId_; }
		
		private Function.IFunc0<Void> func_;
		private long execTimeUsecs_ = 0;
		private final int eventId_;
	}
	
	/**
	 * Orders delayed events by due time, and events due at the same microsecond by id, so they run
	 * in the order they were added.
	 */
	private static class EventComparator implements Comparator<EventState> {
		public int compare(EventState s1, EventState s2) {
			if (s1.execTimeUsecs() == s2.execTimeUsecs()) {
				return s1.eventId() - s2.eventId();				
			} else {
				return Long.compare(s1.execTimeUsecs(), s2.execTimeUsecs());
			}
		}		
	}
	
	/**
	 * EventExecuting means the callback is running right now on the loop thread and can no longer
	 * be stopped.
	 */
	public enum EventCancellationStatus {
		EventCancelled,
		EventExecuting,
		// 已经执行了，或者执行一半出错了
		EventNotFound
	}

	public EventDriver() throws IOException {
		this(false);
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
	}

	/**
	 * Records the owner thread used by assertCallingThread, and registers the non-blocking pipe
	 * source for all its valid ops so bytes from writeToPipe make select return.
	 */
	public EventDriver(boolean exceptionsCanUnrollLoop) throws IOException {
		ownerThread_ = Thread.currentThread().getId();
		exceptionsCanUnrollLoop_ = exceptionsCanUnrollLoop;

		selfPipe_.source().configureBlocking(false);
		selfPipe_.source().register(selector_, selfPipe_.source().validOps());
	}

	private void assertCallingThread() {
		if (Thread.currentThread().getId() != ownerThread_) {
			throw new AssertionError("Thread mismatch ("
				+ Thread.currentThread().getId() + ") (" + ownerThread_ + ")");
		}
	}

	/**
	 * Returns at once on a second call, since selfPipe_ is set to null here; it waits until no
	 * addEvent call is counted as in progress before closing the pipe that addEvent writes to.
	 */
	public synchronized void close() throws IOException {
		if (null == selfPipe_) {
			return;
		}
		assert null != selfPipe_.source();
		assert null != selfPipe_.sink();
		assert null != selector_;
		
		while (addEventCalls_.get() > 0) {
			Thread.yield();
		}
		
		selfPipe_.source().close();
		selfPipe_.sink().close();
		selfPipe_ = null;

		selector_.close();
		selector_ = null;
	}

	public void registerChannel(SelectableChannel channel, Function.IFunc1<Void,SelectionKey> callback)
			throws ClosedChannelException {
		// Uses every operation the channel supports as the interest set.
		registerChannel(channel, callback, channel.validOps());
	}

	/**
	 * The key is kept in keyMap_ so unregisterChannel can cancel it; registering the same channel
	 * again replaces its callback and, per NIO, updates the interest set of the existing key.
	 */
	public void registerChannel(SelectableChannel channel,
			Function.IFunc1<Void,SelectionKey> callback, int ops)
			throws ClosedChannelException {
		assert null != selfPipe_ : "EventDriver has been closed";
		
		assertCallingThread();
		channelMap_.put(channel, callback);
		SelectionKey key = channel.register(selector_, ops);
		keyMap_.put(channel, key);
	}

	/**
	 * Cancelling the key makes it invalid, so a key already selected in the current pass is
	 * skipped by the loop instead of reaching a removed callback.
	 */
	public void unregisterChannel(SelectableChannel channel) throws IOException {
		assert null != selfPipe_ : "EventDriver has been closed";
		
		synchronized (this) {
			channelMap_.remove(channel);
			SelectionKey key = keyMap_.get(channel);
			key.cancel();
		}
	}

	/**
	 * Returns a copy, so callers can iterate while channels are registered or removed.
	 */
	public Vector<SelectableChannel> allRegisteredChannels() {
		Vector<SelectableChannel> vec = new Vector<SelectableChannel>();
		for (SelectableChannel channel : channelMap_.keySet()) {
			vec.add(channel);
		}
		return vec;
	}

	/**
	 * When exceptions may not unroll the loop, any Throwable is printed and rethrown as an
	 * AssertionError.
	 */
	public void loop() throws Exception {
		if (exceptionsCanUnrollLoop_) {
			loopInternal();
		} else {
			try {
				loopInternal();
			} catch (Throwable t) {
				t.printStackTrace();
				throw new AssertionError("Unexpected error in loop: "
						+ t.getMessage());
			}
		}
	}

	public void makeLoopExit() {
		makeLoopExit(0);		
	}
	
	/**
	 * A level of zero or less means the innermost running loop, and a level deeper than the
	 * current one is ignored; with two nested loops, makeLoopExit(0) marks level 2 and
	 * makeLoopExit(3) does nothing. The mark is checked only once the ready events are drained.
	 */
	public void makeLoopExit(int nestingLevel) {
		assert null != selfPipe_ : "EventDriver has been closed";

		assertCallingThread();

		if (nestingLevel <= 0) {
			nestingLevel = nestingLevel_;
		}
		if (nestingLevel > nestingLevel_) {
			return;
		}

		terminableNestings_.add(new Integer(nestingLevel));
	}

	public int addEvent(Function.IFunc0<Void> func) throws IOException {
		return addEvent(func, 0);
	}
	
	/**
	 * An immediate event wakes select only when currEvents_ was empty, since a non-empty list
	 * already forces a zero timeout; a delayed event wakes it only when it becomes the earliest,
	 * because the pending timeout must then shrink.
	 */
	public synchronized int addEvent(Function.IFunc0<Void> func, int tmMsecs)
			throws IOException {

		assert null != selfPipe_ : "EventDriver has been closed";
		
		addEventCalls_.incrementAndGet();		
		// incrementAndGet minus one yields the value before the increment, so ids start at 0 and
		// rise by one.
		int eventId = nextEventId_.incrementAndGet() - 1;
		EventState event = new EventState(func, tmMsecs, eventId);
		boolean wakeSelect = false;
		if (tmMsecs > 0) {
			futureEvents_.offer(event);
			eventMap_.put(eventId, event);
			hasFutureEvents_ = true;
			if (futureEvents_.peek() == event) {
				wakeSelect = true;
			}
		} else {
			if (currEvents_.isEmpty()) {
				wakeSelect = true;
			}
			currEvents_.add(event);
			hasCurrEvents_ = true;
		}
		if (wakeSelect) {
			writeToPipe();
		}
		addEventCalls_.decrementAndGet();
		return eventId;
	}

	/**
	 * Looks for the id in turn among executing events, delayed events in eventMap_, currEvents_
	 * and readyEvents_; ids outside 0 to the next unissued id are reported as not found at once.
	 */
	public synchronized EventCancellationStatus cancelEvent(int eventId) {
		assert null != selfPipe_ : "EventDriver has been closed";

		if (executingEventIds_.contains(eventId)) {
			return EventCancellationStatus.EventExecuting;
		}
		
		EventCancellationStatus ret = EventCancellationStatus.EventNotFound;
		if (eventId < 0 || eventId >= nextEventId_.get()) {
			return EventCancellationStatus.EventNotFound;
		}
		if (eventMap_.containsKey(eventId)) {
			EventState event = eventMap_.get(eventId);
			futureEvents_.remove(event);
			if (futureEvents_.isEmpty()) {
				hasFutureEvents_ = false;
			}
			eventMap_.remove(eventId);
			ret = EventCancellationStatus.EventCancelled;
		} else if (!currEvents_.isEmpty()
				&& currEvents_.getFirst().eventId() <= eventId
				&& eventId <= currEvents_.getLast().eventId()) {
			// currEvents_ is appended in rising id order under the lock, so the first/last bounds
			// above skip the scan for ids it cannot hold; breaking right after remove avoids
			// iterating a modified list.
			for (EventState event : currEvents_) {
				if (eventId == event.eventId()) {
					ret = EventCancellationStatus.EventCancelled;
					currEvents_.remove(event);
					break;
				}
			}
		}

		// readyEvents_ is searched last because fetchEventsToExecute moves both immediate and due
		// delayed events there and drops them from eventMap_.
		if (ret == EventCancellationStatus.EventNotFound
				&& !readyEvents_.isEmpty()) {
			for (EventState event : readyEvents_) {
				if (eventId == event.eventId()) {
					ret = EventCancellationStatus.EventCancelled;
					readyEvents_.remove(event);
					break;
				}
			}
		}
		
		return ret;
	}

	public int nestingLevel() {
		return nestingLevel_;
	}

	/**
	 * May move due events into readyEvents_ as a side effect before answering.
	 */
	public boolean hasReadyEvents() {
		assert null != selfPipe_ : "EventDriver has been closed";
		
		if (hasCurrEvents_) {
			return true;
		}
		if (hasFutureEvents_) {
			fetchEventsToExecute();
		}
		return !readyEvents_.isEmpty();
	}

	public long ownerThread() {
		return ownerThread_;
	}

	// The following two functions must be synchronized when used by
	// free threaded applications.

	protected int numCurrentEvents() {
		synchronized (this) {
			return currEvents_.size();
		}
	}

	protected int numFutureEvents() {
		synchronized (this) {
			return futureEvents_.size();
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Private methods
	// //////////////////////////////////////////////////////////////////////////

	private void processChannel(SelectableChannel channel, SelectionKey key)
	throws Exception {
		// Reads up to 512 wake-up bytes from the pipe so the source stops being selected until
		// addEvent writes again.
		if (channel == selfPipe_.source()) {
			ByteBuffer buf = ByteBuffer.allocate(512);
			int ret = selfPipe_.source().read(buf);
			assert ret > 0;
		} else {
			assert channelMap_.keySet().contains(channel) : channel;
			Function.IFunc1<Void,SelectionKey> callback = channelMap_.get(channel);
			callback.invoke(key);
		}
	}

	/**
	 * Moves every immediate event, then pops delayed events in due order until the first one not
	 * yet due; now stays -1 when no delayed events exist, which skips that scan. The clock is read
	 * before taking the lock.
	 */
	private void fetchEventsToExecute() {
		long now = -1;
		if (hasFutureEvents_) {
			now = System.currentTimeMillis()*1000;
		}
		synchronized (this) {
			readyEvents_.addAll(currEvents_);
			hasCurrEvents_ = false;
			currEvents_.clear();
			assert currEvents_.isEmpty();
			if (now >= 0) {
				while (!futureEvents_.isEmpty()) {
					EventState event = futureEvents_.peek();
					if (event.execTimeUsecs() <= now) {
						readyEvents_.add(event);
						futureEvents_.poll();
						eventMap_.remove(event.eventId());
					} else {
						break;
					}
				}
				if (futureEvents_.isEmpty()) {
					hasFutureEvents_ = false;
				}
			}
		}
	}

	/**
	 * Writes one 2-byte char and repeats until a single write takes both bytes.
	 */
	private void writeToPipe() throws IOException {
		int charSz = 2;
		while (true) {
			ByteBuffer buf = ByteBuffer.allocate(charSz);
			buf.putChar('1');
			buf.flip();
			int ret = selfPipe_.sink().write(buf);
			if (ret == charSz) {
				break;
			}
		}
	}

	/**
	 * Returns -1 to block without limit, 0 to poll, or milliseconds until the earliest delayed
	 * event; due at 1,250,000 us with now at 1,100,000 us gives 150,000 us, so 150 ms, and an
	 * overdue event clamps to 0.
	 */
	private long nextSelectTimeout() {
		long ret = -1;
		if (!hasCurrEvents_ && !hasFutureEvents_) {
			return ret;
		}
		long nextEventTimeUsecs = -1;
		synchronized (this) {
			if (!currEvents_.isEmpty()) {
				ret = 0;
			} else if (!futureEvents_.isEmpty()) {
				EventState event = futureEvents_.peek();
				nextEventTimeUsecs = event.execTimeUsecs();
			}
		}
		if (nextEventTimeUsecs >= 0) {
			long timeLeftUsecs = nextEventTimeUsecs
			- System.currentTimeMillis()*1000;
			if (timeLeftUsecs < 0) {
				timeLeftUsecs = 0;
			}
			ret = timeLeftUsecs / 1000;
		}
		return ret;
	}

	/**
	 * Runs one ready event per pass and repeats, so every ready event runs before the exit check
	 * or the next select; the finally block clears this level's exit mark and lowers the level
	 * even when a callback throws.
	 */
	private void loopInternal() throws Exception {
		assertCallingThread();

		try {
			nestingLevel_++;
			while (true) {
				if (!readyEvents_.isEmpty()) {
					EventState event;
					// cancelEvent() may take ready events from another thread
					synchronized (this) {
						event = readyEvents_.size() == 0 ? null : readyEvents_.getFirst();
						if (readyEvents_.size() > 0) {
							readyEvents_.removeFirst();
							// Marking the id as executing lets cancelEvent from another thread
							// report EventExecuting while the callback runs outside the lock.
							executingEventIds_.add(event.eventId());
						}
					}
					if (event == null) {
						continue;
					}
					event.func().invoke();
					synchronized (this) {
						executingEventIds_.remove(event.eventId());
					}
					continue;
				}
				if (terminableNestings_.contains(nestingLevel_)) { 
					return; 
				}
				long nextTimeout = nextSelectTimeout();

				// 让select()检测所有注册过的channel
				if (nextTimeout < 0) {
					selector_.select();
				} else if (nextTimeout == 0) {
					selector_.selectNow();
				} else {
					selector_.select(nextTimeout);
				}

				// 获得select()检测到的所有被选中的channel
				Set<SelectionKey> sk = selector_.selectedKeys();
				Vector<SelectionKey> selectedKeys;
				// The selector never removes keys from its selected set, so they are copied and
				// cleared here; a nested loop started by a callback then does not handle the same
				// keys again.
				synchronized (sk) {
					selectedKeys = new Vector<SelectionKey>(sk);
					sk.clear();
				}

				// 遍历select()选中的channel，依次处理它们
				for (SelectionKey key : selectedKeys) {
					// a callback before may have unregistered this key's channel
					if (key.isValid()) {
						processChannel(key.channel(), key);
					}
				}
				// Events added or come due while select was running are moved to the ready list
				// for the next pass.
				if (hasCurrEvents_ || hasFutureEvents_) {
					fetchEventsToExecute();
				}
			}
		} finally {
			terminableNestings_.remove(nestingLevel_);
			nestingLevel_--;
		}
	}

	/**
	 * Zero while no loop runs; each nested loopInternal call raises it by one.
	 */
	private Integer nestingLevel_ = new Integer(0);	
	private final boolean exceptionsCanUnrollLoop_;	
	private HashSet<Integer> terminableNestings_ = new HashSet<Integer>();
	
	private Selector selector_ = Selector.open();
	private AtomicInteger nextEventId_ = new AtomicInteger(0);	
	private Pipe selfPipe_ = Pipe.open();
	private HashMap<SelectableChannel, Function.IFunc1<Void,SelectionKey>> channelMap_ =
		new HashMap<SelectableChannel, Function.IFunc1<Void,SelectionKey>>();
	private HashMap<SelectableChannel, SelectionKey> keyMap_ =
		new HashMap<SelectableChannel, SelectionKey>();
	
	private AtomicInteger addEventCalls_ = new AtomicInteger(0);
	
	/**
	 * Events waiting to run in order, taken by the loop thread and also removable by cancelEvent
	 * under the lock.
	 */
	private LinkedList<EventState> readyEvents_ = new LinkedList<EventState>();
	private HashSet<Integer> executingEventIds_ = new HashSet<Integer>();
	/**
	 * Holds only delayed events by id, until they come due or are cancelled.
	 */
	private HashMap<Integer, EventState> eventMap_ = new HashMap<Integer, EventState>();
	private PriorityQueue<EventState> futureEvents_ = new PriorityQueue<EventState>(10, new EventComparator());
	private LinkedList<EventState> currEvents_ = new LinkedList<EventState>();
	/**
	 * These flags let the loop and hasReadyEvents skip locking when nothing is pending; they are
	 * read without the lock.
	 */
	private boolean hasFutureEvents_ = false;
	private boolean hasCurrEvents_ = false;	
	
	private long ownerThread_;

}
