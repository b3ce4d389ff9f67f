// Stand-in for androidx.core.content.FileProvider (not served here): only the members this app calls, on android.content.ContentProvider. It serves, read-only, the files under the roots of the provider's android.support.FILE_PROVIDER_PATHS xml.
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
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    private static final Map<String, Map<String, File>> ROOTS_BY_AUTHORITY = new HashMap<>();

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        String bestName = null;
        String bestRoot = null;
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String rootPath = canonical(root.getValue());
            if ((path.equals(rootPath) || path.startsWith(rootPath + "/"))
                    && (bestRoot == null || rootPath.length() > bestRoot.length())) {
                bestName = root.getKey();
                bestRoot = rootPath;
            }
        }
        if (bestName == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String relative = path.substring(Math.min(bestRoot.length() + 1, path.length()));
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(bestName) + '/' + Uri.encode(relative, "/")).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = fileFor(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
            if (mime != null) {
                return mime;
            }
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
        throw new UnsupportedOperationException("No external deletes");
    }

    /** The file a content Uri of this provider names: its first segment is a root's name, the rest the path under it. */
    private File fileFor(Uri uri) {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        if (split < 0) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File root = roots(getContext(), uri.getAuthority()).get(Uri.decode(path.substring(1, split)));
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file = new File(canonical(new File(root, Uri.decode(path.substring(split + 1)))));
        String rootPath = canonical(root);
        if (!file.getPath().equals(rootPath) && !file.getPath().startsWith(rootPath + "/")) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    /** Root name to directory, read from the provider's paths xml. */
    private static synchronized Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = ROOTS_BY_AUTHORITY.get(authority);
        if (roots != null) {
            return roots;
        }
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        roots = new HashMap<>();
        try (XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS)) {
            if (in == null) {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = null;
                switch (in.getName()) {
                    case "files-path":
                        base = context.getFilesDir();
                        break;
                    case "cache-path":
                        base = context.getCacheDir();
                        break;
                    case "external-path":
                        base = Environment.getExternalStorageDirectory();
                        break;
                    case "external-files-path":
                        base = context.getExternalFilesDir(null);
                        break;
                    case "external-cache-path":
                        base = context.getExternalCacheDir();
                        break;
                }
                String name = in.getAttributeValue(null, "name");
                String path = in.getAttributeValue(null, "path");
                if (base != null && name != null) {
                    roots.put(name, path != null ? new File(base, path) : base);
                }
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        }
        ROOTS_BY_AUTHORITY.put(authority, roots);
        return roots;
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }
}
