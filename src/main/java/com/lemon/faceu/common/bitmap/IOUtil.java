/*
 * Static file-system and media helpers used around saving photos and videos: choosing save and
 * camera folders, building per-user and temporary folders, naming unique files, and copying,
 * zipping, deleting, reading and writing files. Per-user folders depend on an id kept in the
 * "user" SharedPreferences, so getUserDir, getUserInternalDir and getVideoTmpDir resolve the same
 * hashed folder name for a given user on every call. Saved media reaches the gallery through
 * scanFileToMediaStore. It calls addToMediaStore on a background task, which picks the image or
 * video insert by file extension; the video insert reads the duration through
 * MediaMetadataRetriever. The path-string helpers getFileName, getFileExtension and
 * getFileNameWithoutExtension feed those inserts and the type checks.
 */
package com.lemon.faceu.common.bitmap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IOUtil {
    /**
     * Returns the folder stored in account settings entry 20143 when it is non-empty. Otherwise
     * returns the primary save folder if it already exists on disk, else the fallback one. Nothing
     * is created here.
     */
    public static String getSaveDir(boolean isBeauty) {
        String saveDir = AppContext.getInstance().getAccount().getSettings().getString(20143, "");
        if (TextUtils.isEmpty(saveDir)) {
            // No configured directory: prefer the primary one if it exists
            File primary = new File(AppConfig.primarySaveDir);
            if (primary.exists()) {
                saveDir = primary.getAbsolutePath();
            } else {
                // The fallback path is returned without checking that it exists.
                saveDir = AppConfig.fallbackSaveDir;
            }
        }
        return saveDir;
    }

    /**
     * getCameraDirectory probes these from index 1 upward. A package's position is the case number
     * whose folders get tried, so reordering the array changes which folders are chosen.
     */
    private static final String[] cameraAppPackages = {
            "com.htc",
            "com.meizu.mstore",
            "com.sonyericsson.android.camera",
            "com.yulong.android.settings.backup",
            "com.bbk.account",
            "com.gionee.account"
    };

    /**
     * Picks the first installed package from cameraAppPackages, then returns the first existing
     * folder listed for that case under external storage, or an empty string when none exist. For
     * example, if only the package at index 2 is installed, caseNum is 2 and the result is
     * DCIM/100ANDRO if that folder is present, otherwise "".
     */
    public static String getCameraDirectory(Context context) {
        // Index 0 is never probed; it is the default when no other package is installed
        int caseNum = 0;
        for (int i = 1; i < cameraAppPackages.length; ++i) {
            // getPackageInfo throws when the package is not installed; the throwable is swallowed
            // so probing moves on to the next index.
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(cameraAppPackages[i], 0);
                if (packageInfo != null) {
                    caseNum = i;
                    break;
                }
            } catch (Throwable t) {

            }
        }
        // Each case returns only a folder that exists. A case whose folders are all missing breaks
        // out to the final empty-string return; it never tries another case's folders.
        switch (caseNum) {
            case 0: {
                File dMedia = new File(AppConfig.externalStorageDir, "/DCIM/100MEDIA");
                if (dMedia.exists()) {
                    return dMedia.getAbsolutePath();
                }
            }
            break;
            // Case 1 tries two folders in order, the Camera folder before DCIM.
            case 1: {
                File camera = new File(AppConfig.externalStorageDir, "/Camera");
                if (camera.exists()) {
                    return camera.getAbsolutePath();
                }
                File dcim = new File(AppConfig.externalStorageDir, "/DCIM");
                if (dcim.exists()) {
                    return dcim.getAbsolutePath();
                }
            }
            break;
            case 2: {
                File dro100 = new File(AppConfig.externalStorageDir, "/DCIM/100ANDRO");
                if (dro100.exists()) {
                    return dro100.getAbsolutePath();
                }
            }
            break;
            case 3: {
                File camera = new File(AppConfig.externalStorageDir, "/Camera");
                if (camera.exists()) {
                    return camera.getAbsolutePath();
                }
            }
            break;
            case 4: {
                // Case 4 tries the parent folder before the nested one inside it.
                File photoCamera = new File(AppConfig.externalStorageDir, "/相机");
                if (photoCamera.exists()) {
                    return photoCamera.getAbsolutePath();
                }
                File photo = new File(AppConfig.externalStorageDir, "/相机/照片");
                if (photo.exists()) {
                    return photo.getAbsolutePath();
                }
            }
            break;
            case 5: {
                File dCamera = new File(AppConfig.externalStorageDir, "/照相机/Camera");
                if (dCamera.exists()) {
                    return dCamera.getAbsolutePath();
                }
            }
            break;
            default:
                return "";
        }
        return "";
    }

    /**
     * Builds "beauty_" followed by a 14-digit local timestamp down to the second, with no
     * extension, so two calls within the same second return the same name. Locale.US keeps the
     * digits ASCII whatever the device language.
     */
    public static String generateBeautyFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        final String dateStr = dateFormat.format(new Date(System.currentTimeMillis()));
        StringBuilder sb = new StringBuilder();
        sb.append("beauty_");
        sb.append(dateStr);

        return sb.toString();
    }

    /**
     * Matches the substring anywhere in the name, so names from generateBeautyFileName and any
     * "beauty_ss_" name both count. A null name throws.
     */
    public static boolean isBeautyFile(String fileName) {
        return fileName.contains("beauty_");
    }

    public static boolean isBeautySsFile(String fileName) {
        return fileName.contains("beauty_ss_");
    }

    public static String hashName(String name) {
        return DeviceInfo.hash(name);
    }

    /**
     * Builds the Beauty folder under the app's private data directory and tries to create it; a
     * creation failure is only logged and the path is still returned.
     */
    public static String getInternalBeautyDir() {
        String dataDir = AppContext.getInstance().getContext().getApplicationInfo().dataDir;
        String faceuInternal = dataDir + "/Beauty";
        if (!StringUtils.ensureDir(faceuInternal)) {
            Logger.e("IOUtil", "create app internal directory failed!|dir:" + faceuInternal);
        }
        return faceuInternal;
    }

    /**
     * Returns the id stored under userName in the private "user" preferences. On first use it
     * generates and commits an id, so later calls return the same value; -1 serves as the
     * not-stored marker. commit writes synchronously before returning.
     */
    private static int getOrCreateUserId(Context context, String userName) {
        SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        int id = sp.getInt(userName, -1);
        if (id == -1) {
            id = DeviceInfo.generateId();
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(userName + "", id);
            editor.commit();
        }
        return id;
    }

    /**
     * The folder name is the hash of userName, an underscore and the stored id, e.g. of "u1_42"
     * for user "u1" with id 42, placed under the user data root. The folder is created if needed,
     * and a failure is only logged.
     */
    public static String getUserDir(Context context, String userName) {
        int id = getOrCreateUserId(context, userName);
        String hashedName = DeviceInfo.hash(userName + "_" + id);
        String userDir = AppConfig.userDataRoot + "/" + hashedName;
        if (!StringUtils.ensureDir(userDir)) {
            Logger.e("IOUtil", "create user directory failed! dir:" + userDir);
        }
        return userDir;
    }

    /**
     * Uses the same hashed name as getUserDir but under the internal Beauty folder, so both
     * folders for one user share a name.
     */
    public static String getUserInternalDir(Context context, String userName) {
        int id = getOrCreateUserId(context, userName);
        String hashedName = DeviceInfo.hash(userName + "_" + id);
        String userDir = getInternalBeautyDir() + "/" + hashedName;
        if (!StringUtils.ensureDir(userDir)) {
            Logger.e("IOUtil", "create user directory failed!|+dir:" + userDir);
        }
        return userDir;
    }

    /**
     * Reads the whole file as text in 1024-char chunks using the platform default charset. Any
     * failure, including a missing file, is logged and whatever was read so far is returned. The
     * result may be an empty string but is never null.
     */
    public static String readStringFromFile(String fileName) {
        final int readUnit = 1024;
        File file = new File(fileName);
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[readUnit];
        int read = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            while (true) {
                read = reader.read(buffer);
                if (read == -1) {
                    break;
                }
                sb.append(buffer, 0, read);
            }
        } catch (Exception e) {
            Logger.e("IOUtil", "read file failed, " + fileName + e.getMessage());
        } finally {
            StringUtils.closeQuietly(reader);
        }
        return sb.toString();
    }

    /**
     * Relies on File.renameTo, so a failed rename is only logged and the caller gets no signal.
     */
    public static void renameFile(String oldName, String newName) {
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        if (!oldFile.renameTo(newFile)) {
            Logger.e("IOUtil", "rename file failed, oldname: %s, newName: %s", oldName, newName);
        }
    }

    /**
     * Throws unless the account is ready. Returns the video_tmp subfolder of the user's folder as
     * a path only; unlike the user folder itself, it is not created here.
     */
    public static String getVideoTmpDir() {
        if (!AppContext.getInstance().isAccountReady()) {
            throw new RuntimeException("Account not ready!");
        }
        String userDir = getUserDir(AppContext.getInstance().getContext(), AppContext.getInstance().getAccount().getUid());
        return userDir + "/video_tmp";
    }

    /**
     * Seeded from the clock once, when the class loads, and shared by both unique-file creators.
     */
    static Random random = new Random(System.currentTimeMillis());

    /**
     * Creates dir if needed, then hashes the current time plus a random number below 1,000,000
     * into a name, retrying until no file with that name exists. Only existence is checked; the
     * returned File is not created on disk.
     */
    public static File createUniqueJpgFile(String dir) {
        StringUtils.ensureDir(dir);
        while (true) {
            String filename = System.currentTimeMillis() + "-" + random.nextInt(1000000);
            String name = DeviceInfo.hash(filename);
            File f = new File(dir + "/" + name + ".jpg");
            if (!f.exists()) {
                return f;
            }
        }
    }

    /**
     * Same as createUniqueJpgFile, but ext is appended verbatim after the hash, so callers pass
     * the dot themselves, e.g. ".mp4".
     */
    public static File createUniqueFile(String dir, String ext) {
        StringUtils.ensureDir(dir);
        while (true) {
            String filename = System.currentTimeMillis() + "-" + random.nextInt(1000000);
            String name = DeviceInfo.hash(filename) + ext;
            File f = new File(dir + "/" + name);
            if (!f.exists()) {
                return f;
            }
        }
    }

    /**
     * Streams each listed file into one archive in 2048-byte blocks. Entry names keep only the
     * part after the last slash, so "/a/x.txt" and "/b/x.txt" share a name; putNextEntry then
     * throws and the result is false. Any exception stops the loop and returns false, leaving a
     * partial archive on disk.
     */
    public static boolean zipFiles(String[] files, String zipFileName) {
        boolean success = true;
        try {
            int BUFFER = 2048;
            FileOutputStream fos = new FileOutputStream(zipFileName);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

            byte data[] = new byte[BUFFER];
            for (int i = 0; i < files.length; i++) {
                Logger.v("Compress", "Adding: " + files[i]);
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                zos.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zos.write(data, 0, count);
                }
                origin.close();
            }

            // Closing the zip stream writes the archive's central directory; without it the output
            // is not a readable zip.
            zos.close();

        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Renames from to to and returns the rename result; a null source counts as success with
     * nothing done.
     */
    public static boolean moveFile(File from, File to) {
        if (from != null) {
            boolean result = from.renameTo(to);
            Logger.d("IOUtil", "rename file %s -> %s, result: %b", from.getAbsolutePath(), to.getAbsolutePath(), result);
            return result;
        }
        return true;
    }

    /**
     * Returns at once: the MediaStore insert and the scanner broadcast run on a background task.
     * The app-specific scan_file broadcast below is sent right away on the caller's thread, so its
     * receivers may run before the insert has finished.
     */
    public static void scanFileToMediaStore(final Context context, final String filePath) {
        if (null == context) {
            Logger.e("IOUtil", "scanFileToMediaSotre context is null");
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The insert happens before the scan broadcast. A file whose extension marks it as
                // neither image nor video gets no insert but is still scanned.
                addToMediaStore(context.getContentResolver(), filePath);
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = FileUriUtil.getUriForFile(new File(filePath));
                scanIntent.setData(uri);
                context.sendBroadcast(scanIntent);
            }
        }, "scanFileToMediaStore");
        Intent intent = new Intent("com.lemon.faceu.action.scan_file");
        intent.putExtra("com.lemon.faceu.action.scan_file_key", filePath);
        context.sendBroadcast(intent);
    }

    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Recreates sourceLocation's tree under targetLocation, creating each target folder and
     * copying files with copyFile. The first IOException aborts the copy and leaves what was
     * already copied.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        StringUtils.ensureDir(targetLocation.getPath());

        File[] children = sourceLocation.listFiles();
        for (int i = 0; i < children.length; ++i) {
            if (children[i].isDirectory()) {
                copyDirectory(children[i], new File(targetLocation, children[i].getName()));
            } else {
                copyFile(children[i], new File(targetLocation, children[i].getName()));
            }
        }
    }

    /**
     * Copies in 1024-byte chunks and closes both streams even on failure. Only after that cleanup
     * is the caught IOException rethrown to the caller. An existing output file is overwritten.
     */
    public static void copyFile(File inputFile, File outputFile) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        IOException ioException = null;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            ioException = e;
        } finally {
            StringUtils.closeQuietly(in);
            StringUtils.closeQuietly(out);
        }
        if (ioException != null) {
            throw ioException;
        }
    }

    /**
     * Performs the same copy as copyFile but reports failure as false instead of throwing.
     */
    public static boolean copyFileQuietly(File inFile, File outFile) {
        FileInputStream in = null;
        FileOutputStream out = null;
        IOException ioException = null;
        try {
            in = new FileInputStream(inFile);
            out = new FileOutputStream(outFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            ioException = e;
        } finally {
            StringUtils.closeQuietly(in);
            StringUtils.closeQuietly(out);
        }
        return ioException == null;
    }

    /**
     * Deletes files and subfolders depth first, then removes the folder itself through
     * FileDeleter. A missing path counts as success. If any child cannot be deleted, the remaining
     * children are still tried, but the folder is left in place and false is returned.
     */
    public static boolean deleteDirectory(String directory) {
        boolean haveException = false;
        if (!IOUtil.fileExists(directory)) {
            return true;
        }

        File dir = new File(directory);
        // listFiles gives null when the path is not a readable directory, for example a plain
        // file; then only the final delete is attempted.
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (!deleteDirectory(file.getAbsolutePath())) {
                        Logger.e("IOUtil", "delete file failed: " + file.getPath());
                        haveException = true;
                    }
                } else {
                    if (!file.delete()) {
                        Logger.e("IOUtil", "delete file failed: " + file.getPath());
                        haveException = true;
                    }
                }
            }
        }

        if (!haveException) {
            return FileDeleter.safeDeleteFile(new File(directory));
        }

        return false;
    }

    /**
     * Streams the named asset into destFile in 8192-byte chunks, overwriting it. Returns true only
     * when the whole copy finished; any IOException is logged and gives false.
     */
    public static boolean copyAssetFile(Context context, String assetFileName, String destFile) {
        InputStream in = null;
        OutputStream out = null;
        boolean bRet = false;
        try {
            byte[] buffer = new byte[8192];
            int read;
            in = context.getResources().getAssets().open(assetFileName);
            out = new FileOutputStream(new File(destFile));
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            bRet = true;
        } catch (IOException ioe) {
            Logger.e("IOUtil", "copy file failed, " + ioe.getMessage());
            bRet = false;
        } finally {
            StringUtils.closeQuietly(in);
            StringUtils.closeQuietly(out);
        }

        return bRet;
    }

    /**
     * Asks FileDeleter for a .nomedia entry in dir and creates it. A null from FileDeleter, or
     * createNewFile returning false because the file already exists, still yields true; only an
     * IOException gives false.
     */
    public static boolean createNoMediaFile(String dir) {
        File file = FileDeleter.createFile(dir, ".nomedia");
        if (file != null) {
            try {
                if (!file.createNewFile()) {
                    Logger.e("IOUtil", "create nomedia failed");
                }
            } catch (IOException e) {
                Logger.e("IOUtil", "create nomedia failed", e);
                return false;
            }
        }
        return true;
    }

    /**
     * A null file counts as success. Otherwise returns the result of File.delete, which fails for
     * a non-empty directory.
     */
    public static boolean safeDeleteFile(File file) {
        boolean result = true;
        if (file != null) {
            result = file.delete();
            Logger.i("IOUtil", "delete file %s, result: %b", file.getAbsoluteFile(), result);
        }
        return result;
    }

    /**
     * A null or empty path is rejected with false before any file access.
     */
    public static boolean deletePath(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        return deleteRecursively(new File(path));
    }

    /**
     * Deletes children first so the directory is empty when it is deleted itself. Child results
     * are ignored, so the return value reflects only the top-level delete, which fails if any
     * child remained.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            final File[] leafDirs = file.listFiles();
            if (leafDirs != null) {
                for (File f : leafDirs) {
                    deleteRecursively(f);
                }
            }
        }
        return safeDeleteFile(file);
    }

    /**
     * Deletes a single file or an empty folder; deletePath handles whole trees.
     */
    public static boolean deleteFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        return safeDeleteFile(new File(path));
    }

    /**
     * Splits the full path into parent folder and name. A path without a parent gives a null dir,
     * which getOrCreateFile rejects.
     */
    public static void writeLinesToFile(String fullPath, List<String> lines) throws IOException {
        File File = new File(fullPath);
        writeLines(File.getParent(), File.getName(), lines);
    }

    /**
     * Writes each line as platform-default bytes followed by a newline character, replacing any
     * existing content. All failures are caught and logged inside, including a file that could not
     * be prepared, so callers do not see an exception from this code.
     */
    public static void writeLines(String dir, String fileName, List<String> lines)
            throws IOException {
        BufferedOutputStream out = null;

        try {
            File file = getOrCreateFile(dir, fileName);
            if (file == null) {
                throw new Exception("create file failed");
            }

            out = new BufferedOutputStream(new FileOutputStream(file));
            for (int i = 0; i < lines.size(); ++i) {
                final String line = lines.get(i);
                out.write(line.getBytes());
                out.write("\n".getBytes());
            }
        } catch (Exception e) {
            Logger.e("IOUtil", "writeLinesToFile failed!", e);
        } finally {
            StringUtils.closeQuietly(out);
        }
    }

    /**
     * Ensures the parent folder exists and returns a File for dir/fileName without creating the
     * file. Returns null when either argument is null or the folder cannot be made.
     */
    public static File getOrCreateFile(String dir, String fileName) {
        if (dir == null || fileName == null) {
            return null;
        }
        if (!StringUtils.ensureDir(dir)) {
            Logger.e("IOUtil", "create parent directory failed, " + dir);
            return null;
        }

        String filepath = dir + "/" + fileName;
        File file = new File(filepath);
        return file;
    }

    /**
     * Resolves against the working directory when dir is relative.
     */
    public static String joinPath(String dir, String fileName) {
        File file = new File(dir, fileName);
        return file.getAbsolutePath();
    }

    /**
     * Returns the text after the last dot, or null when there is no dot or the dot is last:
     * "a/b.jpg" gives "jpg" and "a/b." gives null. A dot in a folder name counts too, so "a.b/c"
     * gives "b/c".
     */
    public static String getFileExtension(String filePath) {
        String ext = null;
        if (!StringUtils.isEmpty(filePath)) {
            int idx = filePath.lastIndexOf('.');
            if (idx > -1 && idx < filePath.length() - 1) {
                ext = filePath.substring(idx + 1);
            }
        }
        return ext;
    }

    /**
     * Strips folders first, then cuts at the last dot: "dir/clip.mp4" gives "clip", "clip" stays
     * "clip", and ".nomedia" gives an empty string.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        filePath = getFileName(filePath);
        String baseName = filePath;
        if (!StringUtils.isEmpty(filePath)) {
            int idx = filePath.lastIndexOf('.');
            if (idx > -1 && idx < filePath.length()) {
                baseName = filePath.substring(0, idx);
            }
        }
        return baseName;
    }

    /**
     * Returns the part after the last slash, or the input unchanged when there is none: "/a/b.mp4"
     * gives "b.mp4" and "a/" gives "". Only forward slashes count as separators.
     */
    public static String getFileName(String filePath) {
        String urlName = filePath;
        if (!StringUtils.isEmpty(filePath)) {
            int idx = filePath.lastIndexOf('/');
            if (idx > -1 && idx < filePath.length()) {
                urlName = filePath.substring(idx + 1);
            }
        }

        return urlName;
    }

    /**
     * File.lastModified returns 0 when the file does not exist or cannot be read.
     */
    public static long getFileLastModified(String filePath) {
        File file = new File(filePath);
        return file.lastModified();
    }

    /**
     * The extension match is exact and case-sensitive, so "photo.JPG" is not treated as an image.
     */
    static boolean isImageFile(String filePath) {
        String ext = getFileExtension(filePath);
        if (!StringUtils.isEmpty(ext)) {
            String[] extLists = {"jpg", "png", "gif"};
            for (String validExt : extLists) {
                if (ext.equals(validExt)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a lowercase mp4 extension counts as video.
     */
    static boolean isVideoFile(String filePath) {
        String ext = getFileExtension(filePath);
        if (!StringUtils.isEmpty(ext)) {
            String[] extLists = {"mp4"};
            for (String validExt : extLists) {
                if (ext.equals(validExt)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The extension decides the table; a file with any other extension is skipped without a log.
     */
    public static void addToMediaStore(final ContentResolver resolver, String fileName) {
        if (isImageFile(fileName)) {
            insertImageToMediaStore(resolver, fileName);
        } else if (isVideoFile(fileName)) {
            insertVideoToMediaStore(resolver, fileName);
        }
    }

    /**
     * Inserts a row pointing at filePath, with the MIME type "image/" plus the extension and the
     * current time as the date taken. Insert errors are logged, not thrown.
     */
    public static void insertImageToMediaStore(ContentResolver resolver, String filePath) {
        String displayName = getFileName(filePath);
        String ext = getFileExtension(filePath);
        if (StringUtils.isEmpty(ext)) {
            ext = "jpg";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, displayName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + ext);
        values.put(MediaStore.Images.Media.DATA, filePath);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        try {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Logger.e("IOUtil", "failed to inser image:" + filePath + " to mediastore!");
        }
    }

    /**
     * Builds the video row from the file itself: its size on disk, the duration from
     * getVideoDuration, and a MIME type of "video/" plus the extension. DATE_TAKEN is in
     * milliseconds while DATE_MODIFIED and DATE_ADDED are in seconds, so 5,500 ms becomes 5.
     */
    public static void insertVideoToMediaStore(ContentResolver resolver, String filePath) {
        long dateTaken = System.currentTimeMillis();
        String ext = getFileExtension(filePath);
        if (StringUtils.isEmpty(ext)) {
            ext = "mp4";
        }
        long dateSecond = dateTaken / 1000;
        File file = new File(filePath);
        ContentValues values = new ContentValues(13);
        // The title keeps the extension while the display name drops it, e.g. "clip.mp4" and
        // "clip".
        values.put(MediaStore.Video.Media.TITLE, getFileName(filePath));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, getFileNameWithoutExtension(filePath));
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/" + ext);
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, dateSecond);
        values.put(MediaStore.Video.Media.DATE_ADDED, dateSecond);
        values.put(MediaStore.Video.Media.DATA, filePath);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, getVideoDuration(filePath));

        try {
            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Logger.e("IOUtil", "failed to inser video:" + filePath + " to mediastore!");
        }
    }

    /**
     * Returns the duration metadata in milliseconds. Returns 0 when the source cannot be opened or
     * has no duration entry, and releases the retriever on both paths.
     */
    public static int getVideoDuration(String videoPath) {
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
        } catch (Exception e) {
            Logger.e("IOUtil", "setDataSource exception %s", e.getMessage());
            releaseQuietly(retriever);
            return duration;
        }
        String durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (durStr != null) {
            duration = Integer.parseInt(durStr);
        }
        releaseQuietly(retriever);
        return duration;
    }

    /**
     * release is wrapped because it can throw IOException; such failures are only logged.
     */
    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Logger.e("IOUtil", "release exception %s", e.getMessage());
        }
    }

    /**
     * Overwrites file with bytes and closes the stream either way. Returns false on any
     * IOException.
     */
    public static boolean writeBytesToFile(byte[] bytes, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            StringUtils.closeQuietly(fos);
        }
    }

    /**
     * Memory-maps the whole file read-only and returns its MD5 as hex through
     * StringUtils.bytesToHex. Returns null when the file is missing or unreadable, or the digest
     * fails. An empty file yields the digest of zero bytes.
     */
    public static String getFileMd5(String path) {
        File file = new File(path);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            return StringUtils.bytesToHex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Treats a video as valid when its width metadata parses to a number above zero. A null or
     * empty path, an unreadable source or a missing width (parseInt of null throws) all end as
     * false. The retriever is released whenever one was created.
     */
    public static boolean isValidVideo(String filePath) {
        int width = 0;
        if (!StringUtils.isEmpty(filePath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                width = Integer.parseInt(widthStr);
            } catch (Exception e) {
                Logger.i("IOUtil", "get video info failed");
            } finally {
                releaseQuietly(retriever);
            }
        }
        return width > 0;
    }
}
