/*
 * Wraps a native PDF renderer. The static block sets up encryption, loads the native library and
 * registers fallback fonts, recording in IS_SUPPORTED whether all of it worked. A constructor
 * opens the file through one of three native open calls and keeps the returned handle in
 * m_nativePdfDoc. The render methods and page-size getters take page numbers shifted by
 * mStartPageOffset, so a file holding only part of a publication can be addressed with publication
 * page numbers. Renders are serialized on the instance, and requestRelease asks the native side to
 * stop rendering and then frees the document.
 */
package pdf.odyssey;

import android.graphics.Bitmap;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.mylibrary.Encryption;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;

import java.io.File;

public class PdfDocument {
	private static final long RENDER_TIMEOUT_MS = 100000;

	private static final boolean IS_SUPPORTED;
	
	private boolean mIsReleased;

	static {
		boolean isSupported = true;

		// Any failure, including a missing native library, is caught so the class still loads;
		// callers check isPDFSupported instead.
		try {
			Encryption.init();
			System.loadLibrary("odyssey");
			initFields();
			addFallbackFonts();
		} catch (Throwable t) {
			t.printStackTrace();
			isSupported = false;
		}

		IS_SUPPORTED = isSupported;
	}

    private static void addFallbackFonts() {
        // Registers the single fallback font for the four Adobe CJK character collections, but
        // only when the font file exists under the app storage directory; otherwise nothing is
        // registered.
        String appPath = DataStorageHelper.getDirectory(true).getAbsolutePath() + "/";

        if (new File(appPath + "fallback/DroidSansFallback.ttf").exists()) {

            addFontFallBack("Adobe-CNS1", appPath + "fallback/DroidSansFallback.ttf");
            addFontFallBack("Adobe-Japan1", appPath + "fallback/DroidSansFallback.ttf");
            addFontFallBack("Adobe-GB1", appPath + "fallback/DroidSansFallback.ttf");
            addFontFallBack("Adobe-Korea1", appPath + "fallback/DroidSansFallback.ttf");
        }
    }

	public static boolean isPDFSupported() {
		return IS_SUPPORTED;
	}

	/**
	 * Native handle; 0 means no document is open, and every render method then returns false
	 * without calling native code.
	 */
	public long m_nativePdfDoc = 0;

	public boolean m_isUseBitmapScaleDown = false;

	public float m_bitmapScaleDownThreshold = 0.7f;

	private boolean m_isRenderAnnotation = false;

	private boolean m_isReplaceTextField = false;

	private String m_textFieldTitle = "PD_CUSTOMERINFO_0";

	private String m_textFieldText = "NOT FOR SALE. PRINTED BY EXAMPLE PUBLISHER. ALL RIGHTS RESERVED";

	private final String mPdfPath;
	
	/**
	 * Subtracted from every page number before it reaches native code.
	 */
	private int mStartPageOffset = 0;
	
	private static class PdfDocumentException extends RuntimeException {
		
		public PdfDocumentException(String message) {
			super(message);
		}
	}
 
	protected PdfDocument(MyLibraryItem paper, int encryptType, String p1, String p2) {
		this(paper.getPdfFile(), paper, encryptType, p1, p2);
	}
	
	protected PdfDocument(File pdfFile, MyLibraryItem paper, int encryptType, String p1, String p2) {
		mPdfPath = pdfFile.getAbsolutePath();
		
		try {
			// 0: plain file, 1: password protected, otherwise opened with a file key
			if (paper.encryptionMode == 0) {
				m_nativePdfDoc = createNativePdfDoc(
						mPdfPath,
						DataStorageHelper.getDirectory(true).getAbsolutePath() + "/");
			} else if (paper.encryptionMode == 1) {
				// A null result becomes an empty array, which the String constructor decodes with
				// the platform default charset; the same string serves as both the open and the
				// write password.
				byte[] pass = Encryption.password(paper.getCertificate(), encryptType, p1, p2, paper.getIssueId());
				if (pass == null) {
					pass = new byte[0];
				}
				String password = new String(pass);

				this.m_nativePdfDoc = this.createNativePdfDocWithPassword(
						mPdfPath,
						password,
						password,
						DataStorageHelper.getDirectory(true).getAbsolutePath() + "/");
			} else {
				// As with the password, a null key is replaced by an empty array before the native
				// call.
				byte[] fileKey = Encryption.decrypt(paper.getCertificate(), encryptType, p1, p2);
				if (fileKey == null) {
					fileKey = new byte[0];
				}

				this.m_nativePdfDoc = this.createNativePdfDocWithFileKey(
						mPdfPath,
						DataStorageHelper.getDirectory(true).getAbsolutePath() + "/",
						fileKey);
			}
		} catch (Throwable e) {
			// The failure is reported with the path, encryption mode and title. The original
			// throwable is then rethrown, so construction still fails.
			AppContainer.peekInstance()
			.getConfig()
			.handle(new PdfDocumentException("Unable to open " + mPdfPath 
				+ " EncryptionType=" + paper.encryptionMode
				+ " title=" + paper.getTitle()
				+ " " + e.getMessage()));
				
			throw e;
		}
	}

	/**
	 * Opens by password alone, with no encryption lookup and no failure report.
	 */
	protected PdfDocument (String pdfPath, String password) {
		mPdfPath = pdfPath;
		m_nativePdfDoc = this.createNativePdfDocWithPassword(
				pdfPath,
				password,
				password,
				DataStorageHelper.getDirectory(true).getAbsolutePath() + "/");
	}

	/**
	 * Only reached through requestRelease, after stopRender has been called.
	 */
	private void release() {
		releaseNativePdfDoc();
	}
	
	public float getHeight(int page) {
		return getPageHeight(page - mStartPageOffset);
	}

