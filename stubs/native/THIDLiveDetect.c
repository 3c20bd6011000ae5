/*
 * Stand-in for the native engine libTHIDLiveDetect, which can't be had. It is not the engine:
 * its image conversions are real, its face "detection" is a plain rule on the frame's lit pixels,
 * and its licence check always refuses. Built with gcc by the project's build and loaded by JNA
 * (THIDLiveDetectLibrary). The structs match the Java THID* structures field for field.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { float x, y; } THIDPoint;
typedef struct { float x, y, width, height; } THIDFaceRect;
typedef struct {
    THIDPoint left_eye, right_eye, nose_tip, left_mouth, right_mouth, top_mouth, bottom_mouth;
} THIDFacePoint;
typedef struct { float yaw, pitch, roll; } THIDFacePose;
typedef struct {
    int faceNum, mouthState, eyeState, faceType;
    THIDFaceRect faceRect;
    THIDFacePoint facePoint;
    THIDFacePose facePose;
} THIDFaceInspector;
typedef struct {
    float liveScore;
    int liveStatus;
    THIDFaceInspector faceInspector;
    int width, height;
    unsigned char *data;
} THIDFaceLiveResult;

/* ---- settings ---- */

#define MAX_CONFIG 32
static char *config_keys[MAX_CONFIG];
static char *config_values[MAX_CONFIG];

void setLiveConfig(const char *key, const char *value) {
    int i;
    if (key == NULL) return;
    for (i = 0; i < MAX_CONFIG && config_keys[i] != NULL; i++) {
        if (strcmp(config_keys[i], key) == 0) break;
    }
    if (i == MAX_CONFIG) return;
    if (config_keys[i] == NULL) config_keys[i] = strdup(key);
    free(config_values[i]);
    config_values[i] = value ? strdup(value) : NULL;
}

static int config_int(const char *key, int fallback) {
    for (int i = 0; i < MAX_CONFIG && config_keys[i] != NULL; i++) {
        if (strcmp(config_keys[i], key) == 0 && config_values[i] != NULL) return atoi(config_values[i]);
    }
    return fallback;
}

/* ---- licence: always refused ---- */

int init(const char *models, const char *appId, const char *appKey) {
    (void) models; (void) appId; (void) appKey;
    return 3; /* THID_LIC_ERROR */
}

int checkLicExpire(const char *filePath, int *expireDays) {
    (void) filePath; (void) expireDays;
    return -1; /* expired */
}

/* ---- keys ---- */

static void random_bytes(unsigned char *buf, int n) {
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(buf, 1, n, f) != (size_t) n) {
        for (int i = 0; i < n; i++) buf[i] = (unsigned char) rand();
    }
    if (f != NULL) fclose(f);
}

int createRandomKey(char *buf, int n) {
    static const char letters[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    unsigned char *bytes = malloc(n > 0 ? n : 1);
    random_bytes(bytes, n);
    for (int i = 0; i < n; i++) buf[i] = letters[bytes[i] % (sizeof(letters) - 1)];
    free(bytes);
    return n;
}

static int base64(const unsigned char *in, int n, char *out) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    int o = 0;
    for (int i = 0; i < n; i += 3) {
        uint32_t v = in[i] << 16 | (i + 1 < n ? in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
        out[o++] = table[v >> 18 & 63];
        out[o++] = table[v >> 12 & 63];
        out[o++] = i + 1 < n ? table[v >> 6 & 63] : '=';
        out[o++] = i + 2 < n ? table[v & 63] : '=';
    }
    out[o] = 0;
    return o;
}

/* type 1: the AES IV, type 2: the AES key; each drawn once per process */
int dequeueKeyType(char *buf, int type) {
    static unsigned char keys[2][16];
    static int drawn = 0;
    if (!drawn) {
        random_bytes(&keys[0][0], sizeof(keys));
        drawn = 1;
    }
    if (type != 1 && type != 2) return 0;
    return base64(keys[type - 1], 16, buf);
}

/* ---- image conversions (NV21: Y plane, then interleaved V and U for each 2x2 block) ---- */

static unsigned char clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

static void nv21_pixel(const unsigned char *yuv, int w, int h, int x, int y, int *r, int *g, int *b) {
    const unsigned char *vu = yuv + w * h + (y / 2) * w + (x & ~1);
    int Y = yuv[y * w + x], V = vu[0] - 128, U = vu[1] - 128;
    *r = clamp(Y + (1436 * V >> 10));
    *g = clamp(Y - ((352 * U + 731 * V) >> 10));
    *b = clamp(Y + (1815 * U >> 10));
}

int yuv420sp2rgb(const unsigned char *yuv, unsigned char *rgb, int width, int height) {
    int r, g, b;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            nv21_pixel(yuv, width, height, x, y, &r, &g, &b);
            unsigned char *p = rgb + 3 * (y * width + x);
            p[0] = r; p[1] = g; p[2] = b;
        }
    }
    return 0;
}

