/*
 * Stand-in for modjava, the native library of the web server, which cannot be had here.
 * Module: the request is this process's CGI environment (req is not looked at); the response
 * goes to standard output, the log to standard error.
 * SIIN: a result is a table of strings in memory; a connection a URL fetched with libcurl.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <curl/curl.h>

static char *copy(JNIEnv *env, jstring s) {
	if (!s)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *d = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return d;
}

static jstring string(JNIEnv *env, const char *s) {
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* in place: '+' to space, %XX to its byte */
static void urldecode(char *s) {
	char *o = s;
	for (; *s; s++, o++) {
		*o = *s == '+' ? ' ' : *s;
		if (*s == '%' && s[1] && s[2]) {
			char hex[3] = { s[1], s[2], 0 };
			*o = (char)strtol(hex, NULL, 16);
			s += 2;
		}
	}
	*o = 0;
}

#define WEB(type, name) JNIEXPORT type JNICALL Java_pritadex_web_Module_##name(JNIEnv *env, jobject self

/* the pos-th value named var among the fields of s split by sep, or null */
static jstring param(JNIEnv *env, const char *s, jstring jvar, int pos, const char *sep, int decode) {
	char *var = copy(env, jvar), *fields = strdup(s ? s : ""), *save, *field;
	jstring value = NULL;
	for (field = strtok_r(fields, sep, &save); field && !value; field = strtok_r(NULL, sep, &save)) {
		char *eq = strchr(field, '=');
		if (!eq || strncmp(field, var, eq - field) || var[eq - field] || pos-- > 0)
			continue;
		if (decode)
			urldecode(eq + 1);
		value = string(env, eq + 1);
	}
	free(fields);
	free(var);
	return value;
}

WEB(jstring, getGETparam), jlong req, jstring var, jint pos) {
	return param(env, getenv("QUERY_STRING"), var, pos, "&", 1);
}

WEB(jstring, getPOSTparam), jlong req, jstring var, jint pos) {
	static char *body;
	if (!body) {
		const char *length = getenv("CONTENT_LENGTH");
		size_t n = length ? atol(length) : 0;
		body = calloc(n + 1, 1);
		fread(body, 1, n, stdin);
	}
	return param(env, body, var, pos, "&", 1);
}

WEB(jstring, getPATH), jlong req) {
	return string(env, getenv("PATH_INFO"));
}

WEB(jstring, getCoockieParam), jlong req, jstring var) {
	return param(env, getenv("HTTP_COOKIE"), var, 0, "; ", 0);
}

WEB(jboolean, sendBytes), jlong req, jbyteArray bytes, jint size) {
	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	size_t written = fwrite(b, 1, size, stdout);
	fflush(stdout);
	(*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
	return written == (size_t)size;
}

WEB(jint, verbose), jstring msg) {
	char *m = copy(env, msg);
	fprintf(stderr, "%s\n", m);
	free(m);
	return (*env)->GetStringLength(env, msg);
}

typedef struct {
	int cols, rows;
	char **names, **values; /* values[row * cols + col], NULL for a null value */
} result;

#define RESULT ((result *)(intptr_t)h)
#define SIIN(type, name) JNIEXPORT type JNICALL Java_pritadex_siin_SIIN_##name(JNIEnv *env, jclass cls

/* string, then frees text */
static jstring take(JNIEnv *env, char *text) {
	jstring s = string(env, text);
	free(text);
	return s;
}

static void column_add(result *r, char *name) {
	r->names = realloc(r->names, (r->cols + 1) * sizeof(char *));
	r->names[r->cols++] = name;
}

static void row_add(result *r) {
	r->values = realloc(r->values, (r->rows + 1) * r->cols * sizeof(char *));
	memset(r->values + r->rows++ * r->cols, 0, r->cols * sizeof(char *));
}

static int field_index(JNIEnv *env, result *r, jstring name) {
	char *n = copy(env, name);
	int i = 0;
	while (i < r->cols && strcmp(r->names[i], n))
		i++;
	free(n);
	return i < r->cols ? i : -1;
}

/* names on the first line, then a line a row; fields split by a tab, a null as empty */
static char *serialize(result *r) {
	char *text = NULL;
	size_t size;
	FILE *f = open_memstream(&text, &size);
	for (int row = -1; row < r->rows; row++)
		for (int col = 0; col < r->cols; col++) {
			char *v = row < 0 ? r->names[col] : r->values[row * r->cols + col];
			fprintf(f, "%s%c", v ? v : "", col + 1 < r->cols ? '\t' : '\n');
		}
	fclose(f);
	return text;
}

