/*
 * Stand-in for the native "adobe_rmsdk" document engine that PdfBookReader loads: the real library
 * (renderer and DRM) can't be had here. It opens PDF and zip-based books, reads a PDF's info
 * entries, page count and first MediaBox from the file, renders plain one-colour pixels, holds no
 * rights for any protected book and refuses every DRM call. Only the natives that PdfBookReader
 * calls are here.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define FN(name) Java_org_geometerplus_fbreader_formats_pdf_PdfBookReader_##name
#define MAX_DOCS 64
#define ERR_NONE 0
#define ERR_EXPIRED 1
#define ERR_UNREADABLE 2
#define ERR_UNKNOWN_FORMAT 3
#define ERR_UNSUPPORTED -1
#define SLICE_COLOR 0xFFFFFFFF

typedef struct {
	char *data;
	long size;
	int is_pdf;
	int page, flag, decode_width, decode_height;
	char *bookmark;
} Doc;

static Doc *docs[MAX_DOCS];
static int last_error = ERR_NONE;

static Doc *doc_of(jint handle) {
	return handle > 0 && handle <= MAX_DOCS ? docs[handle - 1] : NULL;
}

static char *read_file(const char *name, long *size) {
	FILE *f = fopen(name, "rb");
	char *data = NULL;
	if (f && fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
			&& (data = malloc(*size + 1)) && fread(data, 1, *size, f) != (size_t) *size) {
		free(data);
		data = NULL;
	}
	if (f) fclose(f);
	if (data) data[*size] = '\0'; /* so that strtod stops at the end of a file */
	return data;
}

/* The first "/key" name in the file that is not the start of a longer name, or NULL. */
static const char *find_name(const Doc *doc, const char *key) {
	size_t len = strlen(key);
	const char *p = doc->data, *end = doc->data + doc->size;
	while ((p = memmem(p, end - p, key, len)) != NULL) {
		p += len;
		if (p >= end || !isalnum((unsigned char) *p)) return p;
	}
	return NULL;
}

static const char *skip_space(const char *p, const char *end) {
	while (p < end && isspace((unsigned char) *p)) p++;
	return p;
}

/* A literal string "(...)" at p decoded to UTF-16 (a UTF-16BE string keeps its own code units). */
static jstring literal_string(JNIEnv *env, const Doc *doc, const char *p) {
	const char *end = doc->data + doc->size;
	unsigned char *bytes = malloc(end - p + 1);
	jchar *chars = malloc((end - p + 1) * sizeof(jchar));
	int n = 0, depth = 1, count = 0;
	jstring result;
	for (p++; p < end; p++) {
		unsigned char c = *p;
		if (c == '(') depth++;
		else if (c == ')' && --depth == 0) break;
		else if (c == '\\' && p + 1 < end) {
			c = *++p;
			if (c >= '0' && c <= '7') {
				int v = 0, i;
				for (i = 0; i < 3 && p < end && *p >= '0' && *p <= '7'; i++) v = v * 8 + (*p++ - '0');
				p--;
				c = (unsigned char) v;
			} else if (c == 'n') c = '\n';
			else if (c == 'r') c = '\r';
			else if (c == 't') c = '\t';
			else if (c == 'b') c = '\b';
			else if (c == 'f') c = '\f';
			else if (c == '\r' || c == '\n') continue;
		}
		bytes[n++] = c;
	}
	if (n >= 2 && bytes[0] == 0xFE && bytes[1] == 0xFF) {
		for (int i = 2; i + 1 < n; i += 2) chars[count++] = (jchar) (bytes[i] << 8 | bytes[i + 1]);
	} else {
		for (int i = 0; i < n; i++) chars[count++] = bytes[i];
	}
	result = (*env)->NewString(env, chars, count);
	free(bytes);
	free(chars);
	return result;
}

