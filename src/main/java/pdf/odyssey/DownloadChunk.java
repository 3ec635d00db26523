package pdf.odyssey;

import com.evsanor.pressreader.android.core.downloading.DownloadManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of an issue's PDF that is downloaded on its own: the pages startPage..endPage, the
 * URLs it is served from, the running download (null once the file is in place) and its progress
 * in percent. The activation's PartialDownloadUrls/PageRange entries give these.
 */
public class DownloadChunk {
    public int startPage;
    public int endPage;
    public final List<String> urls = new ArrayList<>();
    public volatile DownloadManager download;
    public volatile int progress;

    /**
     * The chunk's file in the item's directory; its "pdf_" prefix is what deletePdfRanges removes.
     */
    public File getFile(MyLibraryItem item) {
        return new File(item.getDirectory(true), "pdf_" + startPage + "_" + endPage);
    }
}
