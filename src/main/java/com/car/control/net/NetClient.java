/*
 * Keeps a TCP connection to the configured host and port on two threads. start launches the write
 * thread, which connects with up to ten retries, then starts the read thread and sends queued
 * strings as they arrive. The read thread parses header blocks with Request.parse and turns REQ
 * commands, TIPS and RESULT items into Listener calls, all made on that thread. The queue doubles
 * as the lock and wait monitor for closed; requestExit and closeStreams set closed, empty the
 * queue and wake the writer, and closing the socket makes any blocked read fail so both threads
 * end.
 */
package com.car.control.net;

import android.util.Log;

import com.car.common.model.Item;
import com.car.control.util.NetworkListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;

public class NetClient {
    /**
     * Static, so failures are counted across all NetClient instances; it is reset on success or
     * after giving up.
     */
    private static int connectAttempts = 0;

    public NetClient(NetworkListener.ServerConfig config, Listener listener) {
        this.config = config;
        this.listener = listener;
    }
    public static interface Listener {
        void onStart();
        void onQuit();
        void onTips(String tips);
        void onResult(ArrayList<Item> items);
        void onConnectFailed();
        void onProgress(boolean visible);
        void onBegin();
        void onEnd();
    }

    NetworkListener.ServerConfig config;
    Listener listener;

    /**
     * Strings waiting for the write thread; also the monitor the writer waits on and the lock
     * under which closed is set.
     */
    private LinkedList<String> queue = new LinkedList<String>();
    private final StringBuffer buffer = new StringBuffer(256);

    private Socket socket;
    OutputStream output;
    InputStream input;
    
    /**
     * Once set, every loop stops, and IO errors that follow are expected, so they are not logged
     * as warnings.
     */
    boolean closed;

    public void start() {
        // Only the writer starts here; it connects first and then starts the reader.
        new WriteThread().start();
    }

    final class ReadThread extends Thread {
        public void run() {
            try {
                readLoop();
            } catch (IOException e) {
                if (!closed) Log.w("NetClientImpl", "Input IO error:", e);
            } catch (Exception e) {
                Log.w("NetClientImpl", "Input error:", e);
            } finally {
                Log.d("NetClientImpl", "InThread exited.");
                // When this thread ends on its own, closing the socket and notifying the queue
                // also stops the write thread.
                closeStreams();
            }
        }
    }
    
    final class WriteThread extends Thread {
        public void run() {
            try {
                connect();
                // The reader needs input, which connect assigns; if connect gave up, closed is
                // already set and no reader runs.
                if (!closed) new ReadThread().start();

                // writeLoop returns only once closed is set, so this loop ends with the client.
                while (!closed) {
                    writeLoop();
                }
            } catch (IOException e) {
                if (!closed) Log.w("NetClientImpl", "Run error:", e);
            } catch (Exception e) {
                Log.w("NetClientImpl", "Run error:", e);
            } finally {
                Log.d("NetClientImpl", "OutThread exited.");
                closeStreams();
            }
        }
    }
    
    private void connect() {
        for (;;) {
            if (closed) break;

            try {
                // Assigned before it connects, so requestExit can close it meanwhile.
                socket = new Socket();
                socket.connect(new InetSocketAddress(config.host, config.port));

                socket.setTcpNoDelay(true); //禁用合并包功能.
                output = socket.getOutputStream();
                input = new BufferedInputStream(socket.getInputStream());

                connectAttempts = 0; //连接成功，清除计数.
                break;
            } catch (Exception e) {
                connectAttempts++;
                Log.d("NetClientImpl", "Connect to " + config.host + ":" + config.port + " failed:" + e.toString() + " sConnectTimeOut = " + connectAttempts);

                // Ten attempts, a second apart: the tenth failure brings the count to 10, which
                // fails this test, so the client is closed, the count reset and onConnectFailed
                // sent.
                if (connectAttempts < 10) { //若未超过最大次数则重连.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                } else {
                    // Sets closed, so WriteThread skips starting the reader and never enters its
                    // write loop.
                    requestExit();
                    connectAttempts = 0;
                    if (listener != null) {
                        listener.onConnectFailed();
                    }
                    return;
                }
            }
        }
        if (!closed) {
            Log.d("NetClientImpl", "Connect to server ok:" + config.name);
        } else {
            Log.d("NetClientImpl", "Connect to server stopped:" + config.name);
        }
    }

