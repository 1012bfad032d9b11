/*
 * Stand-in for modjava, the native library of the web server that loads these modules,
 * which cannot be had here. For pritadex.web.Module the request is this process's CGI
 * environment, one request per process (the req handle is not looked at): PATH_INFO,
 * QUERY_STRING, HTTP_COOKIE and a body of CONTENT_LENGTH bytes on standard input.
 * The response goes to standard output, the log to standard error.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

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

/* the pos-th value named var among the fields of s split by sep, or null */
static jstring param(JNIEnv *env, const char *s, jstring jvar, int pos, const char *sep, int decode) {
	const char *var = (*env)->GetStringUTFChars(env, jvar, NULL);
	char *copy = strdup(s ? s : ""), *save, *field;
	jstring value = NULL;
	for (field = strtok_r(copy, sep, &save); field && !value; field = strtok_r(NULL, sep, &save)) {
		char *eq = strchr(field, '=');
		if (!eq)
			continue;
		*eq = 0;
		if (decode)
			urldecode(field);
		if (strcmp(field, var) || pos-- > 0)
			continue;
		if (decode)
			urldecode(eq + 1);
		value = (*env)->NewStringUTF(env, eq + 1);
	}
	free(copy);
	(*env)->ReleaseStringUTFChars(env, jvar, var);
	return value;
}

JNIEXPORT jstring JNICALL Java_pritadex_web_Module_getGETparam(JNIEnv *env, jobject self, jlong req, jstring var, jint pos) {
	return param(env, getenv("QUERY_STRING"), var, pos, "&", 1);
}

JNIEXPORT jstring JNICALL Java_pritadex_web_Module_getPOSTparam(JNIEnv *env, jobject self, jlong req, jstring var, jint pos) {
	static char *body;
	if (!body) {
		const char *length = getenv("CONTENT_LENGTH");
		size_t n = length ? strtoul(length, NULL, 10) : 0;
		body = calloc(n + 1, 1);
		fread(body, 1, n, stdin);
	}
	return param(env, body, var, pos, "&", 1);
}

JNIEXPORT jstring JNICALL Java_pritadex_web_Module_getPATH(JNIEnv *env, jobject self, jlong req) {
	const char *path = getenv("PATH_INFO");
	return path ? (*env)->NewStringUTF(env, path) : NULL;
}

JNIEXPORT jstring JNICALL Java_pritadex_web_Module_getCoockieParam(JNIEnv *env, jobject self, jlong req, jstring var) {
	return param(env, getenv("HTTP_COOKIE"), var, 0, "; ", 0);
}

JNIEXPORT jboolean JNICALL Java_pritadex_web_Module_sendBytes(JNIEnv *env, jobject self, jlong req, jbyteArray bytes, jint size) {
	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	size_t written = fwrite(b, 1, size, stdout);
	fflush(stdout);
	(*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
	return written == (size_t)size;
}

JNIEXPORT jint JNICALL Java_pritadex_web_Module_verbose(JNIEnv *env, jobject self, jstring msg) {
	const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
	fprintf(stderr, "%s\n", m);
	(*env)->ReleaseStringUTFChars(env, msg, m);
	return (*env)->GetStringLength(env, msg);
}
