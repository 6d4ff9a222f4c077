/*
 * Extracts a zip stream into a directory and then rewrites one resource from the extracted folder
 * into an indexed data file. unzip skips directory entries and macOS metadata, renames files
 * ending in params.txt, represent.txt and asset.zip, and aborts with an IOException on any entry
 * whose resolved path falls outside the target directory. analyzeFilterFolder reads the file named
 * params, which is the name unzip gives to params.txt entries. When params holds a non-empty
 * urlpre and a non-empty res array, it copies the first listed file into a timestamped .dat with
 * 16 zero bytes in front, writes a matching .idx line and deletes the original.
 */
package com.draletro.beauty.filter;

import android.text.TextUtils;

import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 滤镜资源包索引
 */
public class FilterResourceHelper {

    /**
     * 解压缩
     */
    public static void unzip(InputStream ipt, File destFile) throws IOException {
        ZipEntry entry;
        int i;
        ZipInputStream localZipInputStream = new ZipInputStream(new BufferedInputStream(ipt));
        try {
            File targetFile;
            // One 8 KB buffer is reused for every entry, since entries are copied one at a time.
            byte[] arrayOfByte = new byte[8192];
            while (true) {
                entry = localZipInputStream.getNextEntry();
                // A null entry means the archive is exhausted; the outer finally closes the zip
                // stream on this return as well as on exceptions.
                if (entry == null)
                    return;
                //屏蔽mac环境下的文件
                if (entry.isDirectory()
                        || entry.getName().endsWith(".DS_Store")
                        || entry.getName().contains("__MACOSX")
                        || FileDeleter.getFileName(entry.getName()).startsWith(".")) {
                    continue;
                }
                //把params.txt 重命名为 params
                String fileName = entry.getName();
                // Only the suffix is renamed and any folder prefix is kept, e.g. "a/b/params.txt"
                // splits into "a/b/" and becomes "a/b/params".
                if (fileName.endsWith("params.txt")) {
                    if (fileName.equals("params.txt")) {
                        fileName = "params";
                    } else {
                        fileName = fileName.split("params.txt")[0] + "params";
                    }
                }
                //修改represent.txt为represent
                if (fileName.endsWith("represent.txt")) {
                    if (fileName.equals("represent.txt")) {
                        fileName = "represent";
                    } else {
                        fileName = fileName.split("represent.txt")[0] + "represent";
                    }
                }
                //修改asset.zip为asset.pip
                if (fileName.endsWith("asset.zip")) {
                    if (fileName.equals("asset.zip")) {
                        fileName = "asset.pip";
                    } else {
                        fileName = fileName.split("asset.zip")[0] + "asset.pip";
                    }
                }

                targetFile = new File(destFile, fileName);
                // The check runs on the renamed path; an entry such as "../evil" resolves outside
                // destFile and throws, which stops the extraction while files already written stay
                // on disk.
                if (!isInsideDir(destFile, targetFile)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                File dir;
                if (entry.isDirectory()) {
                    dir = targetFile;
                } else {
                    dir = targetFile.getParentFile();
                }
                // Parent folders are created on demand, so nested entries work even when the
                // archive lists no directory entries.
                if(!(dir.isDirectory() || dir.mkdirs())) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
                if (!entry.isDirectory()) {
                    // An existing file at the target path is overwritten; the read loop returns -1
                    // at the end of the current entry, not at the end of the archive.
                    FileOutputStream localFileOutputStream = new FileOutputStream(targetFile);
                    try {
                        while (true) {
                            i = localZipInputStream.read(arrayOfByte);
                            if (i == -1)
                                break;
                            localFileOutputStream.write(arrayOfByte, 0, i);
                        }
                    } finally {
                        // Closed in finally so a failed write does not leak the file handle before
                        // the exception reaches the caller.
                        StringUtils.closeQuietly(localFileOutputStream);
                    }
                }
            }
        } finally {
            StringUtils.closeQuietly(localZipInputStream);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // Appending the separator stops a sibling from matching: base "/d/f" gives prefix "/d/f/",
        // which "/d/foo/x" does not start with. The directory itself does not pass, because its
        // path lacks the trailing separator.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * 分析FilterFolder
     */
    public static boolean analyzeFilterFolder(String txtPath) {
        // 16 is both the number of zero bytes written before the data and the offset recorded in
        // the index line.
        final int EVERY_BLOCK_CNT = 16;

        // Stays false when the folder or params file is missing, when parsing fails, or when the
        // index cannot be written.
        boolean result = false;
        // 先判断本地是否有文件
        File txtPathFile = new File(txtPath);

        if (txtPathFile.exists()) {
            // 读取params文件
            File paramsFile = new File(txtPath, "/params");
            if (paramsFile.exists()) {
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(paramsFile);
                    String str = FileDeleter.readText(fin);

                    JSONObject jsonObject = new JSONObject(str);
                    String urlPre = jsonObject.optString("urlpre");
                    JSONArray jsonArray = jsonObject.optJSONArray("res");
                    // Only the first res entry is converted; params without urlpre or res counts
                    // as nothing to do and returns true.
                    if (!TextUtils.isEmpty(urlPre) && jsonArray != null && jsonArray.length() != 0) {
                        String dataName = jsonArray.getString(0);
                        File dataFile = new File(txtPath, dataName);

                        // The finally at the end still closes the params stream on this early
                        // return.
                        if (!dataFile.exists()) {
                            // 资源文件不存在
                            return false;
                        }

                        // The params stream is closed and cleared here so fin can be reused for
                        // the data file and closed again without touching the old stream.
                        StringUtils.closeQuietly(fin);
                        fin = null;

                        // The length is taken before copying, so the index records the original
                        // data size without the padding.
                        long dataFileLen = dataFile.length();

                        // Both names share one millisecond value, pairing e.g. fres_1000.idx with
                        // fres_1000.dat.
                        long cTime = System.currentTimeMillis();
                        String idxFileName = "fres_" + cTime + ".idx";
                        String newDatFileName = "fres_" + cTime + ".dat";

                        // 写入.dat文件: 16字节填充后接原数据
                        boolean isWriteSucc = false;
                        FileOutputStream newDatFileStream = null;
                        try {
                            newDatFileStream = new FileOutputStream(new File(txtPath, newDatFileName));
                            for (int i = 0; i < EVERY_BLOCK_CNT; i++) {
                                newDatFileStream.write(0);
                            }

                            // Set before the copy starts; the catch blocks reset it if opening or
                            // copying the data file fails.
                            isWriteSucc = true;
                            byte[] buffer = new byte[8192];
                            fin = new FileInputStream(dataFile);

                            int bytesRead;
                            while ((bytesRead = fin.read(buffer)) != -1) {
                                newDatFileStream.write(buffer, 0, bytesRead);
                            }
                        } catch (FileNotFoundException e) {
                            Logger.e("FilterAnalyzeHelper","can't find data file, errMsg: " + e.getMessage());
                            isWriteSucc = false;
                        } catch (IOException e) {
                            Logger.e("FilterAnalyzeHelper","write file failed, errMsg: " + e.getMessage());
                            isWriteSucc = false;
                        } finally {
                            StringUtils.closeQuietly(newDatFileStream);
                            StringUtils.closeQuietly(fin);
                        }

                        // The original data file is deleted once the .dat copy succeeds, even when
                        // the index write then fails and the method returns false.
                        if (isWriteSucc) {
                            StringBuilder sb = new StringBuilder();
                            // Produces one line such as "a.bin:16:2048;" for a 2048-byte file:
                            // name, data offset inside the .dat, and length.
                            sb.append(dataFile.getName()).append(":").append(EVERY_BLOCK_CNT).append(":").append(dataFileLen).append(";");

                            FileOutputStream idxFileStream = null;

                            try {
                                idxFileStream = new FileOutputStream(new File(txtPath, idxFileName));
                                byte[] content = sb.toString().getBytes("UTF-8");
                                idxFileStream.write(content);
                                result = true;
                            } catch (Exception e) {
                                Logger.e("FilterAnalyzeHelper","writeLinesToFile failed!", e);
                                result = false;
                            } finally {
                                StringUtils.closeQuietly(idxFileStream);
                            }
                            //删除原数据文件
                            FileDeleter.safeDeleteFile(dataFile);
                        }
                    } else {
                        // Params without resources to convert are treated as already processed.
                        result = true;
                    }
                } catch (Exception e) {
                    // Covers unreadable params and malformed JSON; result keeps its prior value,
                    // false on these paths.
                    Logger.e("FilterAnalyzeHelper","json file analyze, errMsg: " + e.getMessage());
                } finally {
                    StringUtils.closeQuietly(fin);
                }
            } else {
                // Logged when the folder exists but holds no params file.
                Logger.i("FilterAnalyzeHelper", "txtPath is non-existent");
            }
        }
        return result;
    }
}
