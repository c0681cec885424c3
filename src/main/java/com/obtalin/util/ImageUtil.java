/*
 * Loads, reshapes and saves bitmaps, and maps image URLs to local cache files. The path-based
 * loaders get a stream from getBitmapStream, which prefers the local file named by getFileName and
 * otherwise downloads the URL into that file. getScaleBitmapOptions opens a second stream only to
 * read the image bounds and pick a sample size, and loadImage then decodes the first stream with
 * those options. Resource ids follow the same route through the current activity's resources. I/O
 * failures are logged and come back as null from the loaders or false from saveBitmap.
 */
package com.obtalin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.net.utils.AesHelper;
import com.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtil  {
	public final static String TAG = "ImageUtil";
	/**
	 * Directory prefix for files cached from URLs. getFileName reads it on every call, so changing
	 * it moves later cache reads and writes.
	 */
	public static String PATH = "/mnt/sdcard/";

	/**
	 * Returns a new ARGB_8888 bitmap with rounded corners and leaves the source unchanged. The
	 * corner radii are the width and height divided by pixels: for a 200x200 bitmap, pixels 2
	 * gives radius 100 and a circle, while pixels 10 gives radius 20.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, float pixels) {
		LogUtils.println("图片是否变成圆形模式了+++++++++++++");
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
     
        final Paint paint = new Paint();	
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
     
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The rounded rectangle drawn with the default opaque paint acts as the mask. SRC_IN then
        // keeps only the source pixels inside it, so the corners stay transparent from the cleared
        // canvas.
        canvas.drawRoundRect(rectF, bitmap.getWidth() /pixels, bitmap.getHeight() / pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        LogUtils.println("pixels+++++++" + String.valueOf(pixels));
        return output;
    }
	
	/**
	 * Stretches to exactly w by h with separate x and y factors, so the aspect ratio is not kept:
	 * 400x200 to 100x100 scales by 0.25 and 0.5. Filtering is on for smoother results.
	 */
	public static Bitmap getScaleBitmap(Bitmap bitmap, int w, int h){
		
		Bitmap bm = bitmap;
		int width = bm.getWidth();
		int height = bm.getHeight();
		int newWidth = w;
		int newHeight = h;

		float scaleWidth = 0;
		float scaleHeight = 0;

		scaleWidth = ((float) newWidth) / width;
		scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
	}
	
	/**
	 * Works only for a BitmapDrawable; any other Drawable makes the cast throw ClassCastException.
	 */
	public static Bitmap drawableToBitamp(Drawable drawable) { 
        BitmapDrawable bd = (BitmapDrawable) drawable; 
        return bd.getBitmap(); 
    } 
	
	/**
	 * 保存bitmap对象到本地目录
	 * @param mBitmap
	 * @param path
	 * @return
	 */
	public static boolean saveBitmap(Bitmap mBitmap, String path) {
		// Returns false when the file cannot be created or opened, or the bitmap cannot be written.
		// An existing file is overwritten. The output is always JPEG at quality 100, so transparency
		// is lost.
		boolean isSaveSuccess = false;
		File f = new File(path);
		try {
			
			f.createNewFile();
			
		} catch (IOException e) {
			e.printStackTrace();
			return isSaveSuccess;
		}
		FileOutputStream fOut = null;
		try {
			
			fOut = new FileOutputStream(f);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return isSaveSuccess;
		}
		boolean compressed = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			
			fOut.flush();
			fOut.close();
			
			// Success needs both compress returning true and the stream closing without error.
			isSaveSuccess = compressed;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSaveSuccess;
	}
	
	/**
	 * 通过资源id获取图片流，并计算被缩短的sampleSize值
	 * @param resId
	 * @param outWidth 容器宽度，0为实际
	 * @param outHeight 容器高度，0为实际
	 * @return BitmapFactory.Options
	 */
	private static BitmapFactory.Options getScaleBitmapOptions(int resId, int outWidth, int outHeight){
		// Returns null when no stream could be opened; otherwise the options are ready for a real
		// decode.
		BitmapFactory.Options options = null;
		InputStream stream = getBitmapStream(resId);
		if(stream != null){
			options = new BitmapFactory.Options();
			// Bounds-only decode: decodeStream fills outWidth and outHeight without allocating
			// pixels. This stream is used up and closed here, so the caller must open a fresh one
			// for the real decode.
			options.inJustDecodeBounds = true;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = 1;
			
			try {
				BitmapFactory.decodeStream(stream, null, options); 
				if(outWidth > 0 && outHeight > 0){
					int wSizeX = (int) Math.ceil(options.outWidth/outWidth);
					int wSizeY = (int) Math.ceil(options.outHeight/outHeight);
					// The sample size changes only when both ratios exceed 1, and the larger one
					// wins. A 1200x900 image for a 300x300 view gives wSizeX 4 and wSizeY 3, so
					// inSampleSize is 4. For 1200x400, wSizeY is 1 and the image decodes at full
					// size.
					if(wSizeY > 1 && wSizeX > 1){
						if(wSizeY > wSizeX){
							options.inSampleSize = wSizeY;
						}else{
							options.inSampleSize = wSizeX;
						}
					}
				}
				// Cleared so that the caller's decode with this same options object produces
				// pixels.
				options.inJustDecodeBounds = false;	
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			closeInputStream(stream);
		}
		
		return options;
	}
	
	/**
	 * 通过路径获取图片流，并计算被缩短的sampleSize值
	 * @param path
	 * @param outWidth 容器宽度，0为实际
	 * @param outHeight 容器高度，0为实际
	 * @return BitmapFactory.Options
	 */
	private static BitmapFactory.Options getScaleBitmapOptions(String path, int outWidth, int outHeight){
		// Same computation as the resource variant, but the stream comes from
		// getBitmapStream(path), so a URL may be downloaded or read from its cache file here.
		BitmapFactory.Options options = null;
		InputStream stream = getBitmapStream(path);
		if(stream != null){
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = 1;
			
			try {
				BitmapFactory.decodeStream(stream, null, options); 
				if(outWidth > 0 && outHeight > 0){
					int wSizeX = (int) Math.ceil(options.outWidth/outWidth);
					int wSizeY = (int) Math.ceil(options.outHeight/outHeight);
					if(wSizeY > 1 && wSizeX > 1){
						if(wSizeY > wSizeX){
							options.inSampleSize = wSizeY;
						}else{
							options.inSampleSize = wSizeX;
						}
					}
				}
				options.inJustDecodeBounds = false;	
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			closeInputStream(stream);
		}
		
		return options;
	}
	
	/**
	 * 通过流保存到本地路径
	 * @param path
	 * @param input
	 */
	private static void saveInputStream(String path, InputStream input){
		// input is read to its end but not closed here. Errors are logged, never thrown; a read
		// or write error deletes the partial file.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(path));
			
			// Copies in 1 KB chunks until read returns -1.
			byte[] buffer = new byte[1024];
			int count = 0;
			while((count = input.read(buffer)) != -1){
				out.write(buffer, 0, count);
			}
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
			// Reached only for failures after the file was opened, since FileNotFoundException is
			// caught above.
			new File(path).delete();
		}
		finally{	
			if(out != null){
				try {
					out.close();
					out = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 通过图片资源id获取流
	 * @param resId
	 * @return InputStream
	 */
	private static InputStream getBitmapStream(int resId){
		// Needs a current activity; if currentActivity returns null, this line throws
		// NullPointerException.
		Context context = ActivityManager.getInstance().currentActivity();
		return context.getResources().openRawResource(resId);
	}

	/**
	 * 通过url(链接或本地路径)获取图片流
	 * @param path
	 * @return InputStream
	 */
	private static InputStream getBitmapStream(String path){
		InputStream is = null;
		try {		
			try {
				// The local file for path is tried first when the cache status is reported
				// valid, and always for local paths. For http(s) URLs this is the file named by getFileName.
				boolean hasCache = SocializeConfig.getSocializeConfig().getCacheValidStatus();
				if(hasCache || getFileName(path).equals(path)){
					is = new FileInputStream(new File(getFileName(path)));
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// A missing or empty cache file falls through to a download. For a plain file path
			// whose file is missing, new URL throws MalformedURLException, the outer catch logs
			// it, and null is returned.
			if(is == null || is.available() <= 0){
				closeInputStream(is);
				is = null;
				InputStream urlStream = new URL(path).openStream();
				// The download is written to the cache file and then reopened, so in this branch
				// the returned stream reads from disk.
				saveInputStream(getFileName(path), urlStream);
				closeInputStream(urlStream);
				is = new FileInputStream(new File(getFileName(path)));
			}			
		} catch (Exception e) {
			LogUtils.e("BitmapUtil", "读取图片流出错" + e.toString());
		}
		return is;
	}

	/**
	 * 通过资源id获取图片，并根据需求宽高进行优化裁剪，K
	 * 该方法会根据图片宽高加载到相同比例的图片
	 * 图片只会少不会大;
	 * 注意：若加载成功，则获取到图片需要调用recycle方法;
	 * @param resId
	 * @param outWidth 容器宽度
	 * @param OutHeight 容器高度
	 * @return Bitmap
	 */
	public static Bitmap loadImage(int resId, int outWidth, int OutHeight){
		Bitmap bmp = null;
		InputStream stream = null;
		
		try {
			stream = getBitmapStream(resId);
			// The caller owns the returned bitmap and should recycle it; null means the decode
			// failed.
			bmp = BitmapFactory.decodeStream(stream, null, getScaleBitmapOptions(resId, outWidth, OutHeight));
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			closeInputStream(stream);
		}
		
		return bmp;
	}
	
	/**
	 * 通过路径获取图片，并根据需求宽高进行优化裁剪，K
	 * 该方法会根据图片宽高加载到相同比例的图片
	 * 图片只会少不会大;
	 * 注意：若加载成功，则获取到图片需要调用recycle方法;
	 * @param path
	 * @param outWidth 容器宽度
	 * @param OutHeight 容器高度
	 * @return Bitmap
	 */
	public static Bitmap loadImage(String path, int outWidth, int OutHeight){
		Bitmap bmp = null;
		InputStream stream = null;
		
		// A null or empty path returns null without any I/O.
		if(!TextUtils.isEmpty(path)){			
			try {
				stream = getBitmapStream(path);
				// Both this stream and the one inside getScaleBitmapOptions go through
				// getBitmapStream, so for a URL the cache and download rules apply to each
				// opening.
				bmp = BitmapFactory.decodeStream(stream, null, getScaleBitmapOptions(path, outWidth, OutHeight));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeInputStream(stream);
			}
		}
		
		
		return bmp;
	}
	
	/**
	 * 通过资源id获取图片，并根据需求宽高进行优化裁剪, 并设置到ImageView上
	 * 该方法会根据图片宽高加载到相同比例的图片
	 * 图片只会少不会大;
	 * 注意：若加载成功，则获取到图片需要调用recycle方法;
	 * @param resId
	 * @param outWidth 容器宽度
	 * @param OutHeight 容器高度
	 * @param attach 要设置图片的容器
	 * @return Bitmap
	 */
	public static Bitmap loadImage(int resId, int outWidth, int OutHeight, ImageView attach){
		Bitmap bmp = loadImage(resId, outWidth, OutHeight);
		// The view is updated only when the decode succeeded and a view was given; the bitmap is
		// returned either way, possibly null.
		if(bmp != null && attach != null)
			attach.setImageBitmap(bmp);
		
		return bmp;
	}
	
	/**
	 * 通过路径获取图片，并根据需求宽高进行优化裁剪, 并设置到ImageView上
	 * 该方法会根据图片宽高加载到相同比例的图片
	 * 图片只会少不会大;
	 * 注意：若加载成功，则获取到图片需要调用recycle方法;
	 * @param path
	 * @param outWidth 容器宽度
	 * @param OutHeight 容器高度
	 * @param attach 要设置图片的容器
	 * @return Bitmap
	 */
	public static Bitmap loadImage(String path, int outWidth, int OutHeight, ImageView attach){
		Bitmap bmp = loadImage(path, outWidth, OutHeight);
		if(bmp != null && attach != null)
			attach.setImageBitmap(bmp);
		
		return bmp;
	}
	
	/**
	 * Ignores null and logs close failures, so callers can use it directly in finally blocks.
	 */
	private static void closeInputStream(InputStream stream){
		if(stream != null){
			try {
				stream.close();
			} catch (Exception e) {
				LogUtils.d(TAG, e.toString());
			}
		}		
	}
	
	// 获取用户头像图片链接，根据uid
	public static String getAvatarUrlById(int uid, boolean refreshCache) {
		String photourl = "http://api.musicapp.example/userimg.php?uid=%d";
		
		String avatarUrl = null;
		// Cached user info is used only when its uid matches the requested one. A missing or empty
		// avatar URL falls back to the template: uid 42 gives the template with 42 in place of %d.
		UserInfo userinfo = UserInfoManager.getInstance().getCacheUserInfo(uid);
		if(userinfo != null && uid == userinfo.getUid()){
			avatarUrl = userinfo.getAvatarUrl();
			if(avatarUrl == null || avatarUrl.length() <= 0){
				avatarUrl = String.format(photourl, uid);
			}
		}
		else{
			avatarUrl = String.format(photourl, uid);
		}
		
		// Removes the URL from the image loader's disk and memory caches so the loader no longer
		// holds it. Any exception from either removal is ignored.
		if(refreshCache){
			try{
				ImageLoader.getInstance().getDiskCache().remove(avatarUrl);
				ImageLoader.getInstance().getMemoryCache().remove(avatarUrl);
			}
			catch(Exception e){}
		}
		
		return avatarUrl;
	}
	
	public static String getFileName(String path){
		if(TextUtils.isEmpty(path)){
			return "";
		}
		// Only http and https URLs are mapped, to PATH plus AesHelper.md5 of the full URL. Any
		// other string comes back unchanged, and getBitmapStream relies on that to tell local
		// paths from URLs.
		if(path.startsWith("http://") || path.startsWith("https://")){
			path = PATH + AesHelper.md5(path);
		}
		return path;
	}

}
