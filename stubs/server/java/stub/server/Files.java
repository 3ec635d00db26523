// Stand-in backend (stub.server.StubServer): the files it writes itself (issue PDFs, page images, layout and resource zips, audio).
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Issue files built from the catalog: one plain (uncompressed) PDF per issue or page with a
 * /MediaBox on every page, PNG page images, the article layout zip the reader parses, the
 * resource zips and a short silent WAV for read-aloud.
 */
final class Files {
    private Files() {
    }

    // ---------------------------------------------------------------- PDF

    /** Pages from..to (1-based, inclusive) of the issue, each page its articles' text. */
    static byte[] issuePdf(Catalog.Issue issue, int from, int to) {
        List<String> contents = new ArrayList<>();
        for (int page = from; page <= to; page++) {
            contents.add(pageContent(issue, page));
        }
        return pdf(contents, Catalog.PAGE_WIDTH, Catalog.PAGE_HEIGHT);
    }

    static byte[] documentPdf(Catalog.Document document) {
        List<String> contents = new ArrayList<>();
        for (int page = 1; page <= document.pages; page++) {
            StringBuilder s = new StringBuilder();
            text(s, "F2", 20, 36, 740, document.title);
            text(s, "F1", 11, 36, 712, "Page " + page + " of " + document.pages);
            contents.add(s.toString());
        }
        return pdf(contents, Catalog.PAGE_WIDTH, Catalog.PAGE_HEIGHT);
    }

    private static String pageContent(Catalog.Issue issue, int page) {
        StringBuilder s = new StringBuilder();
        int h = Catalog.PAGE_HEIGHT;
        text(s, "F2", 22, 36, h - 50, issue.title.title);
        text(s, "F1", 9, 36, h - 64, issue.date.format(Catalog.ISO) + "  -  " + issue.pageName(page)
                + "  -  " + issue.pageSection(page));
        s.append("0.5 w 36 ").append(h - 72).append(" m ").append(Catalog.PAGE_WIDTH - 36).append(' ')
                .append(h - 72).append(" l S\n");
        for (Catalog.Article a : issue.onPage(page)) {
            int y = h - a.rect[1] - 18;
            y = wrap(s, "F2", 16, a.rect[0], y, a.title, 58);
            if (a.subtitle != null) {
                y = wrap(s, "F1", 11, a.rect[0], y - 2, a.subtitle, 90);
            }
            if (a.byline != null) {
                text(s, "F1", 9, a.rect[0], y - 4, "By " + a.byline);
                y -= 16;
            }
            for (String paragraph : a.paragraphs) {
                y = wrap(s, "F1", 10, a.rect[0], y - 4, paragraph, 100);
            }
        }
        return s.toString();
    }

