package com.evsanor.pressreader.android.core.mylibrary;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.article.IssueLayout;

import g.b.k0.a;
import g.b.x;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.SAXException;

public class LocalIssueItem extends MyLibraryItem {

    /**
     * id must be assigned before parsing because the queue file path is built from it. With id 42
     * the file read is queue/42.xml.
     */
    public LocalIssueItem(String path, long id) {
        this.file = new File(path);
        this.id = id;

        state.set(LOCAL_STATE);
        resetState();

        parseIssueXml(getQueueFile());
    }

    private File getQueueFile() {
        return new File(getDirectory(true), "queue/" + id + ".xml");
    }

    private IssueLayout loadLayout(boolean invalidate) {
        // Keeps the cached layout unless invalidate is true. A null load sets pageCount to 0 and
        // leaves the cache empty, so the next call tries again.
        if (workingLayout == null || invalidate) {
            workingLayout = IssueLayout.load(this);
            pageCount = workingLayout != null ? workingLayout.getPages().size() : 0;
        }
        return workingLayout;
    }

    /**
     * The XML root must be named "m" followed by the id, e.g. <m42>, or no listener fires. A
     * missing file or a parse error is printed, and all the flags below remain unset.
     */
    private void parseIssueXml(File issueXmlFile) {
        try {
            FileInputStream inputStream = new FileInputStream(issueXmlFile);
            RootElement root = new RootElement("m" + id);

            root.getChild("issue-id").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    issueId = body;
                }
            });

            root.getChild("title").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    title = body;
                }
            });

            root.getChild("enable-smart").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    enableSmart = Boolean.parseBoolean(body);
                }
            });

            root.getChild("parent-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    sourceId = body;
                }
            });

            root.getChild("country").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // All whitespace is removed, not just the ends, so " C A " becomes "CA".
                    ownerName = body.replaceAll("\\s", "");
                }
            });

            root.getChild("language").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    sectionName = body.replaceAll("\\s", "");
                }
            });

            root.getChild("smartflow-disabled").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Only the exact text "1" sets true. "true" or " 1" give false.
                    isEnabled = "1".equals(body);
                }
            });

            root.getChild("Certificate").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    certificate = body;
                }
            });

            root.getChild("EncryptionType").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Non-numeric text throws NumberFormatException. That exception is not caught
                    // below and leaves the constructor.
                    encryptionType = Integer.valueOf(body);
                }
            });

            Element documentInfo = root.getChild("DocumentInfo");
            documentInfo.getChild("IsRightToLeft").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // The comparison is case-sensitive, so only "true" sets the flag and "True"
                    // does not.
                    isLocked = "true".equals(body);
                }
            });

            // Counts the <Page> entries to determine the page count
            final MutableRef<Integer> pageCounter = new MutableRef<Integer>(0);
            documentInfo.getChild("Pages").getChild("Page").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Counts closing </Page> tags under DocumentInfo/Pages. Pages elsewhere in the
                    // file are not counted.
                    pageCounter.value++;
                }
            });


            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());

            // These assignments run only when parsing finished without an exception. Fields
            // already set by listeners are kept even after a later failure.
            pageCount = pageCounter.value;
            schemaVersion = 1;
            hasLayout = true;
            isOffline = true;
            isSearchable = true;
            isCollection = true;
            isDisplayed = true;
            isArchived = true;
            hasPages = true;
            isPinned = true;
            isFavorite = true;
            isRead = true;
            isReadable = true;
            isSubscribed = true;
            isHidden = true;
            isTrial = true;
            hasPdf = true;
            hasThumbnail = true;
            hasZooms = true;
        } catch (SAXException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasSupplements() {
        return false;
    }

    @Override
    public x<IssueLayout> loadContentsAsync(boolean invalidate) {
        // loadLayout runs inside the lambda passed to x.y rather than at the time of this call.
        return x.y(() -> loadLayout(invalidate)).O(a.a());
    }

    @Override
    public File getLayoutFile() {
        return new File(
                getDirectory(true),
                "issues/" + id + "/layout"
        );
    }

    @Override
    public File getPagesDir() {
        return new File(
                getDirectory(true),
                "issues/" + id + "/pages"
        );
    }

    @Override
    public File getPdfFile() {
        // With id 42 the path is issues/42/42.pdn under the item directory.
        return new File(
                getDirectory(true),
                "issues/" + id + "/" + id + ".pdn"
        );
    }
}
