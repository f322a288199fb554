#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define E (*e)
#define CL(v, lo, hi) ((v) < (lo) ? (lo) : (v) > (hi) ? (hi) : (v))

/* The kept HDR picture: RGB floats, hw x hh. */
static float *hdr;
static int hw, hh;

static int exc(JNIEnv *e)
{
    if (!E->ExceptionCheck(e))
        return 0;
    E->ExceptionClear(e);
    return 1;
}

static jfieldID sf(JNIEnv *e, jclass hc, const char *n, const char *t)
{
    return E->GetStaticFieldID(e, hc, n, t);
}

static float fl(JNIEnv *e, jclass hc, const char *n)
{
    return E->GetStaticFloatField(e, hc, sf(e, hc, n, "F"));
}

static void msg(JNIEnv *e, jclass hc, const char *f, ...)
{
    char b[1024];
    va_list a;
    va_start(a, f);
    vsnprintf(b, sizeof b, f, a);
    va_end(a);
    E->SetStaticObjectField(e, hc, sf(e, hc, "message", "Ljava/lang/String;"), E->NewStringUTF(e, b));
}

static int cancelled(JNIEnv *e, jobject pr)
{
    jboolean c = E->CallBooleanMethod(e, pr, E->GetMethodID(e, E->GetObjectClass(e, pr), "isCancelled", "()Z"));
    return exc(e) || c;
}

/* Decodes s, sampled to fit targetW x targetH, and crops it. */
static jintArray decode(JNIEnv *e, jclass hc, jstring s, int *w, int *h)
{
    jclass bf = E->FindClass(e, "android/graphics/BitmapFactory");
    jclass oc = E->FindClass(e, "android/graphics/BitmapFactory$Options");
    jmethodID df = E->GetStaticMethodID(e, bf, "decodeFile",
            "(Ljava/lang/String;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;");
    jobject o = E->NewObject(e, oc, E->GetMethodID(e, oc, "<init>", "()V"));
    jfieldID jb = E->GetFieldID(e, oc, "inJustDecodeBounds", "Z");
    E->SetBooleanField(e, o, jb, 1);
    E->CallStaticObjectMethod(e, bf, df, s, o);
    int ow = E->GetIntField(e, o, E->GetFieldID(e, oc, "outWidth", "I"));
    int oh = E->GetIntField(e, o, E->GetFieldID(e, oc, "outHeight", "I"));
    int tw = E->GetStaticIntField(e, hc, sf(e, hc, "targetW", "I"));
    int th = E->GetStaticIntField(e, hc, sf(e, hc, "targetH", "I"));
    if (exc(e) || ow <= 0 || oh <= 0)
        return NULL;
    int ss = 1;
    while (ss < 1 << 16 && ((ow + ss - 1) / ss > tw || (oh + ss - 1) / ss > th))
        ss *= 2;
    E->SetBooleanField(e, o, jb, 0);
    E->SetIntField(e, o, E->GetFieldID(e, oc, "inSampleSize", "I"), ss);
    jobject b = E->CallStaticObjectMethod(e, bf, df, s, o);
    if (exc(e) || !b)
        return NULL;
    jclass bc = E->GetObjectClass(e, b);
    int bw = E->CallIntMethod(e, b, E->GetMethodID(e, bc, "getWidth", "()I"));
    int bh = E->CallIntMethod(e, b, E->GetMethodID(e, bc, "getHeight", "()I"));
    int x = 0, y = 0;
    float cw = fl(e, hc, "cropW"), ch = fl(e, hc, "cropH");
    if (cw != -1 && ch != -1) {
        x = CL((int)(fl(e, hc, "cropX") * bw + .5f), 0, bw - 1);
        y = CL((int)(fl(e, hc, "cropY") * bh + .5f), 0, bh - 1);
        bw = CL((int)(cw * bw + .5f), 1, bw - x);
        bh = CL((int)(ch * bh + .5f), 1, bh - y);
    }
    jintArray a = E->NewIntArray(e, bw * bh);
    if (a)
        E->CallVoidMethod(e, b, E->GetMethodID(e, bc, "getPixels", "([IIIIIII)V"), a, 0, bw, x, y, bw, bh);
    E->CallVoidMethod(e, b, E->GetMethodID(e, bc, "recycle", "()V"));
    E->DeleteLocalRef(e, b);
    if (exc(e) || !a)
        return NULL;
    *w = bw;
    *h = bh;
    return a;
}

