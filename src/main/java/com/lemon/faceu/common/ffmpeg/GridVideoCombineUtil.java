/*
 * Builds FFmpeg command lines that merge several videos into one and runs them through
 * FFmpegTaskManager.execute, returning its result. combineQuad cuts four inputs along the
 * diagonals into one square. combineGrid stacks inputs into a vcount by hcount grid, with an
 * optional grid mask. overlayImage shapes a second video with generated ring images and places it
 * near the bottom-right of the first. Each method probes its video inputs for audio, prepends an
 * amix chain when two or more have audio and maps the mixed or single track; helper PNGs are
 * written under AppConfig.rootDir.
 */
package com.lemon.faceu.common.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.util.Pair;

import com.lemon.faceu.common.bitmap.BitmapShapes;
import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.sdk.device.CpuUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Combine video grid
 */
public class GridVideoCombineUtil {

    private static final String TAG = "GridVideoCombineUtil";
    /**
     * Passed as -threads; a core count of 1 is replaced by 4 in every command, e.g. 8 cores give 8
     * but 1 core gives 4.
     */
    private static final int maxThreads = CpuUtil.getCoreCount();
    private static final String tempDir = AppConfig.rootDir + "/";

    /**
     * 四个视频沿对角线分割后拼接成一个视频
     *
     * @param inputPath0 上方 视频地址
     * @param inputPath1 下方 视频地址
     * @param inputPath2 左侧 视频地址
     * @param inputPath3 右侧 视频地址
     * @param outputPath 输出地址
     * @param width      输出宽度
     * @param callback   执行回调
     */
    public static String combineQuad(String inputPath0, String inputPath1, String inputPath2, String inputPath3, String outputPath, int width, FFmpegTaskManager.Callback callback) {
        Pair<String, String> audioMap = buildAudioMap(inputPath0, inputPath1, inputPath2, inputPath3);
        // Top and bottom are cropped to width x width/2 and padded to double height at the top or
        // bottom. Left and right are cropped to width/2 x width and padded to double width at the
        // left or right, so each becomes width x width. The blends pick top over left where X>Y,
        // right over bottom where X>Y, then the first over the second where W-X>Y, giving four
        // triangles meeting at the centre. For width 720 the crops are 720x360 and 360x720.
        String cmd = String.format("ffmpeg -threads %s -i %s -i %s -i %s -i %s -filter_complex %s" +
                        "[0:v]crop=%d:%d[ct];[ct]pad=iw:ih*2:0:0[t];[1:v]crop=%d:%d[cb];[cb]pad=iw:ih*2:0:ih[b];[2:v]crop=%d:%d[cl];[cl]pad=iw*2:ih:0:0[l];[3:v]crop=%d:%d[cr];[cr]pad=iw*2:ih:iw:0[r];[t][l]blend=all_expr='if(gt(X,Y),A,B)':shortest=1[tl];[r][b]blend=all_expr='if(gt(X,Y),A,B)':shortest=1[rb];[tl][rb]blend=all_expr='if(gt(W-X,Y),A,B)':shortest=1 -shortest %s-c:v libx264 -preset ultrafast -y %s",
                String.valueOf(maxThreads == 1 ? 4:maxThreads), inputPath0, inputPath1, inputPath2, inputPath3, audioMap.first,
                width, width / 2, width, width / 2, width / 2, width, width / 2, width,
                StringUtils.isEmpty(audioMap.second) ? "" : String.format("-map %s ", audioMap.second), outputPath);
        return FFmpegTaskManager.getInstance().execute(cmd, callback);
    }