	public String getPdfPath() {
		return mPdfPath;
	}

	public float getWidth(int page) {
		return getPageWidth(page - mStartPageOffset);
	}
	
	/**
	 * Counts the pages in this file only; no offset is applied.
	 */
	public native int getPageCount();
	
	public boolean isReleased() {
		return mIsReleased;
	}

	/**
	 * synchronized, so at most one render per document runs at a time across all four render
	 * methods.
	 */
	public synchronized boolean renderPageSliceToBitmap(
			Bitmap bitmap, 
			int page, 
			int bitmapX, 
			int bitmapY,
			int bitmapWidth, 
			int bitmapHeight, 
			float rotationCenterRatioX,
			float rotationCenterRatioY) {
		if (this.m_nativePdfDoc == 0) {
			return false;
		}

		// The start time is taken before the call and logged in finally, so it is recorded even if
		// the native call throws.
		long startTime = System.currentTimeMillis(); 
		try {
			return renderSlice(bitmap, 
					page - mStartPageOffset, 
					bitmapX, bitmapY,
					bitmapWidth, bitmapHeight, 
					rotationCenterRatioX, rotationCenterRatioY);
		} finally {
			logSlowMethod("renderSlice", startTime, page);
		}
	}

	public synchronized boolean renderPageSliceToBitmapWithBackground(
			Bitmap bitmap, 
			int page, 
			int bitmapX, 
			int bitmapY,
			int bitmapWidth, 
			int bitmapHeight, 
			float rotationCenterRatioX,
			float rotationCenterRatioY,
			int backgroundColor) {
		if (this.m_nativePdfDoc == 0) {
			return false;
		}

		long startTime = System.currentTimeMillis(); 
		try {
			return renderSliceWithBackground(bitmap, 
					page - mStartPageOffset, 
					bitmapX, bitmapY,
					bitmapWidth, bitmapHeight, 
					rotationCenterRatioX, rotationCenterRatioY, backgroundColor);
		} finally {
			logSlowMethod("renderSliceWithBackground", startTime, page);
		}
	}
	
	public synchronized boolean renderPageToBitmap(Bitmap bitmap, int page, float rotationCenterRatioX, float rotationCenterRatioY) {
		if (this.m_nativePdfDoc == 0)
			return false;

		long startTime = System.currentTimeMillis(); 
		try {
			return renderPage(bitmap, page - mStartPageOffset, rotationCenterRatioX, rotationCenterRatioY);
		} finally {
			logSlowMethod("renderPage", startTime, page);
		}
	}

	public synchronized boolean renderPageToBitmapWithBackground(Bitmap bitmap, int page, float rotationCenterRatioX, float rotationCenterRatioY, int backgroundColor) {
		if (this.m_nativePdfDoc == 0)
			return false;

		long startTime = System.currentTimeMillis(); 
		try {
			return renderPageWithBackground(bitmap, page - mStartPageOffset, rotationCenterRatioX, rotationCenterRatioY, backgroundColor);
		} finally {
			logSlowMethod("renderPageWithBackground", startTime, page);
		}
	}

	/**
	 * Not synchronized, so the stop request isn't held up by a render holding the monitor. The
	 * flag is set first, so isReleased already reads true while native resources are freed.
	 */
	public void requestRelease() {
		mIsReleased = true;
		stopRenderBitmap();
		release();
	}

	// option bitmap scale down
	public void setBitmapScaleDown(boolean isUse, float threshold) {
		this.m_isUseBitmapScaleDown = isUse;
		this.m_bitmapScaleDownThreshold = threshold;
	}

	public void setIsRenderAnnotation(boolean on) {
		m_isRenderAnnotation = on;
	}

	public void setIsRenderTextField(boolean on) {
		m_isReplaceTextField = on;
	}
	
	/**
	 * Example: with offset 4, publication page 5 reaches native code as page 1, and page 7 as page
	 * 3.
	 */
	public void setStartPageOffset(int startPageOffset) {
		mStartPageOffset = startPageOffset;
	}
	
	public void setTextFieldText(String txt) {
		m_textFieldText = txt;
	}

	public void setTextFieldTitle(String title) {
		m_textFieldTitle = title;
	}

	public void stopRenderBitmap() {
		this.stopRender();	
	}

	private static native boolean addFontFallBack(String fontName, String fontPath);
	
	private native long createNativePdfDocWithFileKey(String pdfPath, String tempFilePath, byte[] fileKey);
	private native long createNativePdfDocWithPassword(String pdfPath, String openPassword, String writePassword, String tempFilePath);
	private native long createNativePdfDoc(String pdfPath, String tempFilePath);
	private native void setMapFilePath(String path);
	private native float getPageHeight(int page);
	private native float getPageWidth(int page);
	
	private void logSlowMethod(
			String methodName, 
			long startTime, 
			int page) {
	}

	private native boolean renderPage(Bitmap bitmap, int page, float rotationCenterRatioX,
			float rotationCenterRatioY);

	private native boolean renderSlice(Bitmap bitmap, int page, int bitmapX, int bitmapY,
			int bitmapWidth, int bitmapHeight, float rotationCenterRatioX,
			float rotationCenterRatioY);

	private native boolean renderPageWithBackground(Bitmap bitmap, int page, float rotationCenterRatioX,
				float rotationCenterRatioY, int backgroundColor);

	private native boolean renderSliceWithBackground(Bitmap bitmap, int page, int bitmapX,
			int bitmapY, int bitmapWidth, int bitmapHeight, float rotationCenterRatioX,
			float rotationCenterRatioY, int backgroundColor);
	
	/**
	 * Runs inside the static block before any instance exists; if it throws, PDF support is marked
	 * off.
	 */
	private static native void initFields();

	private native void stopRender();
	
	private native void releaseNativePdfDoc();
}
