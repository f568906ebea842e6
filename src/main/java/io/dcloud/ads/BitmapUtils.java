/*
 * Decodes image bytes from a file or a stream into a Bitmap and turns it upright according to the
 * EXIF orientation tag. Both decode methods first read the whole source into a byte array with
 * readStream. They read the tag from those bytes with ExifInterface and decode the same array.
 * When the tag is above 1, they pass the decoded bitmap to rotateBitmap. Failures come back as
 * null rather than as exceptions.
 */
package io.dcloud.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import io.dcloud.common.util.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class BitmapUtils {

    /**
     * 按方向旋转图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        // A failed decode yields a null bitmap, which passes straight through here instead of
        // throwing.
        if (bitmap == null) {
            return null;
        }
        int rotationDegrees = getRotationDegrees(orientation);
        if (rotationDegrees > 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotationDegrees);
            // The rotated copy is a new bitmap, so width and height swap for 90 and 270 degrees.
            // The source bitmap is not recycled here.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }
    }


    /**
     * 根据方向获取旋转角度
     */
    private static int getRotationDegrees(int orientation) {
        // Only EXIF values 6, 3 and 8 rotate. Every other value, including 1 (normal) and 0 (no
        // tag), gives 0, so rotateBitmap returns the input unchanged.
        switch (orientation) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }


    /**
     * The EXIF orientation; 0 for an image without the tag.
     */
    private static int getOrientation(ExifInterface ei) {
        String tag = ei.getAttribute("Orientation");
        return tag == null ? 0 : Integer.parseInt(tag);
    }

    public static Bitmap decodeFile(File f,BitmapFactory.Options opt){
        try {
            ExifInterface ei = new ExifInterface(f);
            // An image without the tag is decoded as it is. Any Throwable from here through
            // decoding, including a parse failure of the tag, makes this method return null.
            int orientation = getOrientation(ei);
            
            byte[] fileBuffer = readFile(f);
            // Values above 1 that getRotationDegrees does not map still go through rotateBitmap
            // and come back unrotated.
            if (orientation > 1) {
                return rotateBitmap(BitmapFactory.decodeByteArray(fileBuffer, 0, fileBuffer.length, opt), orientation);
            }
            return BitmapFactory.decodeByteArray(fileBuffer, 0, fileBuffer.length, opt);
        }catch(Throwable t){}
        return null;
    }
    
    public static Bitmap decodeStream(InputStream is,BitmapFactory.Options opt){
        try {
            byte[] streamBuffer = BitmapUtils.readStream(is);
            
            // The EXIF reader gets its own stream over the buffer, so the whole array stays intact
            // for decoding.
            InputStream isExif = new ByteArrayInputStream(streamBuffer);
            ExifInterface ei = new ExifInterface(isExif);
            try{                
                isExif.close();
            }catch(Exception e){}
            
            int orientation = getOrientation(ei);
            if (orientation > 1) {
                return rotateBitmap(BitmapFactory.decodeByteArray(streamBuffer, 0, streamBuffer.length, opt), orientation);
            }
            
            return BitmapFactory.decodeByteArray(streamBuffer, 0, streamBuffer.length, opt);
        }catch(Throwable t){}
        return null;
    }
    
    /**
     * Reads to the end in 10240-byte chunks. The caller's stream is closed on both success and
     * failure, and an I/O error gives null rather than partial data.
     */
    public static byte[] readStream(InputStream is) {  
       try {  
           ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
           byte[] buffer = new byte[10240];
           int readNum = 0;
           while((readNum=is.read(buffer)) != -1){  
               outStream.write(buffer, 0, readNum);
           }
           is.close(); 
           outStream.close();
           return outStream.toByteArray(); 
       } catch(Exception e) {
           try{ is.close(); }catch(Exception ignored){}
           return null;  
       }  
    } 
    
    private static byte[] readFile(File f) {  
       try {  
    	   // A null result makes decodeFile's length access throw if it gets that far, so
    	   // decodeFile returns null.
    	   if(f == null || !f.exists()){
    		   return null;
    	   }
           return readStream(new FileInputStream(f));
       } catch(Exception e) {
           return null;  
       }  
    } 
}
