/*
 * Stand-in for the native POI search library glmapdata (the six JNI functions of
 * com.taobao.aliglmap.mapcore.SearchCore). It keeps the graph it is handed in memory and answers
 * from it:
 *  - initGraphWithBytes: GBK JSON; every object in it with "name", "x" and "y" (and optionally
 *    "code") is one POI, e.g. {"pois":[{"name":"Gate A","code":"0101","x":1.5,"y":2}]};
 *  - initGraph: a list of shape strings, each one such JSON object (or several);
 *  - search(key): POIs whose name contains key; getPOIKeys(code): POIs whose code equals code;
 *  - graphPoint2NearestPOI(point): the name of the POI nearest to point, null without a graph;
 *  - destoryGraph: frees the graph.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *name; int nlen; char *code; int clen; double x, y; } Poi;

static Poi *pois;
static int npois, cap;
static int loaded;

static void free_graph(void) {
    for (int i = 0; i < npois; i++) { free(pois[i].name); free(pois[i].code); }
    free(pois);
    pois = NULL; npois = cap = 0; loaded = 0;
}

/* ---- a small JSON reader over raw bytes (strings stay in their GBK bytes) ---- */
typedef struct { const char *p, *end; } Rd;

static void ws(Rd *r) { while (r->p < r->end && (*r->p == ' ' || *r->p == '\n' || *r->p == '\r' || *r->p == '\t')) r->p++; }

static int value(Rd *r, char **str, int *slen, double *num, int *kind);

/* Reads a string; returns a malloc'd copy of its bytes with simple escapes resolved. */
static int string(Rd *r, char **out, int *len) {
    if (r->p >= r->end || *r->p != '"') return 0;
    r->p++;
    char *buf = malloc(r->end - r->p + 1);
    int n = 0;
    while (r->p < r->end && *r->p != '"') {
        char c = *r->p++;
        if (c == '\\' && r->p < r->end) {
            c = *r->p++;
            switch (c) {
            case 'n': c = '\n'; break;
            case 't': c = '\t'; break;
            case 'r': c = '\r'; break;
            case 'b': c = '\b'; break;
            case 'f': c = '\f'; break;
            case 'u': {
                unsigned v = 0;
                for (int i = 0; i < 4 && r->p < r->end; i++) {
                    char h = *r->p++;
                    v = v * 16 + (h >= 'a' ? h - 'a' + 10 : h >= 'A' ? h - 'A' + 10 : h - '0');
                }
                c = v < 0x80 ? (char) v : '?';
                break;
            }
            default: break;
            }
        } else if ((unsigned char) c >= 0x81 && r->p < r->end) {
            /* a GBK double-byte character: its second byte may be any value, '"' and '\\' too */
            buf[n++] = c;
            c = *r->p++;
        }
        buf[n++] = c;
    }
    if (r->p >= r->end) { free(buf); return 0; }
    r->p++;
    buf[n] = 0;
    *out = buf; *len = n;
    return 1;
}

static void add_poi(char *name, int nlen, char *code, int clen, double x, double y) {
    if (npois == cap) { cap = cap ? cap * 2 : 16; pois = realloc(pois, cap * sizeof(Poi)); }
    pois[npois].name = name; pois[npois].nlen = nlen;
    pois[npois].code = code; pois[npois].clen = clen;
    pois[npois].x = x; pois[npois].y = y;
    npois++;
}