    /** Word-wrapped lines; returns the y below the last line. */
    private static int wrap(StringBuilder s, String font, int size, int x, int y, String text, int columns) {
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > columns) {
                text(s, font, size, x, y, line.toString());
                y -= size + 3;
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            text(s, font, size, x, y, line.toString());
            y -= size + 3;
        }
        return y;
    }

    private static void text(StringBuilder s, String font, int size, int x, int y, String text) {
        s.append("BT /").append(font).append(' ').append(size).append(" Tf ").append(x).append(' ').append(y)
                .append(" Td (").append(pdfString(text)).append(") Tj ET\n");
    }

    private static String pdfString(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 32 || c > 255) {
                out.append(c == '\u2019' ? '\'' : '?');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** A PDF 1.4 file with one uncompressed content stream per page and two base-14 fonts. */
    static byte[] pdf(List<String> pageContents, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int pages = pageContents.size();
        // objects: 1 catalog, 2 pages, 3 font F1, 4 font F2, then per page: page, content
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        offsets.add(out.size());
        write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(5 + 2 * i).append(" 0 R ");
        }
        offsets.add(out.size());
        write(out, "2 0 obj\n<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>\nendobj\n");
        offsets.add(out.size());
        write(out, "3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");
        offsets.add(out.size());
        write(out, "4 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>\nendobj\n");
        for (int i = 0; i < pages; i++) {
            int pageObj = 5 + 2 * i;
            byte[] content = pageContents.get(i).getBytes(StandardCharsets.ISO_8859_1);
            offsets.add(out.size());
            write(out, pageObj + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                    + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (pageObj + 1) + " 0 R >>\nendobj\n");
            offsets.add(out.size());
            write(out, (pageObj + 1) + " 0 obj\n<< /Length " + content.length + " >>\nstream\n");
            out.write(content, 0, content.length);
            write(out, "\nendstream\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder();
        x.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            x.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        x.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    // ---------------------------------------------------------------- PNG

    /** A simple RGB raster; fill draws rectangles. */
    static final class Raster {
        final int width, height;
        final byte[] rgb;

        Raster(int width, int height, int background) {
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            rgb = new byte[this.width * this.height * 3];
            fill(0, 0, this.width, this.height, background);
        }

        void fill(int x, int y, int w, int h, int color) {
            for (int row = Math.max(0, y); row < Math.min(height, y + h); row++) {
                for (int col = Math.max(0, x); col < Math.min(width, x + w); col++) {
                    int i = (row * width + col) * 3;
                    rgb[i] = (byte) (color >> 16);
                    rgb[i + 1] = (byte) (color >> 8);
                    rgb[i + 2] = (byte) color;
                }
            }
        }

        byte[] png() {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
                ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
                int32(ihdr, width);
                int32(ihdr, height);
                ihdr.write(new byte[]{8, 2, 0, 0, 0});
                chunk(out, "IHDR", ihdr.toByteArray());
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                for (int row = 0; row < height; row++) {
                    raw.write(0);
                    raw.write(rgb, row * width * 3, width * 3);
                }
                Deflater deflater = new Deflater();
                deflater.setInput(raw.toByteArray());
                deflater.finish();
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (!deflater.finished()) {
                    z.write(buf, 0, deflater.deflate(buf));
                }
                deflater.end();
                chunk(out, "IDAT", z.toByteArray());
                chunk(out, "IEND", new byte[0]);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
            int32(out, data.length);
            byte[] t = type.getBytes(StandardCharsets.US_ASCII);
            out.write(t);
            out.write(data);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(data);
            int32(out, (int) crc.getValue());
        }

        private static void int32(ByteArrayOutputStream out, int v) {
            out.write(v >>> 24);
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
        }
    }

    /** The page drawn small: masthead bar on page 1, a dark bar per headline, grey bars for text. */
    static byte[] pagePng(Catalog.Issue issue, int page, int width) {
        int w = Math.max(16, Math.min(width, 2048));
        double scale = (double) w / Catalog.PAGE_WIDTH;
        int h = (int) Math.round(Catalog.PAGE_HEIGHT * scale);
        Raster r = new Raster(w, h, 0xFFFFFF);
        int accent = accent(issue.title.cid);
        r.fill(s(36, scale), s(24, scale), s(Catalog.PAGE_WIDTH - 72, scale), Math.max(1, s(page == 1 ? 30 : 12, scale)), accent);
        for (Catalog.Article a : issue.onPage(page)) {
            int x = s(a.rect[0], scale);
            int y = s(a.rect[1], scale);
            int aw = s(a.rect[2], scale);
            r.fill(x, y, aw, Math.max(1, s(16, scale)), 0x222222);
            int lines = 2 + a.text().length() / 100;
            for (int i = 0; i < lines && 30 + i * 14 < a.rect[3]; i++) {
                r.fill(x, y + s(30 + i * 14, scale), i == lines - 1 ? aw * 2 / 3 : aw, Math.max(1, s(6, scale)), 0xAAAAAA);
            }
        }
        return r.png();
    }

    /** A masthead or cover image: the title's colour with a lighter band. */
    static byte[] bannerPng(String seed, int width, int height) {
        int w = Math.max(8, Math.min(width, 2048));
        int h = Math.max(8, Math.min(height, 2048));
        Raster r = new Raster(w, h, accent(seed));
        r.fill(w / 10, h * 2 / 5, w * 8 / 10, Math.max(1, h / 5), 0xFFFFFF);
        return r.png();
    }

    private static int s(int v, double scale) {
        return (int) Math.round(v * scale);
    }

    static int accent(String seed) {
        int hash = seed == null ? 0 : seed.hashCode();
        int[] palette = {0x1F4E79, 0x7A1F1F, 0x1F6B3A, 0x5B2C83, 0x8A5A00, 0x2D5F73};
        return palette[Math.floorMod(hash, palette.length)];
    }

    // ---------------------------------------------------------------- ZIP

    static byte[] zip(List<String> names, List<byte[]> contents) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (int i = 0; i < names.size(); i++) {
                    zip.putNextEntry(new ZipEntry(names.get(i)));
                    zip.write(contents.get(i));
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Page images p1.png, p2.png... at the given width. */
    static byte[] pagesZip(Catalog.Issue issue, int width) {
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        for (int page = 1; page <= issue.pageCount; page++) {
            names.add("p" + page + ".png");
            contents.add(pagePng(issue, page, width));
        }
        return zip(names, contents);
    }

    /**
     * The word index: {issueId}_p{n}.words.xml for each page, every word drawn on the page (as its
     * PDF draws it) with its box in page units from the top left, a letter taken as half the font
     * size wide.
     */
    static byte[] wordsZip(Catalog.Issue issue) {
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        Pattern drawn = Pattern.compile("BT /F\\d (\\d+) Tf (\\d+) (-?\\d+) Td \\((.*)\\) Tj ET");
        for (int page = 1; page <= issue.pageCount; page++) {
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<words>\n");
            Matcher m = drawn.matcher(pageContent(issue, page));
            while (m.find()) {
                int size = Integer.parseInt(m.group(1));
                int left = Integer.parseInt(m.group(2));
                int top = Catalog.PAGE_HEIGHT - Integer.parseInt(m.group(3)) - size;
                for (String word : m.group(4).replaceAll("\\\\(.)", "$1").split(" ")) {
                    int width = word.length() * size / 2;
                    if (!word.isEmpty()) {
                        x.append(" <word text=\"").append(Xml.esc(word)).append("\"><rect x=\"").append(left)
                                .append("\" y=\"").append(top).append("\" w=\"").append(width)
                                .append("\" h=\"").append(size + size / 4).append("\"/></word>\n");
                    }
                    left += width + size / 4;
                }
            }
            names.add(issue.id() + "_p" + page + ".words.xml");
            contents.add(x.append("</words>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        return zip(names, contents);
    }

    /**
     * The article layout: layout.xml (issue, pages, articles with their rects and text file) and
     * one text file per article, a paragraph a line.
     */
    static byte[] layoutZip(Catalog.Issue issue) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        x.append("<issue ID=\"").append(Xml.esc(issue.id())).append("\" title=\"").append(Xml.esc(issue.title.title))
                .append("\" language=\"").append(Xml.esc(issue.title.language)).append("\" version=\"").append(issue.version)
                .append("\">\n");
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        for (int page = 1; page <= issue.pageCount; page++) {
            x.append(" <page number=\"").append(page).append("\" name=\"").append(issue.pageName(page))
                    .append("\" section=\"").append(Xml.esc(issue.pageSection(page))).append("\" rect=\"0 0 ")
                    .append(Catalog.PAGE_WIDTH).append(' ').append(Catalog.PAGE_HEIGHT).append("\" zoom_scales=\"100,150,200\">\n");
            for (Catalog.Article a : issue.onPage(page)) {
                String file = "text/" + a.id + ".txt";
                String rect = a.rect[0] + " " + a.rect[1] + " " + a.rect[2] + " " + a.rect[3];
                x.append("  <article AID=\"").append(a.aid).append("\" region-id=\"").append(a.id)
                        .append("\" article-key=\"").append(a.key).append("\" article-rate=\"1.0\">\n");
                x.append("   <title><text>").append(Xml.esc(a.title)).append("</text><rect>").append(a.rect[0]).append(' ')
                        .append(a.rect[1]).append(' ').append(a.rect[2]).append(" 24</rect></title>\n");
                if (a.subtitle != null) {
                    x.append("   <subtitle><text>").append(Xml.esc(a.subtitle)).append("</text></subtitle>\n");
                }
                if (a.byline != null) {
                    x.append("   <byline><text>").append(Xml.esc(a.byline)).append("</text></byline>\n");
                }
                x.append("   <text file=\"").append(file).append("\"/>\n");
                x.append("   <rect>").append(rect).append("</rect>\n");
                x.append("  </article>\n");
                names.add(file);
                contents.add(a.text().getBytes(StandardCharsets.UTF_8));
            }
            x.append(" </page>\n");
        }
        x.append("</issue>\n");
        names.add(0, "layout.xml");
        contents.add(0, x.toString().getBytes(StandardCharsets.UTF_8));
        return zip(names, contents);
    }

    /**
     * The resource zips named by get-base-urls. online-view-files holds the text view's entry page
     * and the popups page; online-view-fonts a fonts folder; the others one index page.
     */
    static byte[] resourceZip(String name) {
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        switch (name) {
            case "online-view-files":
                names.add("ftvhtmlmain.html");
                contents.add(page("Text view", "Articles open here.").getBytes(StandardCharsets.UTF_8));
                names.add("popups.html");
                contents.add(page("Article", "").getBytes(StandardCharsets.UTF_8));
                break;
            case "online-view-fonts":
                names.add("fonts/fonts.css");
                contents.add("body { font-family: sans-serif; }\n".getBytes(StandardCharsets.UTF_8));
                break;
            case "dialogs":
                // The app checks its dialogs resource by this page (DialogsResource.getDialogFile).
                names.add("alert3.html");
                contents.add(page("Alert", "").getBytes(StandardCharsets.UTF_8));
                break;
            case "pdf-fonts-files":
                names.add("index.html");
                contents.add(page(name, "").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                return null;
        }
        return zip(names, contents);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + Xml.esc(title) + "</title></head><body><h1>"
                + Xml.esc(title) + "</h1><p>" + Xml.esc(body) + "</p></body></html>\n";
    }

    // ---------------------------------------------------------------- WAV

    /** Silent 8 kHz mono 16-bit audio, one second per 150 characters of the text read. */
    static byte[] silentWav(int textLength) {
        int seconds = Math.max(1, Math.min(30, textLength / 150));
        int samples = 8000 * seconds;
        int dataSize = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "RIFF");
        le32(out, 36 + dataSize);
        write(out, "WAVEfmt ");
        le32(out, 16);
        le16(out, 1);
        le16(out, 1);
        le32(out, 8000);
        le32(out, 16000);
        le16(out, 2);
        le16(out, 16);
        write(out, "data");
        le32(out, dataSize);
        out.write(new byte[dataSize], 0, dataSize);
        return out.toByteArray();
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
    }
}
