/*
 * Reads one image's bytes from the i.d file at ResourceManager.dataDir + path + "/i.d". As the
 * code reads it, the file holds an unsigned-short count, then count 3-byte big-endian offsets, and
 * at each offset an unsigned-short length followed by that many bytes. The result is a static
 * buffer that is reused and grows to the largest image read. It can be longer than the image, and
 * the next call overwrites it.
 */
package app.data;

import com.garvavia.edu.lltexam.utils.Logger;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 从题库的 i.d 文件读取图片数据
 */
public class ImageManager {
    private static int bufferSize = 2048;
    /**
     * Shared by all calls. Callers must copy or use the bytes before the next readImage.
     */
    private static byte[] buffer = new byte[bufferSize];
    private static ImageManager instance = null;

    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    private ImageManager() {
    }

    public byte[] readImage(int index, String path) {
        FileInputStream fis = null;
        DataInputStream dis = null;

        try {
            fis = new FileInputStream(ResourceManager.dataDir + path + "/i.d");

            dis = new DataInputStream(fis);
            int count = dis.readUnsignedShort();
            // A negative index selects the last image; other indexes wrap, so with count 10 an
            // index of 12 reads image 2. A count of 0 throws ArithmeticException, which is caught
            // and returns null.
            if (index < 0) index = count - 1;
            index %= count;

            int skiplen = index * 3;
            if (dis.skip(skiplen) == 0) {
                Logger.logError("ImageMngr", "getImageData skip failed");
            }
            Logger.logVerbose("ImageMngr", "Read img count = " + count);

            // 3 字节的偏移量，高位在前
            int b1 = dis.readUnsignedByte();
            while (b1 < 0) b1 += 256;
            b1 *= 65536;

            int b2 = dis.readUnsignedByte();
            while (b2 < 0) b2 += 256;
            b2 *= 256;
            b1 += b2;

            int b3 = dis.readUnsignedByte();
            while (b3 < 0) b3 += 256;
            b1 += b3;

            // Offsets count from the file start. Two count bytes, skiplen bytes and three offset
            // bytes are already consumed, hence the -5. For example, index 1 gives skiplen 3, so 8
            // bytes are consumed, and an offset of 100 skips 92.
            dis.skipBytes(b1 - skiplen - 5);
            b1 = dis.readUnsignedShort();
            System.out.println("Read img size = " + b1);
            // 对与数共享，可以增加缓存大小
            if (bufferSize < b1) {
                bufferSize = b1;
                buffer = new byte[bufferSize];
            }
            // A single read may return fewer than b1 bytes; -1 gives no image.
            b2 = dis.read(buffer, 0, b1);
            if (-1 == b2) {
                Logger.logError("ImageMngr", "getImageData read failed");
                dis.close();
                return null;
            }
            dis.close();

            return buffer;
        } catch (IOException ioe) {
            Logger.logError("ImageMngr", "io exception in read image, index=" + index);
            ioe.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("ImageMngr", "getImageData " + e.getMessage());
            return null;
        }
    }
}