    /**
     * 将多个视频按网格拼接
     *
     * @param vcount     每行的视频数
     * @param hcount     行数
     * @param inputs     输入视频地址
     * @param width      输出宽度
     * @param height     输出高度
     * @param resize     是否将每个视频裁剪为格子大小
     * @param withRing   是否叠加方格遮罩
     * @param outputPath 输出地址
     * @param callback   执行回调
     */
    public static String combineGrid(int vcount, int hcount, List<String> inputs, int width, int height, boolean resize, boolean withRing, String outputPath, FFmpegTaskManager.Callback callback) {
        // Both counts must be at least 1, and at least vcount*hcount inputs are required.
        if (vcount <= 0 || hcount <= 0) {
            throw new IllegalArgumentException("vCount、hCount不能小于0！");
        }
        // Extra inputs beyond vcount*hcount get no video input here, and buildAudioMix only
        // probes the inputs that were added with -i.
        if (inputs.size() < vcount * hcount) {
            throw new IllegalArgumentException("视频数量不足" + vcount * hcount + "个！");
        }

        List<String> commands = new LinkedList<>();
        commands.add("ffmpeg");
        commands.add("-threads");
        commands.add(String.valueOf(maxThreads == 1 ? 4:maxThreads));

        for (int i = 0; i < vcount * hcount; ++i) {
            commands.add("-i");
            commands.add(inputs.get(i));
        }

        commands.add("-filter_complex");

        int N = vcount * hcount;

        Pair<String, String> audioFilterResult = buildAudioMix(inputs.subList(0, N));

        // 每个格子的尺寸
        int cellWidth = width / vcount;
        int cellHeight = height / hcount;
        String mapStr = "";
        List<String> vidMap = new ArrayList<>();
        if (resize) {
            for (int i = 0; i < vcount * hcount; ++i) {
                // Each input is cropped to exactly one cell, centred as crop does by default, and
                // relabelled s0, s1, ...; e.g. input 2 gives "[2:v]crop=426:640:exact=1[s2];".
                mapStr += String.format("[" + i + ":v]crop=%d:%d:exact=1[s" + i + "];", cellWidth, cellHeight);
                vidMap.add("s" + i);
            }
        } else {
            for (int i = 0; i < vcount * hcount; ++i) {
                // Without resize the raw streams are stacked, so hstack needs inputs of equal
                // height and vstack needs rows of equal width.
                vidMap.add(i + ":v");
            }
        }
        String overlays = "";
        // Filter graph order is the audio mix chain, then the crops, then the stacking.
        String s = audioFilterResult.first + mapStr + overlays;
        overlays = "";
        String N1 = "crop+stack";
        // A single row or column uses one stack filter. A 1x1 grid passes the only stream through
        // a null filter.
        if (vcount == 1 || hcount == 1) {
            if (vcount * hcount > 1) {
                // 1竖 or 1横
                for (int i = 0; i < vcount * hcount; ++i) {
                    overlays = overlays + "[" + vidMap.get(i) + "]";
                }
                if (vcount > 1) {
                    // A single row of three gives
                    // "[s0][s1][s2]hstack=inputs=3:shortest=1[crop+stack]".
                    overlays = overlays + "hstack=inputs=" + vcount + ":shortest=1";
                } else if (hcount > 1) {
                    overlays = overlays + "vstack=inputs=" + hcount + ":shortest=1";
                }
                s = s + overlays + "[" + N1 + "]";
            } else {
                // 1x1 无需拼接
                s = s + "[" + vidMap.get(0) + "]null[" + N1 + "]";
            }
        } else {
            // Row j stacks inputs j*vcount through j*vcount+vcount-1 into [hj], and the rows are
            // then stacked vertically; for 2x2:
            // "[s0][s1]hstack=...[h0];[s2][s3]hstack=...[h1];[h0][h1]vstack=inputs=2".
            for (int j = 0; j < hcount; j++) {
                for (int i = 0; i < vcount; i++) {
                    overlays = overlays + "[" + vidMap.get(i + j * vcount) + "]";
                }
                overlays = overlays + "hstack=inputs=" + vcount + ":shortest=1" + "[h" + j + "];";
            }
            if (hcount > 1) {
                for (int i = 0; i < hcount; ++i) {
                    overlays = overlays + "[h" + i + "]";
                }
                overlays = overlays + "vstack=inputs=" + hcount;
            }
            s = s + overlays + "[" + N1 + "]";
        }

        String bgVName = N1;

        //方格遮罩
        if (withRing) {
            // The XOR grid mask is drawn at the full requested size, saved as a PNG and read back
            // inside the graph by the movie source, then overlaid at 0:0; the video label to map
            // becomes o.
            Bitmap bmp = BitmapShapes.createXorGrid(vcount, hcount, width, height, Color.WHITE);
            String ringPalette = tempDir + IOUtil.generateBeautyFileName() + ".png";
            BitmapUtil.saveBitmap(bmp, new File(ringPalette), Bitmap.CompressFormat.PNG);
            bmp.recycle();

            if (!StringUtils.isEmpty(s)) {
                s += ";";
            }
            s += String.format("movie=%s[mask];[%s][mask]overlay=0:0[o]", ringPalette, N1);

            bgVName = "o";
        }

        commands.add(s);

        // The audio map is either a mix label like [am] or a bare stream id like 1:a; after
        // joining with spaces, each such entry yields two command-line tokens.
        if (!StringUtils.isEmpty(audioFilterResult.second)) {
            commands.add("-map " + audioFilterResult.second);
        }

        if (!StringUtils.isEmpty(bgVName)) {
            // The stacked or masked video label is mapped explicitly.
            commands.add("-map [" + bgVName + "]");
        }

        commands.add("-shortest");
        commands.add("-c:v libx264 -preset ultrafast");
        commands.add("-y");
        commands.add(outputPath);

        return FFmpegTaskManager.getInstance().execute(joinArgs(commands), callback);
    }

