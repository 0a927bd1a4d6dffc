/*
 * Shrinks an image file so its long side is at most 800 pixels, then writes it as a JPEG at
 * quality 80. It first reads only the bounds to choose a power-of-two sample size. It decodes with
 * that size, and scales exactly if the result is still too large. Every bitmap it keeps is
 * recycled before returning.
 */
package user.ermao.errand.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具
 */
public class BitmapUtils {

    //压缩后长边的最大像素
    private static final int MAX_SIZE = 800;
    //JPEG 质量
    private static final int QUALITY = 80;

    /**
     * 压缩图片：读取 srcPath，长边超过 MAX_SIZE 时等比缩小，以 JPEG 保存到 destPath
     *
     * @return 成功返回 true
     */
    public static boolean compressPicture(String srcPath, String destPath) {
        if (srcPath == null || destPath == null) {
            return false;
        }
        //先只读尺寸，算出采样率
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        // Zero or negative bounds mean the file is missing or not decodable. In that case nothing
        // is written.
        if (width <= 0 || height <= 0) {
            return false;
        }
        int sampleSize = 1;
        // Example for 4000x3000: 4000/2=2000 and 4000/4=1000 both reach 800, but 4000/8=500 does
        // not, so sampleSize ends at 4. The decoded image is then about 1000x750.
        while (Math.max(width, height) / (sampleSize * 2) >= MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return false;
        }
        //采样后仍然过大时精确缩放
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > MAX_SIZE) {
            // Continuing the example, the scale is 800/1000=0.8, so 1000x750 becomes 800x600.
            float scale = (float) MAX_SIZE / longSide;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the same object; recycling it here would break the
            // compress step that follows.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destPath);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bitmap.recycle();
        }
    }
}