static int object(Rd *r) {
    char *name = NULL, *code = NULL; int nlen = 0, clen = 0, hasx = 0, hasy = 0; double x = 0, y = 0;
    r->p++; ws(r);
    if (r->p < r->end && *r->p == '}') { r->p++; return 1; }
    for (;;) {
        char *key; int klen;
        ws(r);
        if (!string(r, &key, &klen)) goto fail;
        ws(r);
        if (r->p >= r->end || *r->p != ':') { free(key); goto fail; }
        r->p++; ws(r);
        char *s = NULL; int slen = 0, kind = 0; double num = 0;
        if (!value(r, &s, &slen, &num, &kind)) { free(key); goto fail; }
        if (kind == 1 && !strcmp(key, "name") && !name) { name = s; nlen = slen; s = NULL; }
        else if (kind == 1 && !strcmp(key, "code") && !code) { code = s; clen = slen; s = NULL; }
        else if (kind == 2 && !strcmp(key, "x")) { x = num; hasx = 1; }
        else if (kind == 2 && !strcmp(key, "y")) { y = num; hasy = 1; }
        free(s); free(key);
        ws(r);
        if (r->p < r->end && *r->p == ',') { r->p++; continue; }
        if (r->p < r->end && *r->p == '}') { r->p++; break; }
        goto fail;
    }
    if (name && hasx && hasy) { add_poi(name, nlen, code, clen, x, y); return 1; }
    free(name); free(code);
    return 1;
fail:
    free(name); free(code);
    return 0;
}

/* kind: 1 string, 2 number, 3 other */
static int value(Rd *r, char **str, int *slen, double *num, int *kind) {
    ws(r);
    if (r->p >= r->end) return 0;
    char c = *r->p;
    if (c == '"') { *kind = 1; return string(r, str, slen); }
    *kind = 3;
    if (c == '{') return object(r);
    if (c == '[') {
        r->p++; ws(r);
        if (r->p < r->end && *r->p == ']') { r->p++; return 1; }
        for (;;) {
            char *s = NULL; int l, k; double d;
            if (!value(r, &s, &l, &d, &k)) return 0;
            free(s);
            ws(r);
            if (r->p < r->end && *r->p == ',') { r->p++; continue; }
            if (r->p < r->end && *r->p == ']') { r->p++; return 1; }
            return 0;
        }
    }
    if ((c >= '0' && c <= '9') || c == '-') {
        char tmp[64]; int n = 0;
        while (r->p < r->end && n < 63 && strchr("0123456789+-.eE", *r->p)) tmp[n++] = *r->p++;
        tmp[n] = 0;
        *num = strtod(tmp, NULL); *kind = 2;
        return 1;
    }
    const char *words[] = { "true", "false", "null" };
    for (int i = 0; i < 3; i++) {
        size_t l = strlen(words[i]);
        if ((size_t) (r->end - r->p) >= l && !memcmp(r->p, words[i], l)) { r->p += l; return 1; }
    }
    return 0;
}

static void parse(const char *data, int len) {
    Rd r = { data, data + len };
    while (1) {
        ws(&r);
        if (r.p >= r.end) break;
        char *s = NULL; int l, k; double d;
        if (!value(&r, &s, &l, &d, &k)) break;
        free(s);
    }
}

/* ---- Java side ---- */
static jstring gbk_string(JNIEnv *env, const char *bytes, int len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) bytes);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, cls, ctor, arr, (*env)->NewStringUTF(env, "GBK"));
}

static jbyteArray gbk_bytes(JNIEnv *env, jstring s) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "GBK"));
}

