/*
 * Shrinks photos on disk in two stages. First, compressSize decodes a file with an inSampleSize
 * from calculateRatio, so neither side stays far above 720x1280. Then compressQuality or
 * compressQualityToStream re-encodes the bitmap as JPEG at falling quality until the data fits 200
 * KB. compressToStream skips both stages for files already at or under 200 KB. rotateBitmap reads
 * the EXIF orientation, turns the downsampled image upright and rewrites the original file through
 * a temporary file. All members are static and keep no state between calls.
 */
package cn.finalteam.galleryfinal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * desction:图片压缩工具类
 */
public class PhotoUtils {
    /**
     * 目标图片宽度
     */
    private final static int TARGET_WIDTH=720;

    /**
     * 目标图片高度
     */
    private final static int TARGET_HEIGHT=1280;

    /**
     * 目标图片最大文件大小，单位kb
     */
    private final static int TARGET_SIZE=200;

    /**
     * 压缩图片，剔除过大分辨率、过大文件
     * @param imagePath 原图片路径
     * @param needQualityCompress 是否需要二次压缩（质量压缩）
     * @return
     */
    public static Bitmap compress(String imagePath,boolean needQualityCompress){
        //初步压缩，剔除过大分辨率
        Bitmap targetBitmap=compressSize(imagePath,TARGET_WIDTH,TARGET_HEIGHT);
        //二次压缩，剔除过大文件
        if(needQualityCompress && targetBitmap!=null)
            targetBitmap=compressQuality(targetBitmap,TARGET_SIZE);
        // When needQualityCompress is false, or decoding failed and gave null, the size-reduced
        // bitmap (or null) is returned without the JPEG pass.
        return targetBitmap;
    }

    /**
     * 压缩图片
     * @param imagePath
     * @return
     */
    public static Bitmap compress(String imagePath){
        //初步压缩，剔除过大分辨率
        Bitmap targetBitmap=compressSize(imagePath,TARGET_WIDTH,TARGET_HEIGHT);
        //二次压缩，剔除过大文件
        if (targetBitmap == null){
            return targetBitmap;
        }else{
            // Unlike compress(path, flag), this overload always runs the quality pass, and the
            // returned bitmap is decoded anew from the JPEG bytes.
            targetBitmap=compressQuality(targetBitmap,TARGET_SIZE);
            return targetBitmap;
        }

    }

    /**
     * 压缩图片
     * @param imagePath 原图地址
     * @return 压缩后byte[]数据流
     */
    public static byte[] compressToStream(String imagePath){
        Bitmap targetBitmap=null;
        File file=new File(imagePath);
        if(file.exists()){
            // Size is compared in whole kilobytes by integer division. A 150 KB file (153600
            // bytes) gives 150, which is not above 200, so its bytes are returned untouched with
            // no decode.
            if((int)(file.length()/1024)>TARGET_SIZE){
                targetBitmap=compressSize(imagePath,TARGET_WIDTH,TARGET_HEIGHT);
                if(targetBitmap==null){
                    return null;
                }
                return compressQualityToStream(targetBitmap,TARGET_SIZE);
            }else{
                return  fileToByteArray(file);
            }
        }
        // A missing path yields null, as does a decode or read failure in the branches above.
        return null;
    }

