/* Stand-in for the native PDF engine libodyssey (pdf.odyssey.PdfDocument): opens the PDF file, reads its pages' sizes from their /MediaBox, and draws plain pages (the background with a thin frame); it renders no PDF content. */

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

typedef struct {
    float width;
    float height;
} PageSize;

typedef struct {
    int count;
    PageSize *pages;
} Doc;

static jfieldID docField;
static volatile int stopRequested;

/* ---- reading the file ---- */

static char *readFile(const char *path, long *length) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    if (fseek(f, 0, SEEK_END) != 0) {
        fclose(f);
        return NULL;
    }
    long size = ftell(f);
    if (size < 0) {
        fclose(f);
        return NULL;
    }
    rewind(f);
    char *data = malloc((size_t) size + 1);
    if (data == NULL) {
        fclose(f);
        return NULL;
    }
    if (fread(data, 1, (size_t) size, f) != (size_t) size) {
        free(data);
        fclose(f);
        return NULL;
    }
    fclose(f);
    data[size] = 0;
    *length = size;
    return data;
}

static const char *find(const char *from, const char *end, const char *what) {
    size_t n = strlen(what);
    for (const char *p = from; p + n <= end; p++) {
        if (memcmp(p, what, n) == 0) {
            return p;
        }
    }
    return NULL;
}

static int isSpace(char c) {
    return c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '\f' || c == 0;
}

static int isNameChar(char c) {
    return !(isSpace(c) || c == '/' || c == '[' || c == ']' || c == '<' || c == '>' || c == '(' || c == ')');
}

/* The end of the dictionary that starts at p ("<<"), or end. */
static const char *dictEnd(const char *p, const char *end) {
    int depth = 0;
    while (p + 1 < end) {
        if (p[0] == '<' && p[1] == '<') {
            depth++;
            p += 2;
        } else if (p[0] == '>' && p[1] == '>') {
            depth--;
            p += 2;
            if (depth == 0) {
                return p;
            }
        } else {
            p++;
        }
    }
    return end;
}

/* The "<<" that opens the dictionary holding position p. */
static const char *dictStart(const char *start, const char *p) {
    int depth = 0;
    while (p > start + 1) {
        p--;
        if (p[0] == '>' && p[-1] == '>') {
            depth++;
            p--;
        } else if (p[0] == '<' && p[-1] == '<') {
            if (depth == 0) {
                return p - 1;
            }
            depth--;
            p--;
        }
    }
    return start;
}

/* Reads "/MediaBox [a b c d]" in the dictionary [from, to); 1 when found. */
static int readMediaBox(const char *from, const char *to, PageSize *size) {
    const char *key = find(from, to, "/MediaBox");
    if (key == NULL) {
        return 0;
    }
    const char *p = key + 9;
    while (p < to && *p != '[') {
        if (!isSpace(*p)) {
            return 0; /* an indirect reference: not followed */
        }
        p++;
    }
    if (p >= to) {
        return 0;
    }
    double box[4];
    char *next = (char *) p + 1;
    for (int i = 0; i < 4; i++) {
        box[i] = strtod(next, &next);
    }
    size->width = (float) (box[2] - box[0]);
    size->height = (float) (box[3] - box[1]);
    if (size->width < 0) size->width = -size->width;
    if (size->height < 0) size->height = -size->height;

    const char *rotate = find(from, to, "/Rotate");
    if (rotate != NULL) {
        long r = strtol(rotate + 7, NULL, 10);
        if (r % 180 != 0) {
            float w = size->width;
            size->width = size->height;
            size->height = w;
        }
    }
    return 1;
}

static void addPage(Doc *doc, PageSize size, int *capacity) {
    if (doc->count == *capacity) {
        *capacity = *capacity == 0 ? 16 : *capacity * 2;
        doc->pages = realloc(doc->pages, sizeof(PageSize) * (size_t) *capacity);
    }
    doc->pages[doc->count++] = size;
}

/* Finds every /Type /Page dictionary in [data, end) and adds its size. */
static void scanPages(Doc *doc, const char *data, const char *end, PageSize *inherited, int *capacity) {
    /* A /Pages node's MediaBox is the size of pages that give none. */
    for (const char *p = data; (p = find(p, end, "/Type")) != NULL; p += 5) {
        const char *q = p + 5;
        while (q < end && isSpace(*q)) q++;
        if (end - q >= 6 && memcmp(q, "/Pages", 6) == 0 && (q + 6 >= end || !isNameChar(q[6]))) {
            const char *from = dictStart(data, p);
            PageSize size;
            if (readMediaBox(from, dictEnd(from, end), &size)) {
                *inherited = size;
                break;
            }
        }
    }
    for (const char *p = data; (p = find(p, end, "/Type")) != NULL; p += 5) {
        const char *q = p + 5;
        while (q < end && isSpace(*q)) q++;
        if (end - q >= 5 && memcmp(q, "/Page", 5) == 0 && (q + 5 >= end || !isNameChar(q[5]))) {
            const char *from = dictStart(data, p);
            const char *to = dictEnd(from, end);
            PageSize size = *inherited;
            readMediaBox(from, to, &size);
            addPage(doc, size, capacity);
        }
    }
}