    /**
     * 给第二个视频加上环形边框后, 叠加到第一个视频的右下角
     *
     * @param primary    底层视频地址
     * @param overlay    叠加视频地址
     * @param outputPath 输出地址
     * @param callback   执行回调
     */
    public static String overlayImage(String primary, String overlay, int ox, int oy, int ringOuter, int ringBg, int ringOffset, int ringInner, int ringColor, String outputPath, FFmpegTaskManager.Callback callback) {
        // ringWidth sums the outer, inner and background widths and sizes the white shape bitmap
        // below.
        int ringWidth = ringOuter + ringInner + ringBg;
        int boundWidth = ringWidth * 2;

        Bitmap maskBmp = BitmapShapes.createRingBitmap(ringOuter, 0, 0, 0, ringBg, ringOffset, ringInner, ringColor);
        String ringPalette = tempDir + IOUtil.generateBeautyFileName() + ".png";
        BitmapUtil.saveBitmap(maskBmp, new File(ringPalette), Bitmap.CompressFormat.PNG);
        maskBmp.recycle();

        Bitmap bg = BitmapShapes.createRingBitmap(ringWidth, 0, Color.WHITE, 0, 0, 0, 0, 0);
        String bgPalette = tempDir + "s" + IOUtil.generateBeautyFileName() + ".png";
        BitmapUtil.saveBitmap(bg, new File(bgPalette), Bitmap.CompressFormat.PNG);
        bg.recycle();

        List<String> commands = new LinkedList<>();
        commands.add("ffmpeg");
        commands.add("-threads");
        commands.add(String.valueOf(maxThreads == 1 ? 4:maxThreads));
        commands.add("-i");
        commands.add(primary);
        commands.add("-i");
        commands.add(overlay);
        commands.add("-i");
        commands.add(ringPalette);
        commands.add("-i");
        commands.add(bgPalette);
        commands.add("-filter_complex");

        // Only the two videos are probed; they are inputs 0 and 1, ahead of the two PNGs, so their
        // audio ids stay 0:a and 1:a.
        Pair<String, String> audioFilterResult = buildAudioMap(primary, overlay);
        // The overlay video is multiplied by the white shape from input 3, the ring PNG (input 2)
        // is drawn on top, and the result is placed ox and oy pixels from the primary's right and
        // bottom edges. For example, a 200x200 result on 720x1280 with ox=oy=20 lands at x=500,
        // y=1060.
        commands.add(String.format("%s[3:v]format=rgba,setsar=1/1[bm];[1:v]format=rgba,setsar=1/1[fv];[fv][bm]blend=all_mode=multiply,format=yuva420p9be[bc];[bc][2:v]overlay=0:0[c];[0:v][c]overlay=W-w-%d:H-h-%d:shortest=1",
                audioFilterResult.first, ox, oy));

        if (!StringUtils.isEmpty(audioFilterResult.second)) {
            commands.add("-map " + audioFilterResult.second);
        }
        commands.add("-shortest");
        commands.add("-c:v libx264 -preset ultrafast");
        commands.add("-y");
        commands.add(outputPath);

        return FFmpegTaskManager.getInstance().execute(joinArgs(commands), callback);
    }

    /**
     * Each argument is followed by a space, leaving a trailing space at the end.
     */
    private static String joinArgs(List<String> cmds) {
        StringBuilder cmd = new StringBuilder();
        for (String s : cmds) {
            cmd.append(s).append(" ");
        }
        return cmd.toString();
    }

    /**
     * 检查一个输入是否有音轨.
     */
    private static boolean hasAudioTrack(String input) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        boolean result = false;
        try {
            r.setDataSource(input);
            String audioChannel = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // Accepts "yes" or "true" in any case, or a value parsing to 1; any exception during
            // probing leaves the result false.
            result = (StringUtils.nullToEmpty(audioChannel).toLowerCase().equals("yes")
                    || StringUtils.nullToEmpty(audioChannel).toLowerCase().equals("true")
                    || StringUtils.parseInt(audioChannel) == 1);
        } catch (Exception e) {
            Logger.e(TAG, "faled to retrieve audio info for video:" + input);
        }
        return result;
    }

    private static Pair<String, String> buildAudioMap(String... inputs) {
        List<String> inputList = new ArrayList<>();
        for (String path : inputs) {
            inputList.add(path);
        }
        return buildAudioMix(inputList);
    }

    private static Pair<String, String> buildAudioMix(List<String> inputs) {
        //音轨流
        String filters = "";
        List<String> fragStreamIdWithAT = new ArrayList<>();

        for (int frag = 0; frag < inputs.size(); frag++) {
            if (hasAudioTrack(inputs.get(frag))) {
                // Stream ids use the list index, which matches the -i order because callers pass
                // inputs in that order.
                fragStreamIdWithAT.add(frag + ":a");
            }
        }

        String audioD;
        // With two or more tracks, e.g. inputs 0 and 2, the filter is
        // "[0:a][2:a]amix=inputs=2:duration=shortest[am];" and the map is [am]. One track gives no
        // filter and its bare id, e.g. 2:a. No tracks give two empty strings, so callers add no
        // audio map.
        if (fragStreamIdWithAT.size() >= 2) {
            String streams = "";
            for (String fragStreamId : fragStreamIdWithAT) {
                streams += "[" + fragStreamId + "]";
            }
            audioD = "[am]";
            filters = streams + String.format("amix=inputs=" + fragStreamIdWithAT.size() + ":duration=shortest%s;", audioD);
        } else {
            audioD = fragStreamIdWithAT.size() == 1 ? fragStreamIdWithAT.get(0) : "";
        }

        return Pair.create(filters, audioD);
    }
}