static float luma(const float *c) { return .299f * c[0] + .587f * c[1] + .114f * c[2]; }
static float lin(float c) { return c <= .04045f ? c / 12.92f : powf((c + .055f) / 1.055f, 2.4f); }
static float srgb(float c) { return c <= .0031308f ? c * 12.92f : 1.055f * powf(c, 1 / 2.4f) - .055f; }
static float lf(float t) { return t > .008856f ? cbrtf(t) : 7.787f * t + 16 / 116.f; }
static float lfi(float t) { return t > .206893f ? t * t * t : (t - 16 / 116.f) / 7.787f; }

/* Shifts Lab a* by da and b* by db. */
static void lab(float *c, float da, float db)
{
    float r = lin(c[0]), g = lin(c[1]), b = lin(c[2]);
    float x = lf((.4124f * r + .3576f * g + .1805f * b) / .95047f) + da / 500;
    float y = lf(.2126f * r + .7152f * g + .0722f * b);
    float z = lf((.0193f * r + .1192f * g + .9505f * b) / 1.08883f) - db / 200;
    x = lfi(x) * .95047f;
    y = lfi(y);
    z = lfi(z) * 1.08883f;
    c[0] = srgb(3.2406f * x - 1.5372f * y - .4986f * z);
    c[1] = srgb(-.9689f * x + 1.8758f * y + .0415f * z);
    c[2] = srgb(.0557f * x - .2040f * y + 1.0570f * z);
}

/* Renders hdr into outputBitmap. */
static void render(JNIEnv *e, jclass hc, float ds, float dh)
{
    if (!hdr)
        return;
    E->CallStaticVoidMethod(e, hc, E->GetStaticMethodID(e, hc, "allocateBuffer", "(II)V"), hw, hh);
    if (exc(e))
        return;
    float sat = 2 * fl(e, hc, "saturation"), gm = powf(4, .5f - fl(e, hc, "gamma"));
    float sh = 2 * (fl(e, hc, "shadow") + ds - .5f), hl = 2 * (fl(e, hc, "highlight") + dh - .5f);
    float ct = fl(e, hc, "contrast"), ca = fl(e, hc, "color_a"), cb = fl(e, hc, "color_b");
    /* setPixels: ARGB_8888 memory is RGBA on Android, BGRA on the host */
    jint n = hw * hh;
    jintArray a = E->NewIntArray(e, n);
    jint *o = a ? E->GetIntArrayElements(e, a, NULL) : NULL;
    if (exc(e) || !o)
        return;
    for (jint i = 0; i < n; i++) {
        float c[3], l;
        for (int k = 0; k < 3; k++) {
            float v = powf(CL(hdr[3 * i + k], 0.f, 1.f), gm);
            v += sh * v * (1 - v) * (1 - v) + hl * v * v * (1 - v);
            c[k] = v + ct * (v * v * (3 - 2 * v) - v);
        }
        l = luma(c);
        for (int k = 0; k < 3; k++)
            c[k] = l + (c[k] - l) * sat;
        if (ca != 0 || cb != 0)
            lab(c, ca, cb);
        o[i] = 0xff000000;
        for (int k = 0; k < 3; k++)
            o[i] |= (int)(CL(c[k], 0.f, 1.f) * 255 + .5f) << (16 - 8 * k);
    }
    E->ReleaseIntArrayElements(e, a, o, 0);
    jobject bmp = E->GetStaticObjectField(e, hc, sf(e, hc, "outputBitmap", "Landroid/graphics/Bitmap;"));
    if (bmp)
        E->CallVoidMethod(e, bmp, E->GetMethodID(e, E->GetObjectClass(e, bmp), "setPixels", "([IIIIIII)V"),
                a, 0, hw, 0, 0, hw, hh);
    exc(e);
}

/* Box blur along n elements at step s, for m lines m_s apart. */
static void box(float *a, float *t, int n, int s, int m, int ms, int r)
{
    for (int j = 0; j < m; j++) {
        float *p = a + j * ms, sum = 0;
        for (int i = -r; i <= r; i++)
            sum += p[CL(i, 0, n - 1) * s];
        for (int i = 0; i < n; i++) {
            t[i] = sum / (2 * r + 1);
            sum += p[CL(i + r + 1, 0, n - 1) * s] - p[CL(i - r, 0, n - 1) * s];
        }
        for (int i = 0; i < n; i++)
            p[i * s] = t[i];
    }
}