/* Inflates the FlateDecode stream whose data starts at p; NULL when it does not inflate. */
static char *inflateStream(const char *p, const char *end, long *outLength) {
    size_t capacity = 64 * 1024;
    char *out = malloc(capacity + 1);
    if (out == NULL) {
        return NULL;
    }
    z_stream z;
    memset(&z, 0, sizeof(z));
    if (inflateInit(&z) != Z_OK) {
        free(out);
        return NULL;
    }
    z.next_in = (Bytef *) p;
    z.avail_in = (uInt) (end - p);
    int result;
    do {
        if (z.total_out == capacity) {
            capacity *= 2;
            char *grown = realloc(out, capacity + 1);
            if (grown == NULL) {
                break;
            }
            out = grown;
        }
        z.next_out = (Bytef *) out + z.total_out;
        z.avail_out = (uInt) (capacity - z.total_out);
        result = inflate(&z, Z_NO_FLUSH);
    } while (result == Z_OK);
    long length = (long) z.total_out;
    inflateEnd(&z);
    if (length == 0) {
        free(out);
        return NULL;
    }
    out[length] = 0;
    *outLength = length;
    return out;
}

static Doc *openDoc(const char *path) {
    long length = 0;
    char *data = readFile(path, &length);
    if (data == NULL) {
        return NULL;
    }
    if (length < 5 || memcmp(data, "%PDF-", 5) != 0) {
        free(data);
        return NULL;
    }
    const char *end = data + length;
    Doc *doc = calloc(1, sizeof(Doc));
    int capacity = 0;
    PageSize inherited = {612.0f, 792.0f};
    scanPages(doc, data, end, &inherited, &capacity);

    /* Page dictionaries kept in compressed object streams. */
    if (doc->count == 0) {
        for (const char *p = data; (p = find(p, end, "stream")) != NULL; p += 6) {
            if (p >= data + 3 && memcmp(p - 3, "end", 3) == 0) {
                continue;
            }
            const char *s = p + 6;
            if (s < end && *s == '\r') s++;
            if (s < end && *s == '\n') s++;
            long inflatedLength = 0;
            char *inflated = inflateStream(s, end, &inflatedLength);
            if (inflated != NULL) {
                scanPages(doc, inflated, inflated + inflatedLength, &inherited, &capacity);
                free(inflated);
            }
        }
    }
    free(data);
    return doc;
}

static void freeDoc(Doc *doc) {
    if (doc != NULL) {
        free(doc->pages);
        free(doc);
    }
}

static Doc *docOf(JNIEnv *env, jobject self) {
    if (docField == NULL) {
        return NULL;
    }
    return (Doc *) (intptr_t) (*env)->GetLongField(env, self, docField);
}

static jlong openPdf(JNIEnv *env, jstring pdfPath) {
    if (pdfPath == NULL) {
        return 0;
    }
    const char *path = (*env)->GetStringUTFChars(env, pdfPath, NULL);
    Doc *doc = openDoc(path);
    (*env)->ReleaseStringUTFChars(env, pdfPath, path);
    return (jlong) (intptr_t) doc;
}

/* ---- drawing ---- */

/*
 * Draws the part of a page laid out at pageWidth x pageHeight that starts at (offsetX, offsetY)
 * into the bitmap: the background colour with a one-pixel grey frame on the page's edges.
 */
