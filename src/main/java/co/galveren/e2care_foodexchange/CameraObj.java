/*
 * Builds a timestamped JPEG path under a directory and shrinks and re-orients the image stored
 * there in place. A static helper shows either a file or an asset placeholder in an ImageView
 * through the Universal Image Loader singleton. The constructor creates the directory and fixes
 * the path, and updateFile can point the object at another file. rewrite reads and then overwrites
 * whatever file mFile names at that moment, so the image must already exist there when it is
 * called.
 */
package co.galveren.e2care_foodexchange;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraObj {
	/**
	 * Target image file: set by the constructor or replaced by updateFile, then read and
	 * overwritten by rewrite.
	 */
	private File mFile;
	
	public CameraObj(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// The name has one-second resolution, JPEG_yyyyMMdd_HHmmss.jpg, so two objects created in
		// the same second for the same directory get the same path.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + ".jpg";
		mFile = new File(dir, imageFileName);
	}
	
	public File getFile()
	{
		return mFile;
	}
	
	public void updateFile(String fileName)
	{
		// Takes a full path, not a name relative to the constructor's directory.
		mFile = new File(fileName);
	}
	
	/**
	 * Downsamples, applies the EXIF rotation and overwrites the same file as JPEG at quality 80.
	 * A file that does not decode is left as it is. Any exception gives false, possibly after a
	 * partial write.
	 */
	public Boolean rewrite()
	{
	    try {
	    	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    	// This first pass reads only the dimensions into outWidth and outHeight and allocates
	    	// no pixels.
	    	bmOptions.inJustDecodeBounds = true;
	    	BitmapFactory.decodeFile(mFile.getAbsolutePath(), bmOptions);
		    int beforeWidth = bmOptions.outWidth;
		    int beforeHeight = bmOptions.outHeight;
		    
		    // scale down towards 720x950
	        int scale = Math.min(beforeWidth / 720, beforeHeight / 950);
	 
	        // The integer divisions give the sample size: a 3000x4000 photo gives min(4, 4) = 4,
	        // so each side decodes at a quarter. Anything narrower than 720 or shorter than 950
	        // gives 0, which the decoder treats as no downsampling.
	        bmOptions.inJustDecodeBounds = false;
	        bmOptions.inSampleSize = scale;
	        
	        Bitmap photo = BitmapFactory.decodeFile(mFile.getAbsolutePath(), bmOptions);
	        if (photo == null) return false;
	        
	        // rotation
            float degrees = 0; // rotation degree
            // EXIF is read from the file before it is overwritten; the output is written from the
            // bitmap alone, so the rotation has to be applied to the pixels here.
            ExifInterface exif = new ExifInterface(mFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation) {
            // Only 90, 180 and 270 rotate. Any other orientation value leaves the pixels as decoded.
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            }
	        
            if (degrees > 0)
			{
	        	Matrix matrix = new Matrix();
	            matrix.postRotate(degrees);
	            // createBitmap returns a new rotated bitmap; for 90 and 270 degrees its width and
	            // height are swapped.
	            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
			}
            
        	// save bitmap
        	try (FileOutputStream out = new FileOutputStream(mFile)) {
	        photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
	        out.flush();
        	}
	        
        	return true;
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return false;
		
	}
	
	public static void displayPhoto(String fileSearch, ImageView photo, String placeHolder)
	{
		try
		{
			String placeHolderDefault = "empty720x238.png";
	        if (placeHolder.indexOf("search/") != -1) placeHolderDefault = "empty82x82.png";
	        else if (placeHolder.indexOf("record/") != -1) placeHolderDefault = "empty211x211.png";
			
			if (fileSearch == null)
			{
				try
				{
					String filePath = "assets://photos/" + placeHolder;
					// loadImageSync acts as an existence test; it runs on the calling thread
					// before the asynchronous displayImage.
					if (ImageLoader.getInstance().loadImageSync(filePath) == null) filePath = "assets://photos/" + placeHolderDefault;
					ImageLoader.getInstance().displayImage(filePath, photo);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				File file = new File(fileSearch);
			    if (file.exists()) 
			    {
			        String filePath = "file://" + fileSearch;
			        ImageLoader.getInstance().displayImage(filePath, photo);
			    }
			    else
			    {
			    	try
					{
			    		String filePath = "assets://photos/" + placeHolder;
						if (ImageLoader.getInstance().loadImageSync(filePath) == null) filePath = "assets://photos/" + placeHolderDefault;
			    		ImageLoader.getInstance().displayImage(filePath, photo);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					} 
			    }
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
