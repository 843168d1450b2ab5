/*
 * Wraps a reentrant lock; each lockWrite must be matched by releaseWrite on the same thread.
 */
package art.library.utils.synchro;

import java.util.concurrent.locks.ReentrantLock;

public class Mutex {
    private final ReentrantLock lock = new ReentrantLock();

    public void lockWrite(){
        lock.lock();
    }

    public void releaseWrite(){
        lock.unlock();
    }
}