    /**
     * 通过压缩图片质量来降低大小
     * @param image 要压缩的图片
     * @param maxSize 单位 kb
     * @return
     */
    public static Bitmap compressQuality(Bitmap image,int maxSize){
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        // Quality starts at 100, and each loop pass lowers it by 10. The buffer is reset first, so
        // each pass measures only its own output.
        int quality =100;
        image.compress(Bitmap.CompressFormat.JPEG,quality,baos);
        // Integer division lets data up to 1023 bytes over the limit count as fitting: 204,900
        // bytes gives 200 and ends the loop for maxSize 200.
        while(baos.toByteArray().length/1024>maxSize){
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG,quality,baos);
            quality-=10;
        }
        ByteArrayInputStream bitmapStream=new ByteArrayInputStream(baos.toByteArray());
        // The JPEG bytes are decoded into a new bitmap that carries the compression loss; the
        // input bitmap is left as it was.
        return BitmapFactory.decodeStream(bitmapStream,null,null);
    }

    /**
     * 通过压缩图片质量来降低大小，返回压缩后的数据
     * @param image 要压缩的图片
     * @param maxSize 单位 kb
     * @return
     */
    public static byte[] compressQualityToStream(Bitmap image,int maxSize) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // Quality falls in steps of 2, finer than compressQuality's steps of 10, so the result
        // lands closer under maxSize.
        int i = 100;
        while (baos.toByteArray().length / 1024 > maxSize) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, i, baos);
            i -= 2;
            // The loop stops once quality reaches 0 or below, so an image still too large at the
            // lowest quality tried is returned above maxSize.
            if (i <= 0)
                break;
        }
        return baos.toByteArray();
    }


    /**
     * 压缩图片，至指定大小
     * 核心思路：通过设置相关属性，得到压缩比例，
     * 再通过BitmapFactory-->decodeFile来执行根据原图生成指定尺寸的图片
     *
     * @param path
     * @param width
     * @param height
     * @return
     */
    public static Bitmap compressSize(String path, int width, int height) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        //此处不可以设置为true,要不下面能返回combitmap为null
        options.inJustDecodeBounds = false;
        // calculateRatio reads only the bounds in a separate decode, so the file is opened twice:
        // once for its size and once here for its pixels.
        int ratio = calculateRatio(path, width, height);
        options.inSampleSize = ratio;

        // decodeFile returns null when the file is missing or not a decodable image, which every
        // caller checks for.
        return BitmapFactory.decodeFile(path, options);

    }

    /**
     * 算出缩放比例
     * @param path
     * @param width
     * @param height
     * @return
     */
    public static int calculateRatio(String path, int width, int height) {
        int ratio = 1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // 因为调用decodeFile只是得到bitmap本身的一些属性，而没有真正decode，所以速度很块，不占用内存
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        int realWidth = opts.outWidth;
        int realHeigth = opts.outHeight;

        // Each side is divided separately with integer division: a 3000x4000 photo against
        // 720x1280 gives 4 and 3.
        int ratioWidth = realWidth / width;
        int ratioHeight = realHeigth / height;

        // The two side ratios are averaged, (4 + 3) / 2 = 3, so after sampling one side can still
        // exceed its target.
        ratio = (ratioWidth + ratioHeight) / 2;
        // A 1000x1000 image gives (1 + 0) / 2 = 0, and any ratio under 1 is raised to 1, so the
        // image is decoded at full size.
        if (ratio <= 0) {
            ratio = 1;
        }
        return ratio;
    }

    /**
     * file---byte数组
     * @param file 要转换的文件File对象
     * @return
     */
    private static byte[] fileToByteArray(File file) {
        try{
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            FileInputStream fis=new FileInputStream(file);
            byte[] buf=new byte[1024];
            int read;
            // Reads 1 KB chunks until read returns -1 at end of file. Any exception, including a
            // missing file, makes the method return null.
            while((read=fis.read(buf))!=-1){
                bos.write(buf,0,read);
            }
            fis.close();
            bos.flush();
            bos.close();
            return bos.toByteArray();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     *  获取图片的旋转角度
     *
     * @param path the path
     * @return 角度
     */
    public static int getBitmapDegree(String path) {
        int degree = 0;
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的旋转信息
            int orientation =
                    exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotation tags map to degrees. Normal, flipped or transposed
            // orientations, and unreadable EXIF data, leave the angle at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 旋转图片
     *
     * @param path
     */
    public static void rotateBitmap(String path) {
        long start = System.currentTimeMillis();

        Bitmap bitmap = null;
        // The image is only downsampled here, with no quality pass, so the rewritten file keeps
        // full JPEG quality but may have fewer pixels than before.
        bitmap = compress(path, false);
        // Files already upright are left untouched on disk.
        if (bitmap != null && PhotoUtils.getBitmapDegree(path) > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(PhotoUtils.getBitmapDegree(path));
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            if (rotatedBitmap != null) {
                long end = System.currentTimeMillis();

                // saveBitmap recycles rotatedBitmap, so it must not be used after this call.
                saveBitmap(path, rotatedBitmap);
            }
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * save Bitmap to File.将图片文件写入本地
     *
     * @param filePath the path
     * @param bitmap   the param
     */
    private static void saveBitmap(String filePath, Bitmap bitmap) {

        File oldFile = new File(filePath);
        // The new JPEG goes to the path plus .tmp, so the original stays intact until the final
        // rename.
        File newFile = new File(filePath + ".tmp");

        // The new data is written to a temporary file that then replaces the original.
        if (newFile.exists()) {
            newFile.delete();
        }

        try {
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the temp file could not be created, nothing is written and the bitmap is not
        // recycled.
        if (bitmap != null && !bitmap.isRecycled() && newFile.exists()) {

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(newFile);
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                fos.flush();
                fos.close();
                // The original is replaced only when compress reports success; otherwise it stays
                // as it was.
                if (written) {
                    newFile.renameTo(oldFile);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                try {

                    if (fos != null) {
                        // Closing again here releases the stream even when compress or flush
                        // threw; closing an already closed FileOutputStream does nothing.
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // After a successful rename the .tmp path no longer exists, so this only clears a
                // temp file left by a failed write.
                newFile.delete();

                // The bitmap passed in is recycled here, so saveBitmap takes ownership of it.
                bitmap.recycle();
            }

        }
    }

}
