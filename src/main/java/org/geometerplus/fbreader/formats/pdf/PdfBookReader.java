/*
 * Wraps the native adobe_rmsdk library for PDF and EPUB documents. open obtains an integer
 * document handle and keeps it in nativeDoc, and almost every public method forwards that handle
 * to one native call. open must come first, and close releases the handle and sets it back to 0.
 * The static mIsReading and mDecodeCount are shared by every instance and follow opens and closes.
 * decodeZoomImage runs native slice decodes one at a time across all instances.
 */
package org.geometerplus.fbreader.formats.pdf;

import android.util.Log;

public final class PdfBookReader {
	
	private static final String TAG = "BooksProvider+PdfBookReader";
	private static final boolean DEBUG = true;
	
	private static void LOG(String string) {
		if (DEBUG) {
			Log.d(TAG, string);
		}
	}
	static {
		// A failed load is only logged; any later native call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("adobe_rmsdk");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "Could not load adobe_rmsdk natives" + ule);
		}
	}

	private native String pdfDecodeText(int doc, int index,int multiplan_nums);

	private native int[] pdfDecodeImage(int doc, int mPageIndex, int screen_width, int screen_heigth, int rotate, int page_flag);

	private native int[] pdfDecodeImageSlice(int doc, int mPageIndex,int page_flag,int screen_width, int screen_heigth, int rotate, int rect_x,int rect_y, int rect_width, int rect_heigth,String curpdfbookmark);

	private native void setpdfMargins(int doc,int leftmargin,int rightmargin,int topmargin,int bottommargin);

	private native int epubDecodeImageSlice(int doc, int mPageIndex,int page_flag,int screen_width, int screen_heigth, int rotate, int rect_x,int rect_y, int rect_width, int rect_heigth,String curpdfbookmark,int[] color_array);
	
	private native int pdfOpen(final String fileName, final String path);

	private native String pdfGetInfo(int doc, int index);

	private native int pdfGetPageCount(int doc);

	private native void pdfClose(int doc);

	private native void pdfRelease(int doc);
	
	private native void pdfSetBackgroundAndFontsColor(int doc, int i, int j, int k, int l,int m, int n);
	
	private static native boolean isReading();

	private native int getpdfheigth(int doc);
	
	private native int getpdfwidth(int doc);
	
	private native int getpdfDecodeheigth(int doc);
	
	private native int getpdfDecodewidth(int doc);
	
	private native int getpdfpageindex(int doc);
	
	private native int getpdfpageflag(int doc);
	
	private native int JNI_getParentofChildItemNum(int doc, int nParentItemIndex);
	
    private native int JNI_PdfGetOutLineItem(int doc, int parentItem,int cItemIndex);
    
    private native String  JNI_PdfGetOutLineItemContent(int doc, int nItemHandle);
    
    private native int JNI_PdfGetPageNumOfOutlineItem(int doc, int nItemHandle);
    
    private native String JNI_PdfGetBookmarkOfOutlineItem(int doc, int nItemHandle);
    
    private native int JNI_pdfdecodejpg(int doc, int page_index,String decodepath,int quality,int width, int height,int rotate);
    
    private native int pdfGetDocErrCode(int doc);
    
    private native String pdfGetCurLocBookmark(int doc);
    
    private native void pdfCancal(int doc);
	
    private native String drmActivation(String device_key, String credential, String adobedns);
    private native String drmFulfillment(String acsmFile, String applicationSupportDir);
    private native double drmReportProgress();
    private native int pdfEnableCutWhiteEdge(int doc, int enable, int range, int sabe_cut, int marginleft, int marginright);
    private native int pdfGetPageCountExt(int doc, int[] color_array);
	/**
	 * Shared by all instances: a successful open sets it, and a close or failed open on any
	 * instance clears it.
	 */
	private static boolean mIsReading = false;
	/**
	 * Goes up by one on each successful open and down by one on each close of an open document.
	 */
	private static int mDecodeCount = 0;
	/**
	 * 0 means no open document.
	 */
	private int nativeDoc = 0;
	private boolean mIsOpen = false;
	/**
	 * Set when a failed open reports error code 1; getNativeDocValue then reports 1.
	 */
	private boolean expiredFlag = false;
	private int mCurrentPdfPageIndex = 0;
	
	/**
	 * Sets the handle to 0 without calling pdfClose and without changing mIsOpen or mDecodeCount.
	 */
	public void clearNativeDoc(){
		nativeDoc = 0;
	}
	
	private int MAX_STORE_PDFNUM=6;//存储在内存中的页数
   
	/**
	 * Cleared for the length of a native slice decode in decodeZoomImage.
	 */
	private boolean isDecodeOver = true;
	private int mLastEpubPageIndex = 1;
	private int mTotalPagesForOneEpub = 0;
	private int mSecondPageForOneEpub = 0;
	
   private String fileNameStr;
	
	/**
	 * Always returns true.
	 */
	public boolean readBook() {
		return true;
	}
	
	public boolean isOpen() {
		return mIsOpen;
	}
	
	public boolean open(final String filename) {
		// Closes any document already open, so its count and native handle are released before the
		// handle is replaced.
		close();
		fileNameStr=filename;
		nativeDoc = pdfOpen(filename, "/data/media");
		LOG("native open "+filename+" open result:"+"nativeDoc = "+nativeDoc);
		if(0 != nativeDoc){
			 mIsOpen = true;
			 mIsReading = true;
			 mDecodeCount++;
		}else{
			mIsOpen = false;
			mIsReading = false;
			// On failure nativeDoc is 0, so the error code is read through the zero handle; only
			// code 1 marks the document expired.
			if (1 == pdfGetDocErrCode()) {
				this.expiredFlag = true;
			} else {
				this.expiredFlag = false;
			}
		}
		
		return mIsOpen;
	}
	
	/**
	 * Lets callers tell an expired document (1) apart from a plain failed open (0).
	 */
	public int getNativeDocValue() {
		if (this.expiredFlag) {
			return 1;
		}
		return this.nativeDoc;
	}	
	
	private int[] intBuff = null;
	public int getPageCount() {
		LOG("fileNameStr="+fileNameStr);
		// The check ignores case, so "BOOK.PDF" matches as well.
		if(fileNameStr.toLowerCase().endsWith(".pdf") || fileNameStr.toLowerCase().endsWith(".rpdf")){
			if(intBuff == null){
				// 1280*720*2 = 1,843,200 ints, allocated once per instance and reused by later
				// calls.
				intBuff = new int[1280*720*2];
			}
			return callpdfGetPageCountExt(intBuff);
		}else{
			// Other files pass the current buffer, which is null unless an earlier PDF call on
			// this instance allocated it.
			return callpdfGetPageCountExt(intBuff);
		}
	}

	public String decodeText(int page,int multiplan_nums) {
		return pdfDecodeText(nativeDoc, page, multiplan_nums);
	}
	
	public String getpdfinfo(int page) {
		String pdfinfo = pdfGetInfo(nativeDoc, page);
		// An empty info string is returned as null.
		if("".equals(pdfinfo)){
			pdfinfo = null;
		}
		return pdfinfo;
	}
	
	public int[] decodeZoomImage(final int page, final int flag,final int w,
			 final int h, final int rotate,  final int x,  final int y, final int width,
			 final int heigth,  final String bookmark) {
		// The lock is the TAG string constant, so slice decodes on every instance share it and run
		// one at a time.
		synchronized(TAG){
			int[]images = null;
			
		// Returns null when no document is open, the page lies outside 1 to getPageCount(), or
		// mCurrentPdfPageIndex is nonzero; getPageCount runs a native count on each call.
		if(mIsOpen == false || (page > getPageCount()) || (page)<=0 || mCurrentPdfPageIndex != 0){
			
		}else{
			if((mCurrentPdfPageIndex == 0) && isDecodeOver){
				isDecodeOver = false;
				images = pdfDecodeImageSlice(nativeDoc, page, flag, w, h, rotate, x, y, width, heigth,bookmark);
				isDecodeOver = true;
			}
		}
		return images;
		}
	}
	
	/**
	 * Does nothing unless a document is open, so repeated calls never lower mDecodeCount twice.
	 */
	public void close() {
		if (mIsOpen) {
			Log.d(TAG, "close");
			mIsOpen = false;
			mIsReading = false;
			pdfClose(nativeDoc);
			nativeDoc = 0;
			mDecodeCount--;
		}
	}
	
	public static int getDecodeCount() {
		return mDecodeCount;
	}

	public static boolean isPdf(final String fileName) {
		// A static native check on the file name, so no document needs to be open.
		return pdfIsPdf(fileName);
	}
	public static boolean checkIsReading(){
		return mIsReading;
	}
	
	private static native boolean pdfIsPdf(String fullFilename);
	
    public int getpdf_heigth(){
    	return getpdfheigth(nativeDoc);
    }
    
    public int getpdf_width(){
    	return getpdfwidth(nativeDoc);
    }

	public int getpdf_decode_heigth(){
    	return getpdfDecodeheigth(nativeDoc);
    }
    
    public int getpdf_decode_width(){
    	return getpdfDecodewidth(nativeDoc);
    }
    
    public int getEpubPageIndex(){
    	return getpdfpageindex(nativeDoc);	
    }
    
	public int getEpubPageflag(){
    	return getpdfpageflag(nativeDoc);	
    }
	
	public void CancleAdobeDecode(){
        pdfCancal(nativeDoc);		
	}
	
	public String GetCurLocBookmark(){
		     return pdfGetCurLocBookmark(nativeDoc);
	}
	/**
	 * Passes the margins to the native call in the order left, right, top, bottom.
	 */
	public void SetpdfMargins(int left,int top,int right,int bottom){
		setpdfMargins(nativeDoc,left,right,top,bottom);
	}
	
   public int getParentofChildItemNum(int parent_index){
	      return JNI_getParentofChildItemNum(nativeDoc, parent_index);	
     }
   
    public int PdfGetOutLineItem(int parent_index,int index){
	       return  JNI_PdfGetOutLineItem(nativeDoc,parent_index, index);	
   }
    
    public String PdfGetOutLineItemContent(int nItem){
    	return JNI_PdfGetOutLineItemContent(nativeDoc, nItem);
    }
    
    public int PdfGetPageNumOfOutlineItem(int nItemHandle){
    	return JNI_PdfGetPageNumOfOutlineItem(nativeDoc,nItemHandle);
    }
    
    public String PdfGetBookmarkOfOutlineItem(int nItemHandle){
    	return JNI_PdfGetBookmarkOfOutlineItem(nativeDoc, nItemHandle);
    }
    
    /**
     * Uses the current handle, which is 0 after a failed open or a close.
     */
    public int pdfGetDocErrCode() {
    	return pdfGetDocErrCode(nativeDoc);
    }
    
    public int PdfDecodeToJpg(final int pageIndex,final String decodepath,final int quality,final int width,final int height,final int rotate) {
	   return JNI_pdfdecodejpg(nativeDoc, pageIndex,decodepath,quality,width,height,rotate);
    }
    
    /**
     * The DRM calls take no document handle and work without an open document.
     */
    public String calldrmActivation(String device_key, String credential, String adobedns){
    	return drmActivation(device_key,credential,adobedns);
    }
    
    public String calldrmFulfillment(String acsmFile, String applicationSupportDir){
    	return drmFulfillment(acsmFile, applicationSupportDir);
    }
    
    public double calldrmReportProgress(){
    	return drmReportProgress();
    }
    
    public int callpdfEnableCutWhiteEdge(int enable, int range, int sabe_cut, int marginleft, int marginright){
    	return pdfEnableCutWhiteEdge(nativeDoc,enable,range,sabe_cut,marginleft,marginright);
    }
    
    /**
     * The array is handed to the native call as its color_array argument.
     */
    public int callpdfGetPageCountExt(int[] color_array){
    	return pdfGetPageCountExt(nativeDoc,color_array);
    }
    
}