JNIEXPORT jint JNICALL FN(pdfOpen)(JNIEnv *env, jobject self, jstring fileName, jstring path) {
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
	Doc doc = { 0 };
	int slot;
	doc.data = read_file(name, &doc.size);
	(*env)->ReleaseStringUTFChars(env, fileName, name);
	if (doc.data == NULL) {
		last_error = ERR_UNREADABLE;
		return 0;
	}
	doc.is_pdf = doc.size >= 4 && memcmp(doc.data, "%PDF", 4) == 0;
	if (doc.is_pdf && find_name(&doc, "/Encrypt")) {
		last_error = ERR_EXPIRED;
	} else if (!doc.is_pdf && !(doc.size >= 2 && memcmp(doc.data, "PK", 2) == 0)) {
		last_error = ERR_UNKNOWN_FORMAT;
	} else {
		for (slot = 0; slot < MAX_DOCS; slot++) {
			if (docs[slot] == NULL) {
				docs[slot] = malloc(sizeof(Doc));
				*docs[slot] = doc;
				last_error = ERR_NONE;
				return slot + 1;
			}
		}
		last_error = ERR_UNREADABLE;
	}
	free(doc.data);
	return 0;
}

JNIEXPORT jint JNICALL FN(pdfGetDocErrCode)(JNIEnv *env, jobject self, jint handle) {
	return last_error;
}

JNIEXPORT void JNICALL FN(pdfClose)(JNIEnv *env, jobject self, jint handle) {
	Doc *doc = doc_of(handle);
	if (doc) {
		free(doc->data);
		free(doc->bookmark);
		free(doc);
		docs[handle - 1] = NULL;
	}
}

JNIEXPORT jstring JNICALL FN(pdfGetInfo)(JNIEnv *env, jobject self, jint handle, jint key) {
	static const char *keys[] = { "/Title", "/Subject", "/Keywords", "/Author", "/Creator",
			"/Producer", "/CreationDate", "/ModDate" };
	Doc *doc = doc_of(handle);
	const char *p;
	if (doc && doc->is_pdf && key >= 0 && key < 8 && (p = find_name(doc, keys[key])) != NULL) {
		p = skip_space(p, doc->data + doc->size);
		if (p < doc->data + doc->size && *p == '(') return literal_string(env, doc, p);
	}
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL FN(pdfIsPdf)(JNIEnv *env, jclass cls, jstring fullFilename) {
	const char *name = (*env)->GetStringUTFChars(env, fullFilename, NULL);
	char head[4];
	FILE *f = fopen(name, "rb");
	jboolean result = f && fread(head, 1, 4, f) == 4 && memcmp(head, "%PDF", 4) == 0;
	if (f) fclose(f);
	(*env)->ReleaseStringUTFChars(env, fullFilename, name);
	return result;
}

/* Page objects: "/Type /Page" not followed by "s". */
JNIEXPORT jint JNICALL FN(pdfGetPageCountExt)(JNIEnv *env, jobject self, jint handle, jintArray colors) {
	Doc *doc = doc_of(handle);
	int count = 0;
	if (doc && doc->is_pdf) {
		const char *p = doc->data, *end = doc->data + doc->size;
		while ((p = memmem(p, end - p, "/Type", 5)) != NULL) {
			p = skip_space(p + 5, end);
			if (end - p >= 5 && memcmp(p, "/Page", 5) == 0 && (end - p == 5 || !isalnum((unsigned char) p[5]))) count++;
		}
	}
	return count;
}

/* The first MediaBox's width (index 0) or height (index 1), 0 when none. */
static jint media_box(jint handle, int index) {
	Doc *doc = doc_of(handle);
	const char *p;
	double box[4];
	if (doc == NULL || !doc->is_pdf || (p = find_name(doc, "/MediaBox")) == NULL) return 0;
	p = skip_space(p, doc->data + doc->size);
	if (*p != '[') return 0;
	p++;
	for (int i = 0; i < 4; i++) {
		char *next;
		box[i] = strtod(p, &next);
		if (next == p) return 0;
		p = next;
	}
	return (jint) (box[index + 2] - box[index]);
}

JNIEXPORT jint JNICALL FN(getpdfwidth)(JNIEnv *env, jobject self, jint handle) {
	return media_box(handle, 0);
}

JNIEXPORT jint JNICALL FN(getpdfheigth)(JNIEnv *env, jobject self, jint handle) {
	return media_box(handle, 1);
}

JNIEXPORT jintArray JNICALL FN(pdfDecodeImageSlice)(JNIEnv *env, jobject self, jint handle, jint page,
		jint flag, jint screenWidth, jint screenHeight, jint rotate, jint x, jint y, jint width,
		jint height, jstring bookmark) {
	Doc *doc = doc_of(handle);
	jintArray pixels;
	jint *values;
	if (doc == NULL || width <= 0 || height <= 0) return NULL;
	doc->page = page;
	doc->flag = flag;
	doc->decode_width = width;
	doc->decode_height = height;
	free(doc->bookmark);
	doc->bookmark = NULL;
	if (bookmark) {
		const char *text = (*env)->GetStringUTFChars(env, bookmark, NULL);
		doc->bookmark = strdup(text);
		(*env)->ReleaseStringUTFChars(env, bookmark, text);
	}
	pixels = (*env)->NewIntArray(env, width * height);
	values = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (jint i = 0; i < width * height; i++) values[i] = (jint) SLICE_COLOR;
	(*env)->ReleaseIntArrayElements(env, pixels, values, 0);
	return pixels;
}

/* What the last slice decode recorded. */
#define RECORDED(name, field) JNIEXPORT jint JNICALL FN(name)(JNIEnv *env, jobject self, jint handle) { \
	Doc *doc = doc_of(handle); \
	return doc ? doc->field : 0; \
}
RECORDED(getpdfpageindex, page)
RECORDED(getpdfpageflag, flag)
RECORDED(getpdfDecodewidth, decode_width)
RECORDED(getpdfDecodeheigth, decode_height)

