/*
 * Helpers that read text from assets and class resources, resolve the app's working folders, move
 * files between folders, and add, find, rename and delete audio items in MediaStore. Every folder
 * getter goes through getFennoMexFolder, which tries the public Documents directory first and
 * falls back to the app's internal files directory, creating a FennoMex subfolder in either.
 * MediaStore methods branch on the API level: up to R an item is tied to a file path that the app
 * writes itself and stores in DATA, while later versions look items up by TITLE and let MediaStore
 * own the file. copyAudioFile first calls getAudioFileUri to detect an existing item, and may call
 * deleteAudio before inserting a new one.
 */
package com.fennomex.lib.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.fennomex.vengine.util.FileOperations;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class AndroidFileHelper {

    private static final String TAG = "AndroidFileHelper";

    /**
     * Decodes the asset as UTF-8 in chunks of up to 1024 chars into a StringWriter. A missing
     * asset throws IOException from open, before the try block.
     */
    public static String readFile(AssetManager assetManager, String relativeFilePath) throws IOException {
        InputStream ims = assetManager.open(relativeFilePath, AssetManager.ACCESS_BUFFER);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(ims, StandardCharsets.UTF_8));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            // Closing the raw asset stream is enough here, because the reader only wraps it.
            ims.close();
        }
        return writer.toString();
    }

    /**
     * The path is resolved the way Class.getResourceAsStream does it: relative to this class's
     * package, or from the classpath root when it starts with a slash. A null stream is turned
     * into a checked Exception.
     */
    public String readResource(String relativeFilePath) throws Exception {
        InputStream input = this.getClass().getResourceAsStream(relativeFilePath);
        if (input == null)
            throw new Exception("Unable to read file " + relativeFilePath);

        return FileOperations.readFileAsString(input);
    }

    /**
     * Up to R the argument is treated as a file path, and a file Uri is returned only when that
     * file exists. Above R it is matched against the TITLE column instead, and the first matching
     * row's id is appended to the video or audio collection. Returns null when nothing matches.
     */
    public static Uri getAudioFileUri(Context applicationContext, String fullyQualifiedFileName) {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            File f = new File(fullyQualifiedFileName);
            if (f != null && f.exists()) {
                return Uri.fromFile(f);
            } else {
                return null;
            }
        } else {
            String SELECTION = MediaStore.Audio.Media.TITLE + " = ?";

            Cursor cursor = null;
            try {

                cursor = applicationContext.getApplicationContext().getContentResolver()
                        .query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        MediaStore.Audio.Media._ID,
                                        MediaStore.Audio.Media.DISPLAY_NAME,
                                        MediaStore.Audio.Media.MIME_TYPE,
                                },
                                SELECTION,
                                new String[]{
                                        fullyQualifiedFileName
                                },
                                null,
                                null
                        );

                if (cursor != null && cursor.moveToFirst()) {
                    // moveToFirst() returns false if the cursor has 0 rows.
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                    String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                    // The MIME type picks the collection, so "video/mp4" yields a video content
                    // Uri while any other type yields an audio one.
                    if (mime.startsWith("video")) {
                        return AndroidFileHelper.getAudioFileUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    } else {
                        return AndroidFileHelper.getAudioFileUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    }
                }

                return null;
            } finally {
                // The finally block closes the cursor on every path, including the early returns
                // inside the try.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Appends the row id to the collection Uri, so id 42 gives the collection Uri followed by
     * "/42".
     */
    public static Uri getAudioFileUri(Uri uri, long id) {
        return ContentUris.withAppendedId(uri, id);
    }


    /**
     * Returns rootDir/FennoMex, creating it if missing, or null when it is still not writable
     * after setWritable. The mkdirs result is not checked, so a folder that could not be created
     * fails canWrite and yields null.
     */
    private static File getFennoMexWorkingFolder(String rootDir) throws Exception {
        File workingDirectory = null;

        workingDirectory = new File(rootDir, "FennoMex");

        if (!workingDirectory.exists())
            workingDirectory.mkdirs();

        if (!workingDirectory.canWrite()) {
            workingDirectory.setWritable(true);
            if (!workingDirectory.canWrite())
                workingDirectory = null;
        }

        return workingDirectory;

    }

    /**
     * Only builds a File for the subfolder; nothing here creates it. Each call re-resolves the
     * working folder and logs which storage is used.
     */
    public static File getFennoMexTrainingInputFolder(Context applicationContext) throws Exception {

        File appFolder = getFennoMexFolder(applicationContext);
        return new File(appFolder.getAbsolutePath() + "/training-input");
    }


    public static File getFennoMexSampleSongsFolder(Context applicationContext) throws Exception {

        File appFolder = getFennoMexFolder(applicationContext);
        return new File(appFolder.getAbsolutePath() + "/sample-songs");
    }


    public static File getFennoMexDataFolder(Context applicationContext) throws Exception {

        File appFolder = getFennoMexFolder(applicationContext);
        return new File(appFolder.getAbsolutePath() + "/data");
    }

    /**
     * External Documents storage is tried first and internal files storage second; an Exception is
     * thrown only when both attempts return null.
     */
    private static File getFennoMexFolder(Context applicationContext) throws Exception {

        File workingDirectory = getFennoMexWorkingFolder(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOCUMENTS).getPath());
        if (workingDirectory == null) {
            workingDirectory = getFennoMexWorkingFolder(applicationContext.getFilesDir().getPath());

            if (workingDirectory == null)
                throw new Exception("Unable to create a working folder in external or in internal storage. Internal storage path: " + applicationContext.getFilesDir().getPath());
            else
                Log.i(TAG, "Using internal storage for storing temporary files...");
        } else
            Log.i(TAG, "Using external storage for storing temporary files...");

        return workingDirectory;
    }

    /**
     * Only plain files directly inside srcFolder are handled, never subfolders, and names already
     * present in destFolder are skipped. copyFile deletes each source after copying, so this acts
     * as a move. A srcFolder that is not a directory does nothing.
     */
    public static void copyAllFiles(String srcFolder, File destFolder) throws Exception {

        File sourceFolder = new File(srcFolder);

        if (sourceFolder.isDirectory()) {
            File[] files = Objects.requireNonNull(sourceFolder.listFiles());
            for (File srcFile : files) {
                File f = new File(destFolder, srcFile.getName());
                if (srcFile.isFile() && !f.exists())
                    AndroidFileHelper.copyFile(srcFile, destFolder);
            }
        }
    }

    /**
     * Copies until read returns -1. Try-with-resources closes both streams, including the caller's
     * input stream through its buffered wrapper.
     */
    public static void inputStreamToFile(InputStream input, File destFile) throws Exception {

        try (InputStream in = new BufferedInputStream(input); OutputStream out = new FileOutputStream(destFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf, 0, 1024)) >= 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
    }

    /**
     * Overwrites any file of the same name in destFolder, transfers the whole source length in one
     * transferTo call, then deletes srcFile.
     */
    private static void copyFile(File srcFile, File destFolder) throws Exception {

        File f = new File(destFolder, srcFile.getName());
        FileChannel outChannel = null;
        FileChannel inChannel = null;
        try {
            outChannel = new FileOutputStream(f).getChannel();
            inChannel = new FileInputStream(srcFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inChannel.close();
            srcFile.delete();
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * destFolder is created, but each asset is handed to copyAudioFile with
     * deleteExistingFileIfTrue false, so it goes into MediaStore and names that already exist are
     * skipped. Exceptions are logged and rethrown.
     */
    public static void copyAllFilesFromAsset(String srcFolder, File destFolder, AssetManager assetManager, Activity mainActivity) throws Exception {
        try {
            destFolder.mkdirs();
            String files[] = assetManager.list(srcFolder);

            for (String filename : Objects.requireNonNull(files)) {
                try (InputStream in = assetManager.open(srcFolder + "/" + filename)) {
                    AndroidFileHelper.copyAudioFile(mainActivity, in, filename, false);
                }

            }
        } catch (IOException e) {
            Log.e(TAG, "I/O Exception", e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the new item's Uri, or null when an item already exists and deleteExistingFileIfTrue
     * is false. The caller keeps ownership of in, which is not closed here.
     */
    public static Uri copyAudioFile(Context applicationContext, InputStream in, String filename, boolean deleteExistingFileIfTrue) throws Exception {

        ContentResolver resolver = applicationContext.getApplicationContext().getContentResolver();
        ParcelFileDescriptor pfd = null;
        FileOutputStream fos = null;
        Uri existingUri;


        // Up to R, existence is checked by the canonical path of sample-songs/filename; later
        // versions check by title.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            File songsFolder = getFennoMexSampleSongsFolder(applicationContext);
            File outFile = new File(songsFolder, filename);
            existingUri = getAudioFileUri(applicationContext, outFile.getCanonicalPath());
        } else {
            existingUri = getAudioFileUri(applicationContext, filename);
        }

        if (existingUri != null) {
            // Before API 30 deleteAudio matches the full path that DATA holds.
            if (deleteExistingFileIfTrue)
                deleteAudio(applicationContext, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? filename
                        : new File(getFennoMexSampleSongsFolder(applicationContext), filename).getAbsolutePath());
            else
                return null;
        }

        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.MediaColumns.TITLE, filename);
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/raw");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // IS_PENDING 1 hides the new item from other apps while its bytes are written; it
                // is reset to 0 after the copy.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                contentValues.put(MediaStore.Audio.Media.ALBUM, "FennoMexUser");
                contentValues.put(MediaStore.Audio.Media.ARTIST, "FennoMexUser");
            }

            Uri insertedUri = null;
            // Up to API 30 the app writes the file itself and registers its path in DATA. Later
            // versions let MediaStore place it under Music/FennoMex and write through the
            // returned descriptor.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                File songsFolder = getFennoMexSampleSongsFolder(applicationContext);
                File outFile = new File(songsFolder, filename);
                // Opening the stream throws FileNotFoundException if the sample-songs folder does
                // not exist, since this method never creates it.
                fos = new FileOutputStream(outFile);
                contentValues.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
                insertedUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/FennoMex");
                insertedUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
                // The "w" descriptor is opened on the item MediaStore just inserted, and fos
                // writes through it.
                pfd = applicationContext.getContentResolver().openFileDescriptor(insertedUri, "w");
                fos = new FileOutputStream(pfd.getFileDescriptor());
            }

            {
                int len;
                byte[] buf = new byte[1024];
                while ((len = in.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            }
            // Clearing leaves only IS_PENDING in the values, so the following update changes
            // nothing else.
            contentValues.clear();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(insertedUri, contentValues, null, null); // Now it's ready to use externally!
            }

            return insertedUri;
        } finally {
            // fos is closed before the descriptor it writes through.
            if (fos != null)
                fos.close();

            if (pfd != null)
                pfd.close();
        }
    }


    /**
     * Sets DISPLAY_NAME and TITLE to filename. On R and above the update is bracketed by
     * IS_PENDING 1, then 0. On P and below the file on disk is also renamed within its folder and
     * DATA is updated. Returns true only if the disk rename, when done, succeeded and the update
     * touched at least one row.
     */
    public static boolean renameAudio(Context applicationContext, Uri uri, String filename) throws Exception {

        ContentResolver resolver = applicationContext.getApplicationContext().getContentResolver();
        ContentValues contentValues = new ContentValues();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            resolver.update(uri, contentValues, null, null);
            contentValues.clear();
        }

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.MediaColumns.TITLE, filename);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
        }

        boolean fileRenamed = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // api 28 and below: also rename the actual file in the file system.
            File songsFolder = getFennoMexSampleSongsFolder(applicationContext);
            // The item's file is the path in its DATA column.
            File fromFile;
            try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                cursor.moveToFirst();
                fromFile = new File(cursor.getString(0));
            }
            File toFile = new File(fromFile.getParent(), filename);

            fileRenamed = fromFile.renameTo(toFile);

            contentValues.put(MediaStore.MediaColumns.DATA, toFile.getPath());
        }

        // The row is updated even when the disk rename failed; fileRenamed false then makes the
        // result false despite a count of 1.
        int count = resolver.update(uri, contentValues, null, null);
        if (fileRenamed && count > 0)
            return true;

        return false;
    }


    /**
     * True when at least one row was deleted.
     */
    public static boolean deleteAudio(Context applicationContext, Uri uri) {
        ContentResolver resolver = applicationContext.getApplicationContext().getContentResolver();

        int deletedRowcount = resolver.delete(uri, null, null);

        return deletedRowcount > 0;
    }

    /**
     * On R and above this deletes every external audio row whose TITLE equals filename, which can
     * be several rows. Below R, filename must be a full path matched against DATA, and
     * getContentUriForPath picks the volume from that path.
     */
    public static boolean deleteAudio(Context applicationContext, String filename) {
        int deletedRowcount = 0;
        ContentResolver resolver = applicationContext.getApplicationContext().getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Uri uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

            deletedRowcount = resolver.delete(uri, MediaStore.MediaColumns.TITLE + " = ?", new String[]{filename});

        } else {
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(filename);
            deletedRowcount = resolver.delete(uri, MediaStore.MediaColumns.DATA + " = ?", new String[]{filename});
        }

        return deletedRowcount > 0;
    }

}
