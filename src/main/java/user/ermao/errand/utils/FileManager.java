/*
 * Saves and loads one Serializable object per file name inside the app's files directory, using
 * Java object streams. The three methods are synchronized on the class, so a save, load or delete
 * never overlaps another. A null context or name gives null or false. Read and write errors are
 * printed and reported the same way.
 */
package user.ermao.errand.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象缓存：用 Java 序列化把对象存到应用私有目录（context.getFilesDir()）下
 */
public class FileManager {

    /**
     * 读取缓存对象，文件不存在或读取失败时返回 null
     */
    public static synchronized Object getObject(String fileName, Context context) {
        if (context == null || fileName == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // Any failure, including a corrupt file or a changed class, returns null. Callers
            // therefore cannot tell it apart from a missing file.
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存对象（对象须实现 Serializable），成功返回 true
     */
    public static synchronized boolean saveObject(Object object, String fileName, Context context) {
        if (context == null || fileName == null) {
            return false;
        }
        File file = new File(context.getFilesDir(), fileName);
        ObjectOutputStream out = null;
        try {
            // Opening the FileOutputStream empties any earlier content before writeObject runs. A
            // non-Serializable object then throws into the catch and returns false.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除缓存对象，文件不存在也视为成功
     */
    public static synchronized boolean deleteObject(String fileName, Context context) {
        if (context == null || fileName == null) {
            return false;
        }
        File file = new File(context.getFilesDir(), fileName);
        // Because of short-circuiting, a missing file returns true without calling delete.
        // Otherwise the result of delete decides.
        return !file.exists() || file.delete();
    }
}