JNIEXPORT jstring JNICALL FN(pdfGetCurLocBookmark)(JNIEnv *env, jobject self, jint handle) {
	Doc *doc = doc_of(handle);
	return doc && doc->bookmark ? (*env)->NewStringUTF(env, doc->bookmark) : NULL;
}

JNIEXPORT jstring JNICALL FN(pdfDecodeText)(JNIEnv *env, jobject self, jint handle, jint index, jint planes) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL FN(setpdfMargins)(JNIEnv *env, jobject self, jint handle, jint left, jint right,
		jint top, jint bottom) {
}

JNIEXPORT void JNICALL FN(pdfCancal)(JNIEnv *env, jobject self, jint handle) {
}

/* No outline: no items, no text. */
JNIEXPORT jint JNICALL FN(JNI_1getParentofChildItemNum)(JNIEnv *env, jobject self, jint handle, jint parent) {
	return 0;
}

JNIEXPORT jint JNICALL FN(JNI_1PdfGetOutLineItem)(JNIEnv *env, jobject self, jint handle, jint parent, jint index) {
	return 0;
}

JNIEXPORT jstring JNICALL FN(JNI_1PdfGetOutLineItemContent)(JNIEnv *env, jobject self, jint handle, jint item) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL FN(JNI_1PdfGetPageNumOfOutlineItem)(JNIEnv *env, jobject self, jint handle, jint item) {
	return 0;
}

JNIEXPORT jstring JNICALL FN(JNI_1PdfGetBookmarkOfOutlineItem)(JNIEnv *env, jobject self, jint handle, jint item) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL FN(JNI_1pdfdecodejpg)(JNIEnv *env, jobject self, jint handle, jint page, jstring path,
		jint quality, jint width, jint height, jint rotate) {
	return ERR_UNSUPPORTED;
}

JNIEXPORT jint JNICALL FN(pdfEnableCutWhiteEdge)(JNIEnv *env, jobject self, jint handle, jint enable,
		jint range, jint safeCut, jint left, jint right) {
	return ERR_UNSUPPORTED;
}

/* DRM: this stand-in holds no rights and activates nothing. */
JNIEXPORT jstring JNICALL FN(drmActivation)(JNIEnv *env, jobject self, jstring key, jstring credential, jstring dns) {
	return (*env)->NewStringUTF(env, "E_ACT_NOT_AVAILABLE");
}

JNIEXPORT jstring JNICALL FN(drmFulfillment)(JNIEnv *env, jobject self, jstring acsm, jstring dir) {
	return (*env)->NewStringUTF(env, "E_ACT_NOT_AVAILABLE");
}

JNIEXPORT jdouble JNICALL FN(drmReportProgress)(JNIEnv *env, jobject self) {
	return 0;
}
