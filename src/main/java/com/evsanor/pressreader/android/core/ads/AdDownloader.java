package com.evsanor.pressreader.android.core.ads;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdDownloader {

	/**
	 * Synchronized set of issue ids whose ads are being fetched. A second request for the same id
	 * returns false while the id is present.
	 */
	private Set<String> pendingIds;
	private static AdDownloader instance = new AdDownloader();

	private AdDownloader() {
		pendingIds = Collections.synchronizedSet(new HashSet<String>());
	}

	public static AdDownloader getInstance() {
		return instance;
	}

	/**
	 * Returns true once all present ad URLs have been attempted. Returns false when the id is
	 * already pending or the item has no supplement set.
	 */
	public boolean download(MyLibraryItem item) {
		if (pendingIds.contains(item.getIssueId())) {
			return false;
		}
		pendingIds.add(item.getIssueId());
		NewsstandAd ad = item.getSupplementSet();
		if (ad == null) {
			return false;
		}
		downloadAdAssets(item, ad);
		pendingIds.remove(item.getIssueId());
		System.out.println(":::::::::: advertisement display is downloaded for " + item.getTitle());
		return true;
	}

	private void downloadAdAssets(MyLibraryItem item, NewsstandAd ad) {
		if (ad.hasUrl()) {
			downloadFile(item.getBagFile(), ad.getUrl(), false);
		}
		if (ad.hasAdviseUrl()) {
			downloadFile(item.getAdviceBagFile(), ad.getAdviseUrl(), false);
		}
		if (ad.hasUnreadUrl()) {
			downloadFile(item.getUnreadAdFile(), ad.getUnreadUrl(), false);
		}
		if (ad.hasNewstandUrl()) {
			downloadFile(item.getNewstandAdFile(), ad.getNewstandUrl(), false);
		}
		if (ad.hasAdviceNewstandUrl()) {
			downloadFile(item.getNewstandAdviceAdFile(), ad.getAdviceNewstandUrl(), false);
		}
		if (ad.hasUnreadNewstandUrl()) {
			downloadFile(item.getNewstandUnreadFile(), ad.getUnreadNewstandUrl(), false);
		}
	}

	/**
	 * An existing file is kept unless forceDownload is set, and then false is returned. A
	 * malformed URL also returns false. Otherwise it returns true after the copy attempt.
	 */
	public boolean downloadFile(File file, String fileUrl, boolean forceDownload) {
		if (file.exists() && !forceDownload) {
			return false;
		}
		URL url;
		try {
			url = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		try {
			ReadableByteChannel rbc = Channels.newChannel(url.openStream());
			FileOutputStream fos = new FileOutputStream(file);
			FileChannel fc = fos.getChannel();
			// Copies in 16 KB chunks. flip before write and clear after it, so each read refills
			// the buffer from the start.
			ByteBuffer buff = ByteBuffer.allocate(1024 * 16);
			while (rbc.read(buff) != -1) {
				buff.flip();
				fc.write(buff);
				buff.clear();
			}
			buff.flip();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}
}