int yuv2argb(const unsigned char *src, int32_t *dst, int w, int h) {
    int r, g, b;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            nv21_pixel(src, w, h, x, y, &r, &g, &b);
            dst[y * w + x] = (int32_t) (0xFF000000u | r << 16 | g << 8 | b);
        }
    }
    return 0;
}

/* Moves every pixel (and every chroma pair) of a w x h NV21 frame to where map() sends it. */
static void nv21_remap(unsigned char *src, int w, int h, int angle, int mirror) {
    int nw = (angle == 90 || angle == 270) ? h : w;
    int size = w * h;
    unsigned char *dst = malloc(size * 3 / 2);
    for (int pass = 0; pass < 2; pass++) {
        /* pass 0: luma, one byte a pixel; pass 1: chroma, one pair a 2x2 block */
        int sw = pass ? w / 2 : w, sh = pass ? h / 2 : h, dw = pass ? nw / 2 : nw;
        int bytes = pass ? 2 : 1;
        unsigned char *s = src + (pass ? size : 0), *d = dst + (pass ? size : 0);
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                int nx, ny;
                if (angle == 90) { nx = sh - 1 - y; ny = x; }
                else if (angle == 270) { nx = y; ny = sw - 1 - x; }
                else if (angle == 180) { nx = sw - 1 - x; ny = sh - 1 - y; }
                else { nx = x; ny = y; }
                if (mirror) nx = dw - 1 - nx;
                memcpy(d + (ny * dw + nx) * bytes, s + (y * sw + x) * bytes, bytes);
            }
        }
    }
    memcpy(src, dst, size * 3 / 2);
    free(dst);
}

int yuv420spRotate(unsigned char *src, int w, int h, int angle, int type) {
    if (angle != 90 && angle != 270) return -1;
    nv21_remap(src, w, h, angle, type == 1);
    return 0;
}

int yuv420spFlip(unsigned char *src, int w, int h) {
    nv21_remap(src, w, h, 180, 0);
    return 0;
}

/* ---- face rules ---- */

typedef struct { int found, x, y, w, h; } Box;

static Box find_face(const unsigned char *rgb, int w, int h) {
    Box box = {0, w, h, 0, 0};
    int right = -1, bottom = -1;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            const unsigned char *p = rgb + 3 * (y * w + x);
            int m = p[0] > p[1] ? p[0] : p[1];
            if (p[2] > m) m = p[2];
            if (m < 128) continue;
            if (x < box.x) box.x = x;
            if (y < box.y) box.y = y;
            if (x > right) right = x;
            if (y > bottom) bottom = y;
        }
    }
    if (right < 0) return (Box) {0, 0, 0, 0, 0};
    box.found = 1;
    box.w = right - box.x + 1;
    box.h = bottom - box.y + 1;
    return box;
}

static int face_type(Box b, int w, int h) {
    if (!b.found) return 0;
    if (b.w < config_int("min_eye_dist", 60)) return 4;
    if (b.w > config_int("max_eye_dist", 180)) return 3;
    if (b.x < config_int("roi_left", 30) || b.y < config_int("roi_top", 30)
            || w - (b.x + b.w) < config_int("roi_right", 30) || h - (b.y + b.h) < config_int("roi_bottom", 30)) {
        return 5;
    }
    return 1;
}

static void inspect(int w, int h, Box b, THIDFaceLiveResult *r) {
    THIDFaceInspector *fi = &r->faceInspector;
    memset(fi, 0, sizeof(*fi));
    fi->faceNum = b.found;
    fi->faceType = face_type(b, w, h);
    if (!b.found) return;
    fi->faceRect = (THIDFaceRect) {b.x, b.y, b.w, b.h};
    static const float fractions[7][2] = {
        {0.3f, 0.35f}, {0.7f, 0.35f}, {0.5f, 0.55f}, {0.35f, 0.75f}, {0.65f, 0.75f}, {0.5f, 0.7f}, {0.5f, 0.8f}
    };
    THIDPoint *points = &fi->facePoint.left_eye;
    for (int i = 0; i < 7; i++) {
        points[i].x = b.x + b.w * fractions[i][0];
        points[i].y = b.y + b.h * fractions[i][1];
    }
}

/* what the rules remember since the last reset */
static Box last_box;          /* the previous valid face */
static Box action_box;        /* the face when the current request type began */
static int request_type = -1; /* the request type of the previous frame */
static int valid_run;         /* valid frames in a row (single) */
static int moved_in_run;      /* the box moved within that run */
static int still_run;         /* frames in a row with an unchanged box (Still) */
static int valid_frames, moved_frames, ever_moved, colour_matched;
static int flash_color;
static unsigned char *frame_copy;
static int frame_copy_size;

static int same_box(Box a, Box b) { return a.x == b.x && a.y == b.y && a.w == b.w && a.h == b.h; }

int reset(void) {
    last_box = action_box = (Box) {0, 0, 0, 0, 0};
    request_type = -1;
    valid_run = moved_in_run = still_run = 0;
    valid_frames = moved_frames = ever_moved = colour_matched = 0;
    flash_color = 0;
    return 0;
}

