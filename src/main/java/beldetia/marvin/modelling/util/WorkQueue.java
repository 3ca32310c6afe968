/*
 * Runs a batch of queued callbacks once, passing null for both arguments. Work is appended with
 * addWork while idle. invokeWorks then drains the list from the front, either on the calling
 * thread or across new threads that all pull from the same list. It returns only after the list is
 * empty and every thread has finished. The running flag refuses adds and a second start while a
 * run is in progress.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

import java.util.LinkedList;

public class WorkQueue {

    private LinkedList works = new LinkedList();
    private int capacity = 0;
    private int running = 0;

    public WorkQueue(int capacity) {
        this.capacity = capacity;
    }

    public WorkQueue() {
    }

    /**
     * Workers remove items only through here. Synchronization hands each callback to exactly one
     * thread, and null tells a worker the list is drained.
     */
    synchronized CallbackIface takeWork() {
        if (works.isEmpty()) return null;
        return (CallbackIface) works.removeFirst();
    }

    public void addWork(CallbackIface ci) {
        if (running == 1) {
            System.err.println("ERROR: Work cannot be added while worker threads running");
            return;
        }
        works.addLast(ci);
    }

    public void invokeWorks(int nThreads) {
        if (running == 1) {
            System.err.println("ERROR: Worker threads already running.");
            return;
        }

        // A zero or negative thread count runs every callback on the caller's thread.
        if (nThreads <= 0) {
            running = 1;

            while (!works.isEmpty()) {
                CallbackIface ci = (CallbackIface) works.removeFirst();
                ci.callback(null, null);
            }

            running = 0;
        } else {
            running = 1;

            Thread[] t = new Thread[nThreads];

            for (int i = 0; i < nThreads; i++) {
                t[i] = new Thread() {
                    public void run() {
                        Object result = null;
                        CallbackIface ci;

                        while ((ci = takeWork()) != null) {
                            ci.callback(null, null);
                        }
                    }
                };
                t[i].start();
            }

            for (int i = 0; i < nThreads; i++) {
                try {
                    t[i].join();
                } catch (InterruptedException e) {
                    System.err.println("InterruptedException caught.");
                    i = 0;
                }
            }
            running = 0;
        }
    }
}