static jobject poi_list(JNIEnv *env, const char *needle, int nlen, int by_code) {
    jclass lcls = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, lcls, (*env)->GetMethodID(env, lcls, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, lcls, "add", "(Ljava/lang/Object;)Z");
    jclass pcls = (*env)->FindClass(env, "com/taobao/aliglmap/mapcore/POIInfo");
    jmethodID pctor = (*env)->GetMethodID(env, pcls, "<init>", "()V");
    jfieldID fname = (*env)->GetFieldID(env, pcls, "name", "Ljava/lang/String;");
    jfieldID fcode = (*env)->GetFieldID(env, pcls, "classifyCode", "Ljava/lang/String;");
    jfieldID fx = (*env)->GetFieldID(env, pcls, "x", "D");
    jfieldID fy = (*env)->GetFieldID(env, pcls, "y", "D");
    for (int i = 0; i < npois; i++) {
        Poi *p = &pois[i];
        int match;
        if (by_code) {
            match = p->code && p->clen == nlen && !memcmp(p->code, needle, nlen);
        } else {
            match = nlen == 0;
            for (int j = 0; !match && j + nlen <= p->nlen; j++) match = !memcmp(p->name + j, needle, nlen);
        }
        if (!match) continue;
        jobject o = (*env)->NewObject(env, pcls, pctor);
        (*env)->SetObjectField(env, o, fname, gbk_string(env, p->name, p->nlen));
        if (p->code) (*env)->SetObjectField(env, o, fcode, gbk_string(env, p->code, p->clen));
        (*env)->SetDoubleField(env, o, fx, p->x);
        (*env)->SetDoubleField(env, o, fy, p->y);
        (*env)->CallBooleanMethod(env, list, add, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return list;
}

static jobject query(JNIEnv *env, jstring key, int by_code) {
    if (key == NULL) return poi_list(env, "", 0, by_code);
    jbyteArray b = gbk_bytes(env, key);
    jsize n = (*env)->GetArrayLength(env, b);
    jbyte *bytes = (*env)->GetByteArrayElements(env, b, NULL);
    jobject list = poi_list(env, (const char *) bytes, n, by_code);
    (*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
    return list;
}

JNIEXPORT jobject JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_getPOIKeys(JNIEnv *env, jclass c, jstring code) {
    return query(env, code, 1);
}

JNIEXPORT jobject JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_search(JNIEnv *env, jclass c, jstring key) {
    return query(env, key, 0);
}

JNIEXPORT jstring JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_graphPoint2NearestPOI(JNIEnv *env, jclass c, jobject pt) {
    if (!loaded || npois == 0 || pt == NULL) return NULL;
    jclass gcls = (*env)->GetObjectClass(env, pt);
    double x = (*env)->GetDoubleField(env, pt, (*env)->GetFieldID(env, gcls, "x", "D"));
    double y = (*env)->GetDoubleField(env, pt, (*env)->GetFieldID(env, gcls, "y", "D"));
    int best = 0; double bd = -1;
    for (int i = 0; i < npois; i++) {
        double dx = pois[i].x - x, dy = pois[i].y - y, d = dx * dx + dy * dy;
        if (bd < 0 || d < bd) { bd = d; best = i; }
    }
    return gbk_string(env, pois[best].name, pois[best].nlen);
}

JNIEXPORT void JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_destoryGraph(JNIEnv *env, jclass c) {
    free_graph();
}

JNIEXPORT void JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_initGraphWithBytes(JNIEnv *env, jclass c, jbyteArray json) {
    free_graph();
    if (json == NULL) return;
    jsize n = (*env)->GetArrayLength(env, json);
    jbyte *bytes = (*env)->GetByteArrayElements(env, json, NULL);
    parse((const char *) bytes, n);
    (*env)->ReleaseByteArrayElements(env, json, bytes, JNI_ABORT);
    loaded = 1;
}

JNIEXPORT void JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_initGraph(JNIEnv *env, jclass c, jobject shapes) {
    free_graph();
    if (shapes == NULL) return;
    jclass lcls = (*env)->GetObjectClass(env, shapes);
    jmethodID size = (*env)->GetMethodID(env, lcls, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, lcls, "get", "(I)Ljava/lang/Object;");
    jint n = (*env)->CallIntMethod(env, shapes, size);
    for (jint i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->CallObjectMethod(env, shapes, get, i);
        if (s == NULL) continue;
        jbyteArray b = gbk_bytes(env, s);
        jsize len = (*env)->GetArrayLength(env, b);
        jbyte *bytes = (*env)->GetByteArrayElements(env, b, NULL);
        parse((const char *) bytes, len);
        (*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
        (*env)->DeleteLocalRef(env, b);
        (*env)->DeleteLocalRef(env, s);
    }
    loaded = 1;
}