    void writeLoop() throws IOException {
        final byte[] bytes = new byte[1];
        bytes[0] = 10;
        for (;;) {
            String req = null;
            synchronized (queue) {
                while (!closed) {
                    req = queue.poll();
                    if (req != null) break;
                    try {
                        // Waiting inside the while loop rechecks closed and the queue after every
                        // wakeup; interrupts are ignored.
                        queue.wait();
                    } catch (InterruptedException e) {}
                }
            }

            if (closed) break;

            Log.d("NetClientImpl", "-------------Reply-------------\n" + req);
            // Each string is sent as is in UTF-8, with no separator added, and flushed at once;
            // with Nagle's algorithm turned off in connect it leaves without delay.
            output.write(req.getBytes("UTF-8"));
            output.flush();
        }
    }

    void readLoop() throws IOException {
        byte[] buffer = new byte[8192];
        for (;;) {
            // Blocks until a full header block arrives; a closed socket makes readLine throw,
            // which ends this loop.
            Request request = Request.parse(input, buffer);
            if (null == request) break;
            Log.d("NetClientImpl", "----------Request----------\n" + request);
            String cmd = request.getHeader("REQ", "");
            if (cmd.length() > 0)
            {
                // QUIT closes the client before telling the listener, so the next read fails and
                // the thread exits quietly because closed is set.
                if (cmd.equals("QUIT")) {
                    requestExit();

                    if (listener != null) listener.onQuit();

                } else if (cmd.equals("START")) {
                    if (listener != null) listener.onStart();

                } else if (cmd.equals("BEGIN")) {
                    if (listener != null) listener.onBegin();

                } else if (cmd.equals("END")) {
                    if (listener != null) listener.onEnd();

                } else if (cmd.equals("PROGRESS_SHOW")) {
                    if (listener != null) listener.onProgress(true);

                } else if (cmd.equals("PROGRESS_UNSHOW")) {
                    if (listener != null) listener.onProgress(false);
                }
            }

            // One block may carry a command, tips and results together; they are handled in that
            // order.
            String tips = request.getHeader("TIPS", "");
            if (tips.length() > 0)
            {
                if (listener != null) listener.onTips(tips);
            }

            String resultCount = request.getHeader("RESULT", "");
            if (resultCount.length() > 0) {
                ArrayList<Item> array = new ArrayList<Item>();
                // For example RESULT:2 with ITEM0 and ITEM1 gives a two-item list; the loop stops
                // at the first missing ITEMn, so the list can be shorter than the count.
                int count = Integer.valueOf(resultCount);
                for (int i = 0; i < count; ++i) {
                    String item = request.getHeader("ITEM" + i, "");
                    if (item.length() <= 0) break;
                    Item resultItem = Item.fromString(item);
                    array.add(resultItem);
                }
                if (listener != null) {
                    listener.onResult(array);
                }
            }
        }
    }

    public void requestExit() { //可不在当前线程执行.
        Log.d("NetClientImpl", "askExit ...");
        if (closed) return;
        // Closing the socket makes a blocked connect or read in the other threads fail, which is
        // how they are stopped.
        synchronized (queue) {
            closed = true;
            queue.clear();
            queue.notifyAll();
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Exception:", e);
            }
        }
    }
    
    /**
     * Unlike requestExit this also closes both streams; it does nothing if the client is already
     * closed.
     */
    void closeStreams() { //在读写线程退出时执行.
        if (closed) return;
        synchronized (queue) {
            closed = true;
            queue.clear();
            queue.notifyAll();
            try {
                input.close();
                output.close();
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Exception:", e);
            }
        }
    }
}
