/*
 * Holds back a channel's inbound messages and outbound writes until data flow is resumed, and
 * discards all traffic once the channel is marked closing. It starts in buffering mode. While
 * buffering, reads go to a FIFO queue, flush requests are only recorded, and read-complete events
 * are dropped. Writes go to a netty PendingWriteQueue whenever the channel is not closing.
 * resumeDataFlow writes the queued data, flushes if a flush was recorded, and then replays the
 * queued reads in order. channelInactive releases any unread messages and fails any pending
 * writes, so no queued message outlives the channel.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.PendingWriteQueue;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.log4j.Logger;

/** Controls the handling of input and output.
 * <p>
 * As each connection is established the IOController begins buffering
 * input and output data until the connection is determined to be valid
 * for data exchange.
 * <p>
 * Once the channel is closing, outgoing data is discarded and its 
 * senders are failed with an exception describing the channel closure.
 * <p>
 * Data flow caching uses netty pending write queues to cache outgoing
 * data and simple FIFO queues to cache incoming data. */
class IOController {
    private static final Logger log = Logger.getLogger(IOController.class);
    
    /**
     * Thin wrapper so the factory can hand out a substitute queue in place of PendingWriteQueue.
     */
    static class WriteQueue {
        private final PendingWriteQueue queue;
        
        WriteQueue(ChannelHandlerContext ctx) {
            this.queue = new PendingWriteQueue(ctx);
        }
        
        // @see 'class PendingWriteQueue'
        public void add(Object msg, ChannelPromise promise) {
            queue.add(msg, promise);
        }

        // @see 'class PendingWriteQueue'
        public void removeAndWriteAll() {
            queue.removeAndWriteAll();
        }

        // @see 'class PendingWriteQueue'
        public boolean isEmpty() {
            return queue.isEmpty();
        }
        
        // @see 'class PendingWriteQueue'
        public void removeAndFailAll(Throwable cause) {
            queue.removeAndFailAll(cause);
        }
    }
    
    /**
     * The factories are taken through the second constructor, so other queue implementations can
     * be supplied.
     */
    static class WriteQueueFactory {
        WriteQueue create(ChannelHandlerContext ctx) {
            return new WriteQueue(ctx);
        }
    }
    
    static class ReadQueueFactory {
        Queue<Object> create() {
            // Small initial capacity; ArrayDeque grows as more messages arrive while buffering.
            return new ArrayDeque<Object>(2);
        }
    }
    
    private final WriteQueueFactory writeQueueFactory;
    private final ReadQueueFactory readQueueFactory;
    
    // Queue used to cache received data records while buffering. 
    private Queue<Object> readQueue;
    
    // Queue used to cache outgoing data while buffering. 
    private WriteQueue writeQueue;
    
    
    /**
     * Set to true in the constructor, so data that arrives before the first resumeDataFlow is held
     * back.
     */
    private boolean buffering;
    private boolean closing;
    private boolean needsFlush;
    
    /**
     * Created on the first write discarded while closing and reused to fail every later discarded
     * write.
     */
    private DiscardedWriteException closingWriteError;
    
    
    IOController() {
        this(new WriteQueueFactory(), new ReadQueueFactory());
    }
    
    IOController(WriteQueueFactory writeQueueFactory, ReadQueueFactory readQueueFactory) {
        // Ensure non-null.
        writeQueueFactory.getClass();
        readQueueFactory.getClass();
        
        this.writeQueueFactory = writeQueueFactory;
        this.readQueueFactory = readQueueFactory;
        
        this.buffering = true;
    }
    
    boolean isClosing() {
        return closing;
    }
    
    void setClosing(boolean closing) {
        this.closing = closing;
    }
    
    boolean isBuffering() {
        return buffering;
    }
    
