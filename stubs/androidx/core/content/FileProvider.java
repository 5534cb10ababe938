// Stand-in for androidx FileProvider (content URIs for the roots in its paths xml), written from this project's callers.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The provider's meta-data android.support.FILE_PROVIDER_PATHS names an xml of
 * {@code <files-path name=".." path=".."/>} and {@code <cache-path .../>} roots.
 * Uris are content://authority/name/relative-path.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";
    private static final HashMap<String, LinkedHashMap<String, File>> rootsByAuthority = new HashMap<>();
    private LinkedHashMap<String, File> roots;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Unlike androidx FileProvider, which throws SecurityException here when the provider is
        // exported or does not grant URI permissions, this stub accepts any declaration.
        super.attachInfo(context, info);
        roots = rootsFor(context, info.authority, info);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        LinkedHashMap<String, File> r = rootsFor(context, authority, null);
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve " + file, e);
        }
        String bestName = null;
        String bestRoot = null;
        for (java.util.Map.Entry<String, File> e : r.entrySet()) {
            String root = e.getValue().getPath();
            if ((path.equals(root) || path.startsWith(root + "/"))
                    && (bestRoot == null || root.length() > bestRoot.length())) {
                bestName = e.getKey();
                bestRoot = root;
            }
        }
        if (bestName == null)
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        String relative = path.length() > bestRoot.length() ? path.substring(bestRoot.length() + 1) : "";
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(bestName) + "/" + Uri.encode(relative, "/")).build();
    }

    private static synchronized LinkedHashMap<String, File> rootsFor(Context context, String authority, ProviderInfo info) {
        // Kept per data folder too: each Robolectric test has its own, in the one JVM.
        String key = authority + ":" + context.getFilesDir();
        LinkedHashMap<String, File> r = rootsByAuthority.get(key);
        if (r != null)
            return r;
        if (info == null)
            info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null)
            throw new IllegalArgumentException("No provider declared for " + authority);
        r = new LinkedHashMap<>();
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), META_DATA)) {
            if (xml == null)
                throw new IllegalArgumentException("Missing " + META_DATA + " meta-data for " + authority);
            int type;
            while ((type = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (type != XmlResourceParser.START_TAG)
                    continue;
                File base = null;
                if (xml.getName().equals("files-path"))
                    base = context.getFilesDir();
                else if (xml.getName().equals("cache-path"))
                    base = context.getCacheDir();
                // Tags other than files-path and cache-path are skipped in this stub, while
                // androidx also maps external-path, external-files-path, external-cache-path and
                // similar roots.
                if (base == null)
                    continue;
                String path = xml.getAttributeValue(null, "path");
                File root = path == null ? base : new File(base, path);
                r.put(xml.getAttributeValue(null, "name"), root.getCanonicalFile());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " for " + authority, e);
        }
        rootsByAuthority.put(key, r);
        return r;
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : roots.get(segments.get(0));
        if (root == null)
            throw new FileNotFoundException("Unknown root in " + uri);
        File file = new File(root, String.join("/", segments.subList(1, segments.size())));
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        if (!file.getPath().startsWith(root.getPath() + "/"))
            throw new SecurityException("Outside the configured root: " + uri);
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the file always opens read-only, whereas androidx
        // FileProvider opens it with the access the mode asks for.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null)
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        java.util.ArrayList<String> cols = new java.util.ArrayList<>();
        java.util.ArrayList<Object> values = new java.util.ArrayList<>();
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols.add(col);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols.add(col);
                values.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(cols.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String ext = name.substring(dot + 1).toLowerCase();
            if (ext.equals("apk"))
                return "application/vnd.android.package-archive";
            String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime != null)
                return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting throws in this stub, unlike androidx FileProvider, which deletes the file
        // behind the URI and returns 1 or 0.
        throw new UnsupportedOperationException("No external deletes");
    }
}
