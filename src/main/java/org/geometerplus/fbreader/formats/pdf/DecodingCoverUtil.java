/*
 * Finds a cover image inside an OEB/EPUB package given as a ZLFile and caches a small PNG copy
 * under Paths.coverDirectory(). readEpubCover first looks for a cover.xml or cover.xhtml
 * description: readFile loads it and searchImageStr pulls out an image file name, which is then
 * matched against the package's children. Without a description, getCoverDirectFile takes the
 * first child whose name contains "cover" and has an image extension. Both paths reject target
 * files that resolve outside the cover directory, reuse a file that already exists, and otherwise
 * let makesmallcover scale the image to the 90x120 icon size.
 */
package org.geometerplus.fbreader.formats.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.android.rk.bookspath.Paths;
import com.android.rk.filesystem.ZLFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecodingCoverUtil {

	private static String searchImageStr(final String finalString) {
		 // Each of "<" and ">" is a separate delimiter, so the tokens are tag bodies and the text
		 // between tags.
		 String delimiters = "<>";
		 //获取包含图片的字符串
	     StringTokenizer token = new StringTokenizer(finalString, delimiters);    
	     String coverFileStr = null;
	     while(token.hasMoreTokens()) {
	    	 String temp = token.nextToken();
	    	 // Takes the first "<"/">"-separated token naming an image or img; the name is its first
	    	 // file name with an extension, after any folders, so "img src=../images/cover.jpg"
	    	 // gives "cover.jpg", and a token with none gives null.
	    	 if ((-1 != temp.indexOf("image")) || (-1 != temp.indexOf("img"))) {
	    		 Matcher name = Pattern.compile("[^/\"'=\\s]+\\.\\w+").matcher(temp);
	    		 coverFileStr = name.find() ? name.group() : null;
	    		 break;
	    	 }
	     }
	     return coverFileStr;
	}
	
	/**
	 * Returns null when the stream can't be opened. Text is decoded as GB2312, and lines are
	 * joined with no separator because readLine strips line ends, so a tag split over two lines is
	 * glued back together.
	 */
	private static StringBuffer readFile(final ZLFile file) throws IOException {
		InputStream input;
		StringBuffer finalString = new StringBuffer(1000);
    	try {
      		input = file.getInputStream();	
    	} catch (IOException ex) {
    		ex.printStackTrace();
    		return null;
    	}
    	BufferedReader reader = new BufferedReader(new InputStreamReader(input, "GB2312"));
    	for (;;) {
    		String str = reader.readLine();
    		if (str == null) {
    			break;
    		}
    		//获得文件内容
    		finalString.append(str);
         }
       reader.close(); 
       return finalString;
	}
	
	
	/**
	 * 从oeb包的cover.xml或cover.xhtml中读取封面图片的文件名
	 * @param oebFile
	 * @return String
	 */
	private static String getCoverFile(final ZLFile oebFile){
		String coverfilestr = null;
		// Only the first child named cover.xml or cover.xhtml (case-insensitive) is read; the loop
		// stops there even if no image name is found.
		for (ZLFile child : oebFile.children()) {
			if (child.getName(false).equalsIgnoreCase("cover.xml") || child.getName(false).equalsIgnoreCase("cover.xhtml")) {
				StringBuffer strbuffer;
				try {
					strbuffer = readFile(child);
					if (strbuffer != null) {
						coverfilestr = searchImageStr(strbuffer.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return coverfilestr;
	}
	
	/**
	 * 
	 * @param file
	 * Description 直接扫描oeb这个压缩包, 找到封面上的图片
	 * @return  String
	 */
	private static String getCoverDirectFile(final ZLFile file) {
		String coverPath = null;
		for (ZLFile child : file.children()) {
			if (child.getName(true).toLowerCase().contains("cover") &&
					(child.myExtension.equalsIgnoreCase("jpg") || child.myExtension.equalsIgnoreCase("jpeg") 
							|| child.myExtension.equalsIgnoreCase("bmp") || child.myExtension.equalsIgnoreCase("gif") 
							|| child.myExtension.equalsIgnoreCase("png"))) {
				String bookname = file.getName(true); 
				String coverfilename = child.getName(false);
				// Book name, package extension and cover file name are joined with no separators
				// into one file name in the cover directory.
				String targetFilePath = Paths.coverDirectory() +bookname +file.myExtension +coverfilename;
				File targetFile = new File(targetFilePath);
				// A name that resolves outside the cover directory ends the search, so this method
				// then returns null.
				if (!isInsideCoverDirectory(targetFile)) {
					break;
				}
				if (targetFile.exists()) {
					//如果封面文件存在了，就直接返回封面的名字
					coverPath = targetFilePath;
				} else {
					//否则读取处理封面
					try {
						if (makesmallcover(child,targetFile)) {
							coverPath = targetFilePath;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
		return coverPath;
	}
	
	
	private static boolean isInsideCoverDirectory(File targetFile) {
		try {
			String base = new File(Paths.coverDirectory()).getCanonicalPath();
			String target = targetFile.getCanonicalPath();
			// Adding the separator stops a sibling such as "/covers2/a.png" from passing for base
			// "/covers"; the base directory itself also fails. An IOException counts as outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns false when the image can't be decoded or the target can't be opened. Otherwise it
	 * writes a PNG and returns true.
	 */
	private static boolean makesmallcover(ZLFile sourceFile,File targetFile) throws IOException{
		final int ICON_WIDTH = 90;// 设置封面Icon的宽度
		final int ICON_HEIGHT = 120; // 设置封面Icon的高度
		
		InputStream input = sourceFile.getInputStream();
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		if(bitmap == null){
			input.close();
			return false;
		}
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		if (srcWidth > ICON_WIDTH || srcHeight > ICON_HEIGHT) {
			// 缩放到封面Icon的大小
			float scaleWidth = ((float) ICON_WIDTH) / srcWidth;
			float scaleHeight = ((float) ICON_HEIGHT) / srcHeight;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight,
					matrix, true);
			
		}
		FileOutputStream output = null;

		if (bitmap != null) {
			try {
				output = new FileOutputStream(targetFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				input.close();
				return false;
			}
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			
		}
		output.close();
		input.close();
		return true;
	}
	
	/**
	 * Returns the cached cover's path, or null when no cover is found or made.
	 */
	public static String readEpubCover(final ZLFile file) {
		String coverPath = null;
		String coverFile = getCoverFile(file);
		if(coverFile!=null){
			for (ZLFile child : file.children()) {
				// An exact, case-sensitive match against the name taken from the cover
				// description.
				if (child.getName(false).equals(coverFile)) {
					String bookname = file.getName(true); 
					String coverfilename = child.getName(false);
					String targetFilePath = Paths.coverDirectory() +bookname +file.myExtension +coverfilename;
					File targetFile = new File(targetFilePath);
					// Unlike getCoverDirectFile, a target outside the cover directory only skips
					// this child, and the search goes on.
					if (!isInsideCoverDirectory(targetFile)) {
						continue;
					}
					if (targetFile.exists()) {
						//如果封面文件存在了，就直接返回封面的名字
						coverPath = targetFilePath;
					} else {
						//否则读取处理封面
						try {
							// A newly made cover returns at once, and a cover that can't be made
							// returns null; a cover that is already cached keeps the loop going and
							// returns the last match.
							return makesmallcover(child,targetFile) ? targetFilePath : null;
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
					}
				}
			}
		} else {
			// 直接去直接的文件在分析图片, 当没找到封面的描叙文件cover.xml
			coverPath = getCoverDirectFile(file);
		}
		return coverPath;
	}
	
}
