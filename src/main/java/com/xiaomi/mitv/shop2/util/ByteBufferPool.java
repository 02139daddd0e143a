/*
 * Keeps a bounded queue of preallocated ByteBuffers: the constructor fills it with aMaxBufferCnt
 * buffers of aBufferSize bytes, take blocks until one is free, and put returns one. When the
 * blocking put throws, the buffer waits in a side queue and a Runnable posted to the Handler moves
 * it back later. new Handler() binds to the constructing thread's Looper, so that thread must have
 * one.
 */
package com.xiaomi.mitv.shop2.util;

import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ByteBufferPool {

    LinkedBlockingQueue<ByteBuffer> mBufferPool;
    ConcurrentLinkedQueue<ByteBuffer> mReturnedBufferPool = new ConcurrentLinkedQueue<ByteBuffer>();

    Handler mHandler = new Handler();
    Runnable mBufferReturner = new Runnable() {

        @Override
        public void run() {
            while (!mReturnedBufferPool.isEmpty()) {
                // Peek first and poll only after put succeeds, so a buffer leaves the side queue
                // only once it is back in the pool.
                ByteBuffer dldBuffer = mReturnedBufferPool.peek();
                try {
                    mBufferPool.put(dldBuffer);
                    mReturnedBufferPool.poll();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    public ByteBufferPool(int aBufferSize, int aMaxBufferCnt) {
        mBufferPool = new LinkedBlockingQueue<ByteBuffer>(aMaxBufferCnt);

        for (int i = 0; i < aMaxBufferCnt; i++) {
            mBufferPool.add(ByteBuffer.allocate(aBufferSize));
        }
    }

    public ByteBuffer take() throws InterruptedException {
        return mBufferPool.take();
    }

    public void put(ByteBuffer aBuffer) {
        try {
            mBufferPool.put(aBuffer);
        } catch (Exception e) {
            mReturnedBufferPool.add(aBuffer);
            mHandler.post(mBufferReturner);
        }
    }

    public int size() {
        return mBufferPool.size();
    }
}
