// Stands in for Android's media provider (MediaStore, authority "media"): audio and video rows kept in memory, their
// files under external storage at RELATIVE_PATH/DISPLAY_NAME; selections use =, <>, [NOT] LIKE, AND, OR, ( ) and ? args.
package com.fennomex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|[=()?]|[\\w.]+)");
    private final List<ContentValues> rows = new ArrayList<>();
    private long lastId;
    private List<String> tokens;
    private int at;
    private String[] args;
    private int argAt;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Any table that is not video, images or files included, is stored and later matched as
        // audio here, where the platform keeps each media type apart.
        boolean video = uri.getPathSegments().get(1).equals("video");
        row.put(MediaColumns._ID, ++lastId);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey(MediaColumns.DATE_ADDED))
            row.put(MediaColumns.DATE_ADDED, now);
        if (!row.containsKey(MediaColumns.DATE_MODIFIED))
            row.put(MediaColumns.DATE_MODIFIED, now);
        // as on a device, a file without these tags has them as "<unknown>"
        for (String tag : new String[]{MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM})
            if (row.getAsString(tag) == null)
                row.put(tag, MediaStore.UNKNOWN_STRING);
        if (!row.containsKey(MediaColumns.DATA)) {
            String folder = row.containsKey(MediaColumns.RELATIVE_PATH) ? row.getAsString(MediaColumns.RELATIVE_PATH)
                    : video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC;
            File file = new File(new File(Environment.getExternalStorageDirectory(), folder), row.getAsString(MediaColumns.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            row.put(MediaColumns.DATA, file.getAbsolutePath());
        }
        rows.add(row);
        Uri inserted = Uri.withAppendedPath(uri, String.valueOf(lastId));
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = find(uri, selection, selectionArgs);
        // Pending rows are always left out here, while the platform lets a query ask to include
        // them.
        found.removeIf(row -> Integer.valueOf(1).equals(row.getAsInteger(MediaColumns.IS_PENDING)));
        if (sortOrder != null) {
            Comparator<ContentValues> order = null;
            for (String key : sortOrder.split(",")) {
                String[] words = key.trim().split("\\s+");
                Comparator<ContentValues> c = Comparator.comparing(row -> {
                    Object v = value(row, words[0]);
                    return (Comparable) (v instanceof Number ? (Object) ((Number) v).doubleValue() : v);
                }, Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && words[1].equalsIgnoreCase("DESC"))
                    c = c.reversed();
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        // A null projection, which on a device returns every column, is not handled here.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = value(row, projection[i]);
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = find(uri, selection, selectionArgs);
        for (ContentValues row : found) {
            // as on a device, a new display name renames the file
            if (values.containsKey(MediaColumns.DISPLAY_NAME) && !values.containsKey(MediaColumns.DATA)) {
                File from = new File(row.getAsString(MediaColumns.DATA));
                File to = new File(from.getParentFile(), values.getAsString(MediaColumns.DISPLAY_NAME));
                from.renameTo(to);
                row.put(MediaColumns.DATA, to.getAbsolutePath());
            }
            row.putAll(values);
        }
        if (!found.isEmpty())
            getContext().getContentResolver().notifyChange(uri, null);
        return found.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = find(uri, selection, selectionArgs);
        for (ContentValues row : found)
            new File(row.getAsString(MediaColumns.DATA)).delete();
        rows.removeAll(found);
        if (!found.isEmpty())
            getContext().getContentResolver().notifyChange(uri, null);
        return found.size();
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> found = find(uri, null, null);
        if (found.isEmpty())
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(found.get(0).getAsString(MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The rows of the uri's table (audio or video), or its one row when it ends in an id, that match the selection. */
    private List<ContentValues> find(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        int type = path.get(1).equals("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        Predicate<ContentValues> match = row -> row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE) == type
                && (path.size() < 4 || row.getAsLong(MediaColumns._ID) == Long.parseLong(path.get(3)));
        if (selection != null && !selection.trim().isEmpty()) {
            tokens = new ArrayList<>();
            Matcher m = TOKEN.matcher(selection);
            while (m.lookingAt()) {
                tokens.add(m.group(1));
                m.region(m.end(), selection.length());
            }
            at = 0;
            args = selectionArgs;
            argAt = 0;
            match = match.and(or());
        }
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows)
            if (match.test(row))
                found.add(row);
        return found;
    }

    private Predicate<ContentValues> or() {
        Predicate<ContentValues> p = and();
        while (accept("OR"))
            p = p.or(and());
        return p;
    }

    private Predicate<ContentValues> and() {
        Predicate<ContentValues> p = term();
        while (accept("AND"))
            p = p.and(term());
        return p;
    }

    private Predicate<ContentValues> term() {
        if (accept("(")) {
            Predicate<ContentValues> p = or();
            accept(")");
            return p;
        }
        String column = tokens.get(at++);
        boolean not = accept("NOT");
        // Besides =, <> and LIKE, an operator word such as IS is not evaluated as SQLite would: it
        // acts as <> here.
        String op = tokens.get(at++).toUpperCase();
        String token = tokens.get(at++);
        String arg = token.equals("?") ? args[argAt++]
                : token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
        Pattern like = Pattern.compile(arg.replaceAll("[^%_]+", "\\\\Q$0\\\\E").replace("%", ".*").replace("_", "."),
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return row -> {
            Object v = value(row, column);
            if (v == null)
                return false;
            String s = String.valueOf(v);
            // = and <> compare the values' text here, where SQLite compares a numeric column as a
            // number, so an id of 5 would equal '5.0' there but not here.
            boolean result = op.equals("LIKE") ? like.matcher(s).matches() : s.equals(arg) == op.equals("=");
            return result != not;
        };
    }

    private boolean accept(String token) {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(token)) {
            at++;
            return true;
        }
        return false;
    }

    /** A column of the row; SIZE and DURATION come from the file, as the device's media scanner gives them. */
    private static Object value(ContentValues row, String column) {
        if (row.containsKey(column))
            return row.get(column);
        File file = new File(row.getAsString(MediaColumns.DATA));
        if (column.equals(MediaColumns.SIZE))
            return file.length();
        // Only a readable WAV file gets a duration here; on a device the media scanner gives one
        // for other audio and video formats too.
        if (column.equals(MediaColumns.DURATION)) {
            try {
                Wav wav = file.exists() ? Wav.parse(Files.readAllBytes(file.toPath())) : null;
                return wav == null ? null : wav.durationUs() / 1000;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
