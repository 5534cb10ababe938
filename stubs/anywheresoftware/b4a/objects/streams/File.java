// Stand-in for the B4A runtime class File (with its stream wrappers), written from this project's callers.
package anywheresoftware.b4a.objects.streams;

import android.os.Environment;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class File {
    private static java.io.File f(String dir, String name) {
        return name.length() == 0 ? new java.io.File(dir) : dir.length() == 0 ? new java.io.File(name) : new java.io.File(dir, name);
    }

    public static String getDirInternal() { return BA.applicationContext.getFilesDir().toString(); }
    public static String getDirInternalCache() { return BA.applicationContext.getCacheDir().toString(); }
    public static boolean getExternalWritable() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }
    public static boolean Exists(String dir, String name) { return f(dir, name).exists(); }
    public static boolean Delete(String dir, String name) { return f(dir, name).delete(); }
    public static void MakeDir(String parent, String dir) { f(parent, dir).mkdirs(); }
    public static String Combine(String dir, String name) { return f(dir, name).toString(); }
    public static long Size(String dir, String name) { return f(dir, name).length(); }
    public static long LastModified(String dir, String name) { return f(dir, name).lastModified(); }
    public static boolean IsDirectory(String dir, String name) { return f(dir, name).isDirectory(); }

    public static List ListFiles(String dir) throws IOException {
        String[] names = new java.io.File(dir).list();
        if (names == null) throw new IOException(dir + " is not a folder.");
        // Names are sorted here; B4A gives them in the order the file system lists them.
        Arrays.sort(names);
        List l = new List();
        l.Initialize();
        for (String n : names) l.Add(n);
        return l;
    }

    public static void Copy(String dir1, String name1, String dir2, String name2) throws IOException {
        Files.copy(f(dir1, name1).toPath(), f(dir2, name2).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static InputStreamWrapper OpenInput(String dir, String name) throws IOException {
        InputStreamWrapper w = new InputStreamWrapper();
        w.setObject(new FileInputStream(f(dir, name)));
        return w;
    }

    public static OutputStreamWrapper OpenOutput(String dir, String name, boolean append) throws IOException {
        OutputStreamWrapper w = new OutputStreamWrapper();
        w.setObject(new FileOutputStream(f(dir, name), append));
        return w;
    }

    public static class OutputStreamWrapper extends AbsObjectWrapper<OutputStream> {
        public void InitializeToBytesArray(int size) { setObject(new ByteArrayOutputStream(Math.max(size, 32))); }
        public void WriteBytes(byte[] data, int start, int length) throws IOException { getObject().write(data, start, length); }
        public byte[] ToBytesArray() { return ((ByteArrayOutputStream) getObject()).toByteArray(); }
        public void Close() throws IOException { getObject().close(); }
    }

    public static class InputStreamWrapper extends AbsObjectWrapper<InputStream> {
        public void Close() throws IOException { getObject().close(); }
    }
}