/* hdrImageBuffer: n bytes of hdr */
static void keep(JNIEnv *e, jclass hc, size_t n)
{
    E->SetStaticObjectField(e, hc, sf(e, hc, "hdrImageBuffer", "Ljava/nio/ByteBuffer;"),
            n ? E->NewDirectByteBuffer(e, hdr, n) : NULL);
    E->SetStaticIntField(e, hc, sf(e, hc, "bufferSize", "I"), (jint)n);
    exc(e);
}

JNIEXPORT void JNICALL Java_net_eldenix_arthdr_HdrNative_process(JNIEnv *e, jclass hc, jobject pr, jobjectArray files)
{
    free(hdr);
    hdr = NULL;
    keep(e, hc, 0);
    int nf = files ? E->GetArrayLength(e, files) : 0, w = 0, h = 0;
    size_t n = 0;
    float *acc = NULL, *ws = NULL, *bl = NULL;
    for (int k = 0; k < nf; k++) {
        msg(e, hc, "Loading %d/%d", k + 1, nf);
        if (cancelled(e, pr))
            goto out;
        jstring s = E->GetObjectArrayElement(e, files, k);
        int bw = 0, bh = 0;
        jintArray a = decode(e, hc, s, &bw, &bh);
        if (!a || (k && (bw != w || bh != h))) {
            const char *p = s ? E->GetStringUTFChars(e, s, NULL) : NULL;
            msg(e, hc, a ? "Picture size differs: %s" : "Cannot decode %s", p ? p : "(null)");
            if (p)
                E->ReleaseStringUTFChars(e, s, p);
            E->SetStaticBooleanField(e, hc, sf(e, hc, "fail", "Z"), 1);
            E->CallVoidMethod(e, pr, E->GetMethodID(e, E->GetObjectClass(e, pr), "cancel", "()V"));
            exc(e);
            goto out;
        }
        if (!k) {
            w = bw;
            h = bh;
            n = (size_t)w * h;
            if (!(acc = calloc(n * 4, 4)))
                goto out;
            ws = acc + 3 * n;
        }
        jint *px = E->GetIntArrayElements(e, a, NULL);
        if (exc(e) || !px)
            goto out;
        for (size_t i = 0; i < n; i++) {
            float c[3], l;
            for (int j = 0; j < 3; j++)
                c[j] = (px[i] >> (16 - 8 * j) & 255) / 255.f;
            l = luma(c);
            /* well-exposedness: a Gaussian around mid-grey */
            float wt = expf(-(l - .5f) * (l - .5f) * 12.5f) + 1e-4f;
            for (int j = 0; j < 3; j++)
                acc[3 * i + j] += wt * c[j];
            ws[i] += wt;
        }
        E->ReleaseIntArrayElements(e, a, px, JNI_ABORT);
        E->DeleteLocalRef(e, a);
        E->DeleteLocalRef(e, s);
    }
    if (!nf || cancelled(e, pr))
        goto out;
    msg(e, hc, "Merging");
    int side = w > h ? w : h, r = side / 20 + 1;
    bl = malloc((n + side) * 4);
    if (!bl)
        goto out;
    for (size_t i = 0; i < n; i++) {
        float *c = acc + 3 * i;
        for (int j = 0; j < 3; j++)
            c[j] /= ws[i];
        ws[i] = bl[i] = luma(c);
    }
    for (int i = 0; i < 3; i++) {
        box(bl, bl + n, w, 1, h, w, r);
        box(bl, bl + n, h, w, w, 1, r);
    }
    float mc = fl(e, hc, "micro_contrast");
    for (size_t i = 0; i < n; i++)
        for (int j = 0; j < 3; j++)
            acc[3 * i + j] += mc * (ws[i] - bl[i]);
    hdr = realloc(acc, n * 12);
    acc = NULL;
    hw = w;
    hh = h;
    keep(e, hc, n * 12);
    if (cancelled(e, pr))
        goto out;
    msg(e, hc, "Rendering");
    render(e, hc, 0, 0);
out:
    free(acc);
    free(bl);
}

JNIEXPORT void JNICALL Java_net_eldenix_arthdr_HdrNative_adjust(JNIEnv *e, jclass hc, jfloat shadow, jfloat highlight)
{
    render(e, hc, shadow, highlight);
}
