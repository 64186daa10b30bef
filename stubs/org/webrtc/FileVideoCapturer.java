// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** Plays a Y4M file (4:2:0) frame by frame, from the start again at its end. */
public class FileVideoCapturer extends TimedCapturer {
    private final RandomAccessFile file;
    private final int fileWidth;
    private final int fileHeight;
    private final long dataStart;

    public FileVideoCapturer(String inputFile) throws IOException {
        file = new RandomAccessFile(inputFile, "r");
        String header = file.readLine();
        if (header == null || !header.startsWith("YUV4MPEG2")) {
            file.close();
            throw new IOException("Not a Y4M file: " + inputFile);
        }
        int w = 0;
        int h = 0;
        // Tokens other than W and H, the colour space among them, are skipped, so every file is
        // read as 4:2:0; WebRTC's reader refuses other colour spaces.
        for (String token : header.split(" ")) {
            if (token.startsWith("W")) {
                w = Integer.parseInt(token.substring(1));
            } else if (token.startsWith("H")) {
                h = Integer.parseInt(token.substring(1));
            }
        }
        fileWidth = w;
        fileHeight = h;
        dataStart = file.getFilePointer();
    }

    @Override
    synchronized VideoFrame.Buffer nextBuffer() {
        try {
            String marker = file.readLine();
            if (marker == null) {
                file.seek(dataStart);
                marker = file.readLine();
            }
            if (marker == null || !marker.startsWith("FRAME")) {
                throw new IOException("Y4M frame expected");
            }
            JavaI420Buffer buffer = JavaI420Buffer.allocate(fileWidth, fileHeight);
            read(buffer.getDataY(), fileWidth * fileHeight);
            int chroma = ((fileWidth + 1) / 2) * ((fileHeight + 1) / 2);
            read(buffer.getDataU(), chroma);
            read(buffer.getDataV(), chroma);
            return buffer;
        } catch (IOException e) {
            Logging.e("FileVideoCapturer", "Could not read frame", e);
            return null;
        }
    }

    private void read(ByteBuffer plane, int size) throws IOException {
        byte[] data = new byte[size];
        file.readFully(data);
        plane.put(data);
    }

    @Override
    public void dispose() {
        super.dispose();
        try {
            file.close();
        } catch (IOException e) {
            Logging.e("FileVideoCapturer", "Could not close file", e);
        }
    }
}
