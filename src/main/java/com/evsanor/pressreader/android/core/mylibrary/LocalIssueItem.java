/*
 * Models a library issue read from local files. The constructor sets the directory and id, marks
 * the local parts present through LOCAL_STATE, calls revalidate, and then parses queue/<id>.xml.
 * The XML's element listeners copy values into inherited fields. loadContentsAsync reads the
 * layout lazily through loadLayout, which caches it in contents. The file getters place the
 * layout, pages and PDF under issues/<id>/ in the same directory.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.article.IssueLayout;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.SAXException;

public class LocalIssueItem extends MyLibraryItem {
    /**
     * Every part of a local issue is on disk: ready, thumbnail, layout, pages, zooms, base, PDF,
     * word index and small pages.
     */
    private static final int LOCAL_STATE = 1 | 4 | 8 | 0x10 | 0x20 | 0x40 | 0x80 | 0x200 | 0x800;

    public LocalIssueItem(String path, long id) {
        this.localDir = new File(path);
        this.messageId = id;

        flagState.set(LOCAL_STATE);
        revalidate();

        // Parsing runs inside the constructor. A missing or malformed file only prints its
        // exception, so the item is still built with the fields set so far.
        parseIssueXml(getQueueFile());
    }

    private File getQueueFile() {
        // For id 42 this resolves to queue/42.xml inside getDirectory(true).
        return new File(getDirectory(true), "queue/" + messageId + ".xml");
    }

    private IssueLayout loadLayout(boolean invalidate) {
        // The layout is loaded once and reused until invalidate is true. A null load leaves
        // contents null, so the next call tries again.
        if (contents == null || invalidate) {
            contents = IssueLayout.load(this);
            // This overwrites the page count taken from the XML, and gives 0 when nothing loads.
            pageCount = contents != null ? contents.getPages().size() : 0;
        }
        return contents;
    }

    private void parseIssueXml(File issueXmlFile) {
        try (FileInputStream inputStream = new FileInputStream(issueXmlFile)) {
            // The listeners fire only under a root element named m plus the id, such as m42 for id
            // 42.
            RootElement root = new RootElement("m" + messageId);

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
                    // parseBoolean accepts true in any letter case; every other value gives false.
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
                    // All whitespace is stripped, inner spaces included, so " u s " becomes "us".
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
                    // Only the exact text 1 counts as disabled; 0, true or an empty body all give
                    // false.
                    smartflowDisabled = "1".equals(body);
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
                    // A non-numeric body throws NumberFormatException, which the catch below does
                    // not cover, so it leaves the constructor.
                    encryptionMode = Integer.valueOf(body);
                }
            });

            Element documentInfo = root.getChild("DocumentInfo");
            documentInfo.getChild("IsRightToLeft").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    rightToLeft = "true".equals(body);
                }
            });

            // Counts the <Page> entries to determine the page count
            final MutableRef<Integer> pageCounter = new MutableRef<Integer>(0);
            // Each closing Page inside DocumentInfo/Pages adds one, whatever its body; three Page
            // elements give pageCount 3.
            documentInfo.getChild("Pages").getChild("Page").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    pageCounter.value++;
                }
            });


            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());

            // This block runs only after a successful parse; the exception path skips every
            // assignment in it.
            pageCount = pageCounter.value;
            layoutVersion = 1;
            // Each OR adds one bit and keeps the rest. Bits 8, 0x10, 0x80, 4 and 0x20 all belong
            // to LOCAL_STATE already, so they change nothing unless the flags were cleared after
            // the constructor set them.
            flagState.set(getFlags() | 8);
            available = true;
            searchable = true;
            collection = true;
            displayed = true;
            archived = true;
            flagState.set(getFlags() | 0x10);
            pinned = true;
            favorite = true;
            starred = true;
            readable = true;
            inLibrary = true;
            hidden = true;
            trial = true;
            flagState.set(getFlags() | 0x80);
            flagState.set(getFlags() | 4);
            flagState.set(getFlags() | 0x20);
        } catch (SAXException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasSupplements() {
        return false;
    }

    @Override
    public Single<IssueLayout> loadContentsAsync(boolean invalidate) {
        // Each subscription runs the load on the computation scheduler and gets the cached layout
        // unless invalidate is true.
        return Single.fromCallable(() -> loadLayout(invalidate)).subscribeOn(Schedulers.computation());
    }

    @Override
    public File getLayoutFile() {
        return new File(
                getDirectory(true),
                "issues/" + messageId + "/layout"
        );
    }

    @Override
    public File getPagesDir() {
        return new File(
                getDirectory(true),
                "issues/" + messageId + "/pages"
        );
    }

    @Override
    public File getPdfFile() {
        // For id 42 this is issues/42/42.pdn, in the same issues/42/ folder that holds the layout
        // and pages.
        return new File(
                getDirectory(true),
                "issues/" + messageId + "/" + messageId + ".pdn"
        );
    }
}