    void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }
    
    boolean isNeedsFlush() {
        return needsFlush;
    }
    
    void setNeedsFlush(boolean needsFlush) {
        this.needsFlush = needsFlush;
    }
    
    void setReadQueue(Queue<Object> readQueue) {
        this.readQueue = readQueue;
    }
    
    void setWriteQueue(WriteQueue writeQueue) {
        this.writeQueue = writeQueue;
    }
    
    
    public void write(
            ChannelHandlerContext ctx,
            Object msg,
            ChannelPromise promise) throws Exception {
        
        // A closing channel takes no more output: the message is released because it goes nowhere,
        // and the sender's promise fails.
        if (closing) {
            ReferenceCountUtil.safeRelease(msg);
            
            if (closingWriteError == null) {
                Channel ch = ctx.channel();
                String fmsg = "discarding outgoing data on closing insecure channel:" +
                        " ch=%s local=%s remote=%s";
                fmsg = String.format(fmsg,
                        ch.id(), ch.localAddress(), ch.remoteAddress());
                closingWriteError = new DiscardedWriteException(fmsg);
            }
            
            promise.setFailure(closingWriteError);
        }
        else {
            // Writes are queued even when not buffering. They reach the next handler only when
            // flush or resumeDataFlow calls removeAndWriteAll.
            getWriteQueue(ctx).add(msg, promise);
        }
    }
    
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (closing) {
            // The message is dropped here, so its reference count is released to avoid leaking
            // buffers.
            ReferenceCountUtil.safeRelease(msg);
            if (log.isDebugEnabled()) {
                Channel ch = ctx.channel();
                String fmsg = "Discarding incoming data on closing insecure channel:" +
                        " ch=%s local=%s remote=%s";
                fmsg = String.format(fmsg,
                        ch.id(), ch.localAddress(), ch.remoteAddress());
                log.debug(fmsg);
            }
        }
        else if (buffering) {
            // Queued in arrival order; flushQueuedReads fires them downstream when data flow
            // resumes.
            getReadQueue().offer(msg);
        }
        else {
            ctx.fireChannelRead(msg);
        }
    }
    
    public void flush(ChannelHandlerContext ctx) throws Exception {
        if (buffering) {
            // Nothing is written while buffering; the recorded flag makes flushQueuedWrites flush
            // once on resume.
            needsFlush = true;
        }
        else {
            getWriteQueue(ctx).removeAndWriteAll();
            ctx.flush();
        }
    }
    
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Swallowed while buffering; flushQueuedReads fires a single read-complete after replaying
        // the queued reads.
        if (!buffering) {
            ctx.fireChannelReadComplete();
        }
    }
    
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Queued reads will never be delivered, so each one is released.
        if (readQueue != null) {
            Object msg = null;
            while ((msg = readQueue.poll()) != null) {
                ReferenceCountUtil.safeRelease(msg);
            }
        }
        
        // Fails every queued write so that each sender's promise completes instead of staying
        // pending.
        if (writeQueue != null && !writeQueue.isEmpty()) {
            Channel ch = ctx.channel();
            String text = "pending write discarded by inactive channel:" +
                    " ch=%s local=%s remote=%s";
            text = String.format(text, 
                    ch.id(), ch.localAddress(), ch.remoteAddress());
            DiscardedWriteException e = new DiscardedWriteException(text);
            writeQueue.removeAndFailAll(e);
        }
        
        // Forwarded only after the queues are emptied, so later handlers see an inactive channel
        // with nothing left pending here.
        ctx.fireChannelInactive();
    }
    
    public void closeInsecureChannel(ChannelHandlerContext ctx) {
        // Set before closing, so reads and writes that arrive while the close runs are discarded.
        closing = true;
        ctx.channel().close();
    }
    
    public void pauseDataFlow(ChannelHandlerContext ctx) {
        buffering = true;
        // Turning off auto-read stops new socket reads; messages already on their way are still
        // queued by channelRead.
        ctx.channel().config().setAutoRead(false);
    }
    
    public void resumeDataFlow(ChannelHandlerContext ctx) {
        buffering = false;
        ctx.channel().config().setAutoRead(true);
        
        // Writes go first, then reads. buffering is already false, so a reply written during
        // replay goes through flush directly.
        flushQueuedWrites(ctx);
        flushQueuedReads(ctx);
    }
    
    
    private void flushQueuedReads(ChannelHandlerContext ctx) {
        if (readQueue != null) {
            Object msg = null;
            int flushed = 0;
            while ((msg = readQueue.poll()) != null) {
                ++flushed;
                ctx.fireChannelRead(msg);
            }
            // Only one read-complete is fired after the batch. For example, three queued messages
            // give three reads and then one read-complete; an empty queue gives no event.
            if (flushed > 0) {
                ctx.fireChannelReadComplete();
            }
            // Dropped after replay; a later buffering period gets a new queue from the factory.
            readQueue = null;
        }
    }
    
    private void flushQueuedWrites(ChannelHandlerContext ctx) {        
        // Write any queued data; flush only if a flush was requested
        // while buffering.
        getWriteQueue(ctx).removeAndWriteAll();
        
        if (needsFlush) {
            needsFlush = false;
            ctx.flush();
        }
    }

    private WriteQueue getWriteQueue(ChannelHandlerContext ctx) {
        // Created on first use and kept for the life of the controller, including the
        // channelInactive cleanup.
        if (writeQueue == null) {
            writeQueue = writeQueueFactory.create(ctx);
        }
        
        return writeQueue;
    }

    private Queue<Object> getReadQueue() {
        if (readQueue == null) {
            readQueue = readQueueFactory.create();
        }
        
        return readQueue;
    }
}
