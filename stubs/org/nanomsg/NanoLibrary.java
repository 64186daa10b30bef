// Stand-in for jnano's org.nanomsg.NanoLibrary (JNI to nanomsg): SP PAIR sockets over TCP in Java. See README.
package org.nanomsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * nanomsg's PAIR protocol over TCP, connecting side. Sockets are numbered from 0, the lowest free
 * number first. nn_connect returns at once and a background thread connects (and reconnects every
 * 100 ms after a loss); each side first sends the SP header 00 'S' 'P' 00 00 10 00 00, then each
 * message goes as an 8-byte big-endian length and its bytes. nn_sendbyte blocks until a peer is
 * there; nn_recvbyte blocks until a message comes, and fails once with ECONNRESET when the peer
 * drops the connection (nanomsg itself would only reconnect: a stand-in's simplification, so a
 * box that goes away is noticed).
 */
public class NanoLibrary {
    public int AF_SP = 1;
    public int NN_PAIR = 16;
    public int NN_DONTWAIT = 1;
    public int EBADF = 9;
    public int EAGAIN = 11;
    public int EINVAL = 22;
    public int EPROTONOSUPPORT = 93;
    public int ECONNRESET = 104;

    private static final byte[] HEADER = {0, 'S', 'P', 0, 0, 0x10, 0, 0};
    private static final Map<Integer, PairSocket> SOCKETS = new ConcurrentHashMap<>();
    private static final ThreadLocal<Integer> ERRNO = ThreadLocal.withInitial(() -> 0);

    private static final class PairSocket {
        final LinkedBlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        volatile boolean closed;
        volatile boolean lost;
        Socket connection;
        DataOutputStream out;
    }

    /** Sends the SP header and checks the peer's: how each side of a PAIR connection begins (standin.MT130Box's too). */
    public static void handshake(DataInputStream in, DataOutputStream out) throws IOException {
        out.write(HEADER);
        out.flush();
        byte[] peer = new byte[8];
        in.readFully(peer);
        if (!Arrays.equals(peer, HEADER)) {
            throw new IOException("not an SP PAIR peer");
        }
    }

    /** The next message; a length below 0 or above max ends the connection. */
    public static byte[] readMessage(DataInputStream in, long max) throws IOException {
        long length = in.readLong();
        if (length < 0 || length > max) {
            throw new IOException("bad message length " + length);
        }
        byte[] message = new byte[(int) length];
        in.readFully(message);
        return message;
    }

    /** One message made of the parts, in order. */
    public static void writeMessage(DataOutputStream out, byte[]... parts) throws IOException {
        long length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        out.writeLong(length);
        for (byte[] part : parts) {
            out.write(part);
        }
        out.flush();
    }

    private int fail(int errno) {
        ERRNO.set(errno);
        return -1;
    }

    public int nn_socket(int domain, int protocol) {
        if (domain != AF_SP || protocol != NN_PAIR) {
            return fail(domain != AF_SP ? EINVAL : EPROTONOSUPPORT);
        }
        PairSocket socket = new PairSocket();
        int s = 0;
        while (SOCKETS.putIfAbsent(s, socket) != null) {
            s++;
        }
        return s;
    }

    public int nn_connect(int s, String address) {
        PairSocket socket = SOCKETS.get(s);
        if (socket == null) {
            return fail(EBADF);
        }
        if (address == null || !address.startsWith("tcp://") || address.lastIndexOf(':') < 6) {
            return fail(EINVAL);
        }
        String host = address.substring(6, address.lastIndexOf(':'));
        int port;
        try {
            port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        } catch (NumberFormatException e) {
            return fail(EINVAL);
        }
        Thread connector = new Thread(() -> connectLoop(socket, host, port), "nanomsg " + address);
        connector.setDaemon(true);
        connector.start();
        return 1;
    }

    private static void connectLoop(PairSocket socket, String host, int port) {
        while (!socket.closed) {
            boolean established = false;
            try (Socket tcp = new Socket()) {
                tcp.connect(new InetSocketAddress(host, port), 1000);
                DataOutputStream out = new DataOutputStream(tcp.getOutputStream());
                DataInputStream in = new DataInputStream(tcp.getInputStream());
                handshake(in, out);
                synchronized (socket) {
                    socket.connection = tcp;
                    socket.out = out;
                    socket.notifyAll();
                }
                established = true;
                while (!socket.closed) {
                    socket.inbox.add(readMessage(in, Integer.MAX_VALUE));
                }
            } catch (IOException e) {
                // lost or refused: try again
            } finally {
                synchronized (socket) {
                    socket.lost |= established && !socket.closed;
                    socket.connection = null;
                    socket.out = null;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public int nn_sendbyte(int s, byte[] message, int flags) {
        PairSocket socket = SOCKETS.get(s);
        if (socket == null) {
            return fail(EBADF);
        }
        while (true) {
            synchronized (socket) {
                while (socket.out == null && !socket.closed) {
                    if ((flags & NN_DONTWAIT) != 0) {
                        return fail(EAGAIN);
                    }
                    try {
                        socket.wait(100);
                    } catch (InterruptedException e) {
                        return fail(EBADF);
                    }
                }
                if (socket.closed) {
                    return fail(EBADF);
                }
                try {
                    writeMessage(socket.out, message);
                    return message.length;
                } catch (IOException e) {
                    try {
                        socket.connection.close();
                    } catch (IOException ignored) {
                        // already gone
                    }
                    socket.out = null;
                }
            }
        }
    }

    public byte[] nn_recvbyte(int s, int flags) {
        PairSocket socket = SOCKETS.get(s);
        if (socket == null) {
            fail(EBADF);
            return null;
        }
        try {
            while (!socket.closed) {
                byte[] message = (flags & NN_DONTWAIT) != 0 ? socket.inbox.poll() : socket.inbox.poll(100, TimeUnit.MILLISECONDS);
                if (message != null) {
                    return message;
                }
                if (socket.lost) {
                    socket.lost = false;
                    fail(ECONNRESET);
                    return null;
                }
                if ((flags & NN_DONTWAIT) != 0) {
                    fail(EAGAIN);
                    return null;
                }
            }
        } catch (InterruptedException e) {
            // fall through as closed
        }
        fail(EBADF);
        return null;
    }

    public int nn_close(int s) {
        PairSocket socket = SOCKETS.remove(s);
        if (socket == null) {
            return fail(EBADF);
        }
        synchronized (socket) {
            socket.closed = true;
            try {
                if (socket.connection != null) {
                    socket.connection.close();
                }
            } catch (IOException ignored) {
                // closing anyway
            }
            socket.notifyAll();
        }
        return 0;
    }

    public int nn_errno() {
        return ERRNO.get();
    }

    public String nn_strerror(int errnum) {
        if (errnum == EBADF) {
            return "Bad file descriptor";
        } else if (errnum == EAGAIN) {
            return "Resource temporarily unavailable";
        } else if (errnum == EINVAL) {
            return "Invalid argument";
        } else if (errnum == EPROTONOSUPPORT) {
            return "Protocol not supported";
        } else if (errnum == ECONNRESET) {
            return "Connection reset by peer";
        }
        return "Unknown error " + errnum;
    }
}
