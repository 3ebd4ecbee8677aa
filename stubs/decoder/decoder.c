/*
 * Stand-in for the native decoder library libSecubeDecoder_armv6.so that XDecoder loads.
 * It implements XDecoder's natives and hands the H.264 decoding on to FFmpeg (libavcodec,
 * libswscale): one decoder a channel, pictures written as ARGB ints for Bitmap.setPixels, and a
 * brightness and contrast (-100..100) kept for each channel and applied to its pictures.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

#define CHANNELS 16

static AVCodecContext *contexts[CHANNELS];
static AVFrame *frames[CHANNELS];
static AVPacket *packets[CHANNELS];
static struct SwsContext *scalers[CHANNELS];
static int brightness[CHANNELS];
static int contrast[CHANNELS];

static AVCodecContext *open_channel(int ch)
{
    if (contexts[ch] == NULL) {
        const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
        AVCodecContext *ctx = avcodec_alloc_context3(codec);
        ctx->thread_count = 1;
        ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
        if (avcodec_open2(ctx, codec, NULL) < 0) {
            avcodec_free_context(&ctx);
            return NULL;
        }
        contexts[ch] = ctx;
        frames[ch] = av_frame_alloc();
        packets[ch] = av_packet_alloc();
    }
    return contexts[ch];
}

static int clamp255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* Applies the channel's brightness and contrast to ARGB pixels. */
static void adjust(int ch, uint32_t *px, int count)
{
    if (brightness[ch] == 0 && contrast[ch] == 0) return;
    int offset = brightness[ch] * 128 / 100;
    int gain = 100 + contrast[ch];
    for (int i = 0; i < count; i++) {
        uint32_t p = px[i];
        int r = clamp255(((int) ((p >> 16) & 0xFF) - 128) * gain / 100 + 128 + offset);
        int g = clamp255(((int) ((p >> 8) & 0xFF) - 128) * gain / 100 + 128 + offset);
        int b = clamp255(((int) (p & 0xFF) - 128) * gain / 100 + 128 + offset);
        px[i] = 0xFF000000u | (r << 16) | (g << 8) | b;
    }
}

static jint decode(JNIEnv *env, jint ch, jbyteArray in, jint inSize, jintArray out)
{
    if (ch < 0 || ch >= CHANNELS || inSize <= 0) return 0;
    AVCodecContext *ctx = open_channel(ch);
    if (ctx == NULL) return 0;

    AVPacket *pkt = packets[ch];
    if (av_new_packet(pkt, inSize) < 0) return 0;
    (*env)->GetByteArrayRegion(env, in, 0, inSize, (jbyte *) pkt->data);
    int rc = avcodec_send_packet(ctx, pkt);
    av_packet_unref(pkt);
    if (rc < 0) return 0;

    AVFrame *frame = frames[ch];
    if (avcodec_receive_frame(ctx, frame) < 0) return 0;

    int w = frame->width, h = frame->height;
    jint result = 0;
    if ((jlong) w * h <= (*env)->GetArrayLength(env, out)) {
        scalers[ch] = sws_getCachedContext(scalers[ch], w, h, frame->format, w, h, AV_PIX_FMT_RGB32,
                SWS_POINT, NULL, NULL, NULL);
        jint *pixels = (*env)->GetIntArrayElements(env, out, NULL);
        uint8_t *dst[4] = { (uint8_t *) pixels, NULL, NULL, NULL };
        int dstStride[4] = { w * 4, 0, 0, 0 };
        sws_scale(scalers[ch], (const uint8_t * const *) frame->data, frame->linesize, 0, h, dst, dstStride);
        adjust(ch, (uint32_t *) pixels, w * h);
        (*env)->ReleaseIntArrayElements(env, out, pixels, 0);
        result = w * 10000 + h;
    }
    av_frame_unref(frame);
    return result;
}

JNIEXPORT jint JNICALL Java_kr_co_quadania_android_XDecoder_decode_1h264(JNIEnv *env, jclass cls,
        jint handle, jbyteArray in, jint inSize, jintArray out, jint displayIndex, jint renderFlag)
{
    return decode(env, handle, in, inSize, out);
}

JNIEXPORT jint JNICALL Java_kr_co_quadania_android_XDecoder_decode(JNIEnv *env, jclass cls,
        jint handle, jbyteArray in, jint inSize, jintArray out, jint displayIndex)
{
    return decode(env, handle, in, inSize, out);
}

/* get 0 stores the channel's value; get 1 returns it. */
static jint setting(int *values, jint ch, jint value, jint get)
{
    if (ch < 0 || ch >= CHANNELS) return 0;
    if (get == 0) values[ch] = value < -100 ? -100 : (value > 100 ? 100 : value);
    return values[ch];
}

JNIEXPORT jint JNICALL Java_kr_co_quadania_android_XDecoder_setBrightness(JNIEnv *env, jclass cls,
        jint ch, jint value, jint get)
{
    return setting(brightness, ch, value, get);
}

JNIEXPORT jint JNICALL Java_kr_co_quadania_android_XDecoder_setContrast(JNIEnv *env, jclass cls,
        jint ch, jint value, jint get)
{
    return setting(contrast, ch, value, get);
}

JNIEXPORT jint JNICALL Java_kr_co_quadania_android_XDecoder_clean(JNIEnv *env, jclass cls)
{
    for (int ch = 0; ch < CHANNELS; ch++) {
        avcodec_free_context(&contexts[ch]);
        av_frame_free(&frames[ch]);
        av_packet_free(&packets[ch]);
        sws_freeContext(scalers[ch]);
        scalers[ch] = NULL;
    }
    return 0;
}
