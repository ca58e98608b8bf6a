/*
 * Stand-in plumbing for the Bluetooth devices these machines can't have: the socket side of a
 * stand-in device. Each connection gets a reader thread; everything sent to the app goes out from
 * one long-lived writer thread, since a pipe breaks once the thread that last wrote to it ends.
 * The socket's pipe wakes its reader only on a flush, which the app never does, so the writer
 * thread also wakes the reader every 2 ms, as bytes on a socket would.
 */
package com.solralio.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public abstract class StandInPeer implements StandInBluetoothDevice.Peer {
    private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, getClass().getSimpleName() + " writer");
        thread.setDaemon(true);
        return thread;
    });
    private volatile OutputStream toApp;

    @Override
    public void attach(InputStream fromApp, OutputStream toApp) {
        this.toApp = toApp;
        ScheduledFuture<?> wake = writer.scheduleWithFixedDelay(() -> {
            synchronized (fromApp) {
                fromApp.notifyAll();
            }
        }, 2, 2, TimeUnit.MILLISECONDS);
        Thread reader = new Thread(() -> {
            read(fromApp);
            wake.cancel(false);
        }, getClass().getSimpleName() + " reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(InputStream fromApp) {
        byte[] buffer = new byte[1024];
        while (true) {
            int count;
            try {
                count = fromApp.read(buffer);
            } catch (IOException e) {
                // The app thread that wrote last has ended; the next write comes from another one.
                pause(10);
                continue;
            }
            if (count < 0) {
                return; // the app closed the socket
            }
            received(Arrays.copyOf(buffer, count));
        }
    }

    /** Handles bytes the app sent, on the connection's reader thread. */
    protected abstract void received(byte[] bytes);

    /** Sends bytes to the app over the current connection. */
    protected void send(byte[] bytes) {
        OutputStream out = toApp;
        writer.execute(() -> {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // the app closed this connection
            }
        });
    }

    /**
     * Waits on the lock, which is notified whenever what it guards changes, until find gives a
     * result; null if none came within timeoutMillis.
     */
    static <T> T waitFor(Object lock, Supplier<T> find, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            T found = find.get();
            while (found == null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                found = find.get();
            }
            return found;
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
