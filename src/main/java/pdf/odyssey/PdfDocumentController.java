/*
 * Gives page-based access to a publication's PDF: either one full file opened with PdfDocument, or
 * a set of DownloadChunk files that each cover an inclusive page range. For chunks, startDownloads
 * registers every chunk in mChunkDocuments, marks ranges already saved as downloaded and queues
 * the rest. downloadNext submits one download at a time to a single-thread executor; each
 * download's callback saves the file, opens it and calls downloadNext again. openDocumentForPage
 * opens chunk documents lazily and can move a wanted chunk up the queue, while bus events can
 * cancel or restart the downloads.
 */
package pdf.odyssey;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.downloading.DownloadManager;
import com.evsanor.pressreader.android.core.events.PageLoadRequest;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.util.FileHelper;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PdfDocumentController {
	
	private final MyLibraryItem mDocument;
	private String mPassword;
	private int mEncryptionType;
	private String mEncryptionKey;
	
	private TaskExecutor mDownloadManager;
	
	private PdfDocument mFullDocument;
	/**
	 * Pages whose chunk file is present; guarded by its own monitor.
	 */
	private final HashSet<Integer> mDownloadedPages = new HashSet<>();
	/**
	 * Created in startDownloads with room for every chunk.
	 */
	private ArrayBlockingQueue<DownloadChunk> mPendingQueue;
	/**
	 * Keys are the known chunks; a value stays null until that chunk's file is opened.
	 */
	private final HashMap<DownloadChunk, PdfDocument> mChunkDocuments = new HashMap<>();
	
	private Disposable mSubscription;

	public PdfDocumentController(MyLibraryItem document) {
		this(document, true);
	}
	
	public PdfDocumentController(MyLibraryItem document, boolean initContent) {
		mDocument = document;
		mEncryptionType = document.getAppSettingsIndex();
		mPassword = document.getAppSettingsKey();
		mEncryptionKey = document.password;

		if (document.hasPdfFile()) {
			mFullDocument = new PdfDocument(
					document, 
					mEncryptionType, 
					mPassword,
					mEncryptionKey);
		} else if (initContent) {
			// Events are handled on the computation scheduler, not on the thread that posted them.
			mSubscription = PageLoadRequest.loadAll()
					.observeOn(Schedulers.computation())
					.subscribe(new Consumer<PageLoadRequest>() {
						@Override
						public void accept(PageLoadRequest event) {
							onDocumentEvent(event);
						}
					});
			
			startDownloads(document);
		}
	}

	/**
	 * Inclusive range: 3 to 5 adds 3, 4 and 5.
	 */
	private void addPageRange(int startPage, int endPage) {
		synchronized (mDownloadedPages) {
			for (int i = startPage; i <= endPage; i++) {
				mDownloadedPages.add(i);
			}
		}
	}

	private void downloadNext() {
		// Skips chunks whose download is already null because it finished, and submits only the
		// first with one pending. The next call comes from that download's result callback.
		synchronized (mPendingQueue) {
			while (!mPendingQueue.isEmpty()) {
				DownloadChunk chunk = mPendingQueue.poll();
				DownloadManager downloadManager = chunk.download;
				
				if (downloadManager != null) {
					mDownloadManager.execute(downloadManager);
					break;
				}
			}
		}
	}

	private void startDownloads(MyLibraryItem document) {
		List<DownloadChunk> chunks = document.getArticleList();

		synchronized (mChunkDocuments) {
			mChunkDocuments.clear();
			for (DownloadChunk chunk : chunks) {
				mChunkDocuments.put(chunk, null);
			}
		}

		if (!chunks.isEmpty()) {
			// One thread and a queue sized to the chunk count keep the downloads sequential;
			// threads run just above minimum priority.
			mDownloadManager = new TaskExecutor(
					"PdfDocumentController-DownloadManager", 
					new ThreadPoolExecutor(
							1, 1,
							1, 
							TimeUnit.SECONDS, 
							new LinkedBlockingDeque<>(chunks.size()), 
							new TaskExecutor.NamedThreadFactory("PdfDocumentController-DownloadManager") {
								
								@Override
								public Thread newThread(Runnable r) {
									Thread thread = super.newThread(r);
									thread.setPriority(Thread.MIN_PRIORITY + 1);
									return thread;
								}
							}));
			
			mPendingQueue = new ArrayBlockingQueue<>(chunks.size());
			
			for (final DownloadChunk chunk : chunks) {
				try {
					File file = chunk.getFile(mDocument);
					// A present, non-empty file counts as done, so its pages are marked without
					// downloading.
					if (file.exists() && file.length() != 0) {
						addPageRange(chunk.startPage, chunk.endPage);
					} else {
						chunk.download = new DownloadManager(2,
								chunk.urls,
								File.createTempFile("chunk", chunk.toString(), DataStorageHelper.getSubDirectory("temp")),
								mDocument);

						chunk.download.withProgressCallback(new DownloadManager.ProgressListener() {
							
							@Override
							public void onProgress(long bytesLoaded, long bytesTotal) {
								// Example: 30 of 200 bytes gives 15; if the chunk last reported
								// 12, the change of 3 is under 5 and nothing is posted. Values of
								// 100 and above are left to the result callback.
								int progress = (int) (100 * bytesLoaded * 1.0f / bytesTotal);
								if (chunk.progress != progress && progress < 100) {
									if (Math.abs(chunk.progress - progress) >= 5) {
										chunk.progress = progress;
										PageLoadRequest event = new PageLoadRequest(mDocument, 128, chunk);
										event.visible = false;
										try {
											RxBus.getInstance().post(event);
										} catch (Throwable e) {
											AppContainer.peekInstance().getConfig().handle(e);
										}
									}
								}
							}
						});

						chunk.download.withCallback(new DownloadManager.Callback() {
							
							@Override
							public void onResult(boolean success, File file) {
								if (success) {
									try {
										FileHelper.StreamUtils.copyFile(file, 
												chunk.getFile(mDocument), 
												true);

										FileHelper.StreamUtils.deleteFile(file);

										// download is cleared before getDocument, because
										// openDocumentForPage only opens a chunk whose download is
										// null.
										chunk.download = null;
										chunk.progress = 100;
										addPageRange(chunk.startPage, chunk.endPage);
										
										try {
											getDocument(chunk.startPage);
										} catch (Throwable e) {
											AppContainer.peekInstance().getConfig().handle(e);
										}
										
										try {
											RxBus.getInstance().post(new PageLoadRequest(
													mDocument, 
													128, 
													chunk));
										} catch (Throwable e) {
											AppContainer.peekInstance().getConfig().handle(e);
										}
									} catch (IOException e) {
										file.delete();
										// A partly copied chunk would count as downloaded next time.
										chunk.getFile(mDocument).delete();
										AppContainer.peekInstance().getConfig().handle(e);
									}
								}
								
								// Runs on success or failure, so a failed chunk doesn't stall the
								// ones behind it.
								downloadNext();
							}
						});
						synchronized (mPendingQueue) {
							mPendingQueue.offer(chunk);
						}
					}
				} catch (Throwable t) {
					// An exception for one chunk only skips that chunk; it stays in the map with
					// no document and no download.
					t.printStackTrace();
				}
			}

			downloadNext();
		}
	}

	private void onDocumentEvent(PageLoadRequest event) {
		// Only events for this publication count. With pageNumber 128 and no data, chunk files are
		// deleted once the full PDF exists. With -1, downloads restart when nothing is open or
		// registered, as after cancelDownloads has cleared the map.
		if (event.publication.equals(mDocument) 
				&& event.pageNumber == 128
				&& event.data == null) {

			if (mDocument.hasPdfFile()) {
				cancelDownloads(true);
			}
		} else if (event.publication.equals(mDocument)
				&& event.pageNumber == -1) {
			synchronized (mChunkDocuments) {
				if (mFullDocument == null
						&& !mDocument.hasPdfFile()
						&& mChunkDocuments.isEmpty()) {
					startDownloads(mDocument);
				}
			}
		}
	}

	private void cancelDownloads(boolean deleteChunks) {
		if (mPendingQueue != null) {
			synchronized (mPendingQueue) {
				// The queue is emptied first, so no result callback can start a queued download
				// while the running ones are cancelled.
				mPendingQueue.clear();
			}
		}

		synchronized (mChunkDocuments) {
			for (DownloadChunk chunk : mChunkDocuments.keySet()) {
				if (chunk.download != null) {
					chunk.download.cancel();
				}

				if (deleteChunks) {
					File file = chunk.getFile(mDocument);
					if (file.exists()) {
						file.delete();
					}
				}
			}
			
			for (PdfDocument pdf : mChunkDocuments.values()) {
				if (pdf != null) {
					pdf.requestRelease();
				}
			}

			mChunkDocuments.clear();
		}

		if (mDownloadManager != null) {
			mDownloadManager.shutdown();
		}
	}

	/**
	 * Returns 100 for a full document, and 0 when no registered chunk covers the page.
	 */
	public int getPageProgress(int page) {
		if (mFullDocument != null) {
			return 100;
		}
		
		synchronized (mChunkDocuments) {
			for (DownloadChunk chunk : mChunkDocuments.keySet()) {
				if (page >= chunk.startPage && page <= chunk.endPage) {
					return chunk.progress;
				}
			}
		}
		
		return 0;
	}

	public synchronized PdfDocument getDocument(int page) {
		return openDocumentForPage(page, false);
	}
	
	public MyLibraryItem getSource() {
		return mDocument;
	}
	
	/**
	 * Chunked publications always count as ready; only a full file not yet opened, or opened with
	 * a zero handle, does not.
	 */
	public boolean isReady() {
		if (mDocument.hasPdfFile() && (mFullDocument == null || mFullDocument.m_nativePdfDoc == 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Takes this monitor, then mChunkDocuments, then mPendingQueue, in that order. Returns null
	 * when no chunk covers the page, the chunk isn't downloaded yet, or its file has no pages.
	 */
	public synchronized PdfDocument openDocumentForPage(int pageNo, boolean prioritize) {
		if (mFullDocument != null) {
			return mFullDocument;
		}

		if (mDocument.hasPdfFile()) {
			mFullDocument = new PdfDocument(
					mDocument, 
					mEncryptionType, 
					mPassword, mEncryptionKey);
			
			return mFullDocument;
		} else {
			synchronized (mChunkDocuments) {
				for (DownloadChunk chunk: mChunkDocuments.keySet()) {
					if (pageNo >= chunk.startPage && pageNo <= chunk.endPage) {
						PdfDocument pdf = mChunkDocuments.get(chunk);

						if (pdf == null) {
							File file = chunk.getFile(mDocument);
							if (file.exists() && chunk.download == null) {
								pdf = new PdfDocument(
										file,
										mDocument, 
										mEncryptionType, 
										mPassword, mEncryptionKey);
								
								pdf.setStartPageOffset(chunk.startPage - 1);
								
								// The empty document is released and not stored, so a later call
								// tries the file again.
								if (pdf.getPageCount() <= 0) {
									pdf.requestRelease();
									Logger.log("PdfDocumentController", "There are no pages in the pdf. " + file.getAbsolutePath() + " Size=" + file.length());
									return null;
								}
								
								mChunkDocuments.put(chunk, pdf);
								addPageRange(chunk.startPage, chunk.endPage);
							} else if (prioritize && chunk.download != null) {
								// Each prioritized call moves the current head to the back once
								// and returns null. Example: with [A, B, C] and C wanted,
								// successive calls give [B, C, A], then [C, A, B], then leave the
								// queue alone because C is next. The download already running was
								// polled out of the queue and keeps going.
								synchronized (mPendingQueue) {
									if (mPendingQueue.contains(chunk)) {
										DownloadChunk firstChunk = mPendingQueue.peek();
										if (chunk.equals(firstChunk)) {
											return null;
										}
										mPendingQueue.remove(firstChunk);
										mPendingQueue.offer(firstChunk);
									}
								}
							}
						}

						return pdf;
					}
				}
			}
		}

		return null;
	}

	public boolean isPageDownloaded(int pageNo) {
		if (mFullDocument != null) {
			return true;
		}

		synchronized (mDownloadedPages) {
			return mDownloadedPages.contains(pageNo);
		}
	}

	/**
	 * Chunk files are kept, unlike the cancel triggered by an event; only the downloads, chunk
	 * documents and the subscription are dropped.
	 */
	public void close() {
		if (mFullDocument != null) {
			mFullDocument.requestRelease();
			mFullDocument = null;
		}
		cancelDownloads(false);
		
		if (mSubscription != null) {
			mSubscription.dispose();
		}
	}
}