static jboolean draw(JNIEnv *env, jobject self, jobject bitmap, jint page, jint offsetX, jint offsetY,
                     jint pageWidth, jint pageHeight, jint background) {
    Doc *doc = docOf(env, self);
    if (doc == NULL || bitmap == NULL || page < 1 || page > doc->count) {
        return JNI_FALSE;
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || setPixels == NULL) {
        return JNI_FALSE;
    }
    jint width = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint height = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (width <= 0 || height <= 0) {
        return JNI_FALSE;
    }
    if (pageWidth <= 0) pageWidth = width;
    if (pageHeight <= 0) pageHeight = height;

    stopRequested = 0;
    jint *pixels = malloc(sizeof(jint) * (size_t) width * (size_t) height);
    if (pixels == NULL) {
        return JNI_FALSE;
    }
    const jint frame = (jint) 0xFFB0B0B0;
    for (jint y = 0; y < height; y++) {
        if (stopRequested) {
            free(pixels);
            return JNI_FALSE;
        }
        jint pageY = y + offsetY;
        for (jint x = 0; x < width; x++) {
            jint pageX = x + offsetX;
            int edge = pageX == 0 || pageY == 0 || pageX == pageWidth - 1 || pageY == pageHeight - 1;
            pixels[y * width + x] = edge ? frame : background;
        }
    }
    jintArray array = (*env)->NewIntArray(env, width * height);
    if (array == NULL) {
        free(pixels);
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, array, 0, width * height, pixels);
    free(pixels);
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* ---- pdf.odyssey.PdfDocument ---- */

JNIEXPORT void JNICALL Java_pdf_odyssey_PdfDocument_initFields(JNIEnv *env, jclass clazz) {
    docField = (*env)->GetFieldID(env, clazz, "m_nativePdfDoc", "J");
}

JNIEXPORT jboolean JNICALL Java_pdf_odyssey_PdfDocument_addFontFallBack(JNIEnv *env, jclass clazz, jstring fontName,
                                                                      jstring fontPath) {
    /* No fonts are drawn. */
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_pdf_odyssey_PdfDocument_createNativePdfDoc(JNIEnv *env, jobject self, jstring pdfPath,
                                                                      jstring tempFilePath) {
    return openPdf(env, pdfPath);
}

JNIEXPORT jlong JNICALL Java_pdf_odyssey_PdfDocument_createNativePdfDocWithPassword(JNIEnv *env, jobject self,
                                                                                  jstring pdfPath,
                                                                                  jstring openPassword,
                                                                                  jstring writePassword,
                                                                                  jstring tempFilePath) {
    return openPdf(env, pdfPath);
}

JNIEXPORT jlong JNICALL Java_pdf_odyssey_PdfDocument_createNativePdfDocWithFileKey(JNIEnv *env, jobject self,
                                                                                 jstring pdfPath,
                                                                                 jstring tempFilePath,
                                                                                 jbyteArray fileKey) {
    return openPdf(env, pdfPath);
}

JNIEXPORT void JNICALL Java_pdf_odyssey_PdfDocument_setMapFilePath(JNIEnv *env, jobject self, jstring path) {
}

JNIEXPORT jint JNICALL Java_pdf_odyssey_PdfDocument_getPageCount(JNIEnv *env, jobject self) {
    Doc *doc = docOf(env, self);
    return doc == NULL ? 0 : doc->count;
}

JNIEXPORT jfloat JNICALL Java_pdf_odyssey_PdfDocument_getPageWidth(JNIEnv *env, jobject self, jint page) {
    Doc *doc = docOf(env, self);
    if (doc == NULL || page < 1 || page > doc->count) {
        return 0;
    }
    return doc->pages[page - 1].width;
}

JNIEXPORT jfloat JNICALL Java_pdf_odyssey_PdfDocument_getPageHeight(JNIEnv *env, jobject self, jint page) {
    Doc *doc = docOf(env, self);
    if (doc == NULL || page < 1 || page > doc->count) {
        return 0;
    }
    return doc->pages[page - 1].height;
}

JNIEXPORT jboolean JNICALL Java_pdf_odyssey_PdfDocument_renderPage(JNIEnv *env, jobject self, jobject bitmap, jint page,
                                                                 jfloat rotationCenterRatioX,
                                                                 jfloat rotationCenterRatioY) {
    return draw(env, self, bitmap, page, 0, 0, 0, 0, (jint) 0xFFFFFFFF);
}

JNIEXPORT jboolean JNICALL Java_pdf_odyssey_PdfDocument_renderSlice(JNIEnv *env, jobject self, jobject bitmap, jint page,
                                                                  jint bitmapX, jint bitmapY, jint bitmapWidth,
                                                                  jint bitmapHeight, jfloat rotationCenterRatioX,
                                                                  jfloat rotationCenterRatioY) {
    return draw(env, self, bitmap, page, bitmapX, bitmapY, bitmapWidth, bitmapHeight, (jint) 0xFFFFFFFF);
}

JNIEXPORT jboolean JNICALL Java_pdf_odyssey_PdfDocument_renderPageWithBackground(JNIEnv *env, jobject self,
                                                                               jobject bitmap, jint page,
                                                                               jfloat rotationCenterRatioX,
                                                                               jfloat rotationCenterRatioY,
                                                                               jint backgroundColor) {
    return draw(env, self, bitmap, page, 0, 0, 0, 0, backgroundColor);
}

JNIEXPORT jboolean JNICALL Java_pdf_odyssey_PdfDocument_renderSliceWithBackground(JNIEnv *env, jobject self,
                                                                                jobject bitmap, jint page,
                                                                                jint bitmapX, jint bitmapY,
                                                                                jint bitmapWidth, jint bitmapHeight,
                                                                                jfloat rotationCenterRatioX,
                                                                                jfloat rotationCenterRatioY,
                                                                                jint backgroundColor) {
    return draw(env, self, bitmap, page, bitmapX, bitmapY, bitmapWidth, bitmapHeight, backgroundColor);
}

JNIEXPORT void JNICALL Java_pdf_odyssey_PdfDocument_stopRender(JNIEnv *env, jobject self) {
    stopRequested = 1;
}

JNIEXPORT void JNICALL Java_pdf_odyssey_PdfDocument_releaseNativePdfDoc(JNIEnv *env, jobject self) {
    Doc *doc = docOf(env, self);
    if (doc != NULL) {
        (*env)->SetLongField(env, self, docField, 0);
        freeDoc(doc);
    }
}