/* a new result from what serialize writes, with fields split by sep; an empty field is null */
static jlong parse(char *text, char sep) {
	result *r = calloc(1, sizeof(result));
	char seps[] = { sep, 0 }, *line, *field;
	for (int first = 1; (line = strsep(&text, "\n")) && (*line || text); first = 0) {
		if (!first)
			row_add(r);
		for (int col = 0; (field = strsep(&line, seps)); col++)
			if (first)
				column_add(r, strdup(field));
			else if (col < r->cols && *field)
				r->values[(r->rows - 1) * r->cols + col] = strdup(field);
	}
	return (intptr_t)r;
}

SIIN(jstring, version)) {
	return string(env, "modjava stand-in 1.0");
}

SIIN(jlong, result_1new)) {
	return (intptr_t)calloc(1, sizeof(result));
}

SIIN(void, result_1column_1add), jlong h, jstring name) {
	column_add(RESULT, copy(env, name));
}

SIIN(void, result_1row_1add), jlong h) {
	row_add(RESULT);
}

SIIN(void, result_1row_1set_1value), jlong h, jstring name, jstring value) {
	int col = field_index(env, RESULT, name);
	if (col >= 0 && RESULT->rows > 0) {
		char **v = &RESULT->values[(RESULT->rows - 1) * RESULT->cols + col];
		free(*v);
		*v = copy(env, value);
	}
}

SIIN(jint, result_1getFieldCount), jlong h) {
	return RESULT->cols;
}

SIIN(jstring, result_1getFieldName), jlong h, jint col) {
	return string(env, RESULT->names[col]);
}

SIIN(jint, result_1getFieldIndex), jlong h, jstring name) {
	return field_index(env, RESULT, name);
}

SIIN(jint, result_1count), jlong h) {
	return RESULT->rows;
}

SIIN(jstring, result_1getValue), jlong h, jint row, jint col) {
	return string(env, RESULT->values[row * RESULT->cols + col]);
}

SIIN(void, result_1close), jlong h) {
	result *r = RESULT;
	for (int i = 0; i < r->rows * r->cols; i++)
		free(r->values[i]);
	for (int i = 0; i < r->cols; i++)
		free(r->names[i]);
	free(r->values);
	free(r->names);
	free(r);
}

SIIN(jstring, result_1serialize), jlong h) {
	return take(env, serialize(RESULT));
}

/* a connection holds its URL, the query appended by conn_addParam */
#define URL (*(char **)(intptr_t)h)

SIIN(jlong, conn_1create_1url), jstring url) {
	char **c = malloc(sizeof(char *));
	*c = copy(env, url);
	return (intptr_t)c;
}

SIIN(void, conn_1close), jlong h) {
	free(URL);
	free((void *)(intptr_t)h);
}

SIIN(void, conn_1addParam), jlong h, jstring name, jstring value) {
	char *n = copy(env, name), *v = copy(env, value), *e = curl_easy_escape(NULL, v ? v : "", 0);
	size_t len = strlen(URL);
	char sep = strchr(URL, '?') ? '&' : '?';
	URL = realloc(URL, len + strlen(n) + strlen(e) + 3);
	sprintf(URL + len, "%c%s=%s", sep, n, e);
	curl_free(e);
	free(n);
	free(v);
}

/* the reply's body, or NULL on failure; a POST where body is not NULL */
static char *fetch(jlong h, const char *body) {
	char *text = NULL;
	size_t size;
	FILE *f = open_memstream(&text, &size);
	CURL *curl = curl_easy_init();
	curl_easy_setopt(curl, CURLOPT_URL, URL);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, f);
	curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
	if (body)
		curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body);
	CURLcode rc = curl_easy_perform(curl);
	curl_easy_cleanup(curl);
	fclose(f);
	if (rc == CURLE_OK)
		return text;
	free(text);
	return NULL;
}

/* parse, then frees text; 0 where the fetch failed */
static jlong read_reply(char *text, char sep) {
	jlong r = text ? parse(text, sep) : 0;
	free(text);
	return r;
}

SIIN(jstring, conn_1execute), jlong h) {
	return take(env, fetch(h, NULL));
}

SIIN(jlong, conn_1getData), jlong h) {
	return read_reply(fetch(h, NULL), '\t');
}

SIIN(jlong, conn_1getData_1CSV), jlong h, jchar separator) {
	return read_reply(fetch(h, NULL), (char)separator);
}

SIIN(jlong, conn_1sendData), jlong h, jlong hBuf) {
	char *body = serialize((result *)(intptr_t)hBuf);
	jlong r = read_reply(fetch(h, body), '\t');
	free(body);
	return r;
}