int uninit(void) {
    reset();
    free(frame_copy);
    frame_copy = NULL;
    frame_copy_size = 0;
    for (int i = 0; i < MAX_CONFIG; i++) {
        free(config_keys[i]);
        free(config_values[i]);
        config_keys[i] = config_values[i] = NULL;
    }
    return 0;
}

int setFlashColor(int index) {
    flash_color = index;
    return 0;
}

/* Tracks the valid faces; returns whether this one moved against the previous one. */
static int track(Box b, int type) {
    if (type != 1) return 0;
    int moved = last_box.found && !same_box(b, last_box);
    valid_frames++;
    if (moved) { moved_frames++; ever_moved = 1; }
    last_box = b;
    return moved;
}

static float score(void) { return valid_frames ? (float) moved_frames / valid_frames : 0.0f; }

int liveDetectSingle(const unsigned char *rgb, int w, int h, THIDFaceLiveResult *r) {
    Box b = find_face(rgb, w, h);
    inspect(w, h, b, r);
    int type = r->faceInspector.faceType;
    if (type != 1) {
        valid_run = moved_in_run = 0;
        last_box.found = 0;
    } else {
        int moved = track(b, type);
        if (valid_run > 0 && moved) moved_in_run = 1;
        valid_run++;
    }
    r->liveScore = score();
    r->liveStatus = valid_run >= 3 ? (moved_in_run ? 1 : 2) : 0;
    return 0;
}

/* 1 white, 2 red, 3 green, 4 blue: the face's mean colour, or 0 when none stands out */
static int face_colour(const unsigned char *rgb, int w, Box b) {
    long sum[3] = {0, 0, 0};
    for (int y = b.y; y < b.y + b.h; y++) {
        for (int x = b.x; x < b.x + b.w; x++) {
            for (int c = 0; c < 3; c++) sum[c] += rgb[3 * (y * w + x) + c];
        }
    }
    long n = (long) b.w * b.h, m[3];
    for (int c = 0; c < 3; c++) m[c] = sum[c] / n;
    long hi = m[0] > m[1] ? (m[0] > m[2] ? m[0] : m[2]) : (m[1] > m[2] ? m[1] : m[2]);
    long lo = m[0] < m[1] ? (m[0] < m[2] ? m[0] : m[2]) : (m[1] < m[2] ? m[1] : m[2]);
    if (hi - lo < 32) return hi >= 128 ? 1 : 0;
    for (int c = 0; c < 3; c++) {
        if (m[c] == hi && hi - m[(c + 1) % 3] >= 32 && hi - m[(c + 2) % 3] >= 32) return c + 2;
    }
    return 0;
}

static int action_status(const unsigned char *rgb, int w, Box b, int type, int reqType) {
    if (!b.found) return 3;
    if (reqType == 1) {
        if (flash_color > 0) {
            if (face_colour(rgb, w, b) != flash_color) return 0;
            colour_matched = 1;
            return 6;
        }
        return still_run >= 3 ? 6 : 0;
    }
    if (type != 1) return 0;
    float dx = (b.x + b.w / 2.0f) - (action_box.x + action_box.w / 2.0f);
    float dy = (b.y + b.h / 2.0f) - (action_box.y + action_box.h / 2.0f);
    int across = dx >= action_box.w / 10.0f || -dx >= action_box.w / 10.0f;
    int upDown = dy >= action_box.h / 10.0f || -dy >= action_box.h / 10.0f;
    switch (reqType) {
        case 2: return upDown ? 6 : across ? 4 : 0;
        case 3: return across ? 6 : upDown ? 4 : 0;
        case 4: return b.h <= action_box.h * 0.9f ? 6 : 0;
        case 5: return b.h >= action_box.h * 1.1f ? 6 : 0;
    }
    return 0;
}

int liveDetectFrame(const unsigned char *rgb, int w, int h, int reqType, THIDFaceLiveResult *r) {
    Box b = find_face(rgb, w, h);
    inspect(w, h, b, r);
    int type = r->faceInspector.faceType;
    Box before = last_box;
    int moved = track(b, type);
    if (reqType != request_type) {
        /* the action begins where the face was when it was asked for */
        action_box = before.found ? before : b;
        still_run = 0;
        request_type = reqType;
    }
    still_run = type != 1 ? 0 : moved ? 1 : still_run + 1;
    if (reqType >= 1 && reqType <= 5 && !action_box.found) action_box = b;
    r->liveScore = score();
    r->width = r->height = 0;
    r->data = NULL;
    if (reqType >= 1 && reqType <= 5) {
        r->liveStatus = action_status(rgb, w, b, type, reqType);
    } else if (reqType == 6) {
        int size = w * h * 3;
        if (size > frame_copy_size) {
            free(frame_copy);
            frame_copy = malloc(size);
            frame_copy_size = size;
        }
        memcpy(frame_copy, rgb, size);
        r->data = frame_copy;
        r->width = w;
        r->height = h;
        r->liveStatus = (ever_moved || colour_matched) ? 1 : 2;
    } else {
        r->liveStatus = 0;
    }
    return 0;
}
