/*
 * STAND-IN for the emulator core (the native library "gba"). The real core is not rebuilt
 * here. This small JNI library implements the native methods of Link and Console that the Java
 * code calls, written only from those callers; the others are left out, and fail only if called. It does not emulate a CPU: it reads the ROM,
 * hashes it (MD5), draws a plain picture from the pressed keys and the frame count, keeps a
 * battery memory, writes and reads its own save states, keeps a cheat list and applies real
 * IPS patches. Sound is silence.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CONSOLES 16            /* handles are 1 .. MAX_CONSOLES-1 */
#define MAX_ROM_SIZE (32 << 20)
#define SCREEN_W 240
#define SCREEN_H 160
#define SRAM_SIZE 0x8000
#define EWRAM_SIZE 0x40000
#define IWRAM_SIZE 0x8000

#define KEY_A 0x001
#define KEY_START 0x008

/* Save state layout (integers little-endian). */
#define STATE_VERSION 1
#define STATE_HASH 8
#define STATE_FRAMES 40
#define STATE_KEYS 44
#define STATE_SRAM 48
#define STATE_SUM (STATE_SRAM + SRAM_SIZE)
#define STATE_SIZE (STATE_SUM + 4)

typedef struct {
    uint32_t addr, value;
    int size;       /* bytes written: 1, 2 or 4; 0 = unusable code */
    int raw;        /* type "raw" */
    int enabled;
} Cheat;

typedef struct {
    unsigned char *rom;
    size_t rom_size;
    char hash[33];
    uint16_t *screen;
    uint32_t frames;
    int keys, rumble_on, rumble_pending;
    int tilt_x, tilt_y, gyro, solar, bios_slot;
    unsigned char sram[SRAM_SIZE];
    unsigned char ewram[EWRAM_SIZE], iwram[IWRAM_SIZE];
    char *bat_path, *backup_dir;
    Cheat *cheats;
    int n_cheats;
} Gba;

static Gba *table[MAX_CONSOLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jfieldID fid_native_console;

/* ---------- MD5 (RFC 1321) ---------- */

static const uint32_t md5_k[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};
static const unsigned char md5_s[16] = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

static void md5_block(uint32_t h[4], const unsigned char *p)
{
    uint32_t m[16], a = h[0], b = h[1], c = h[2], d = h[3], f, t;
    int i, g;
    for (i = 0; i < 16; i++)
        m[i] = p[i * 4] | (p[i * 4 + 1] << 8) | (p[i * 4 + 2] << 16) | ((uint32_t)p[i * 4 + 3] << 24);
    for (i = 0; i < 64; i++) {
        if (i < 16)      { f = (b & c) | (~b & d); g = i; }
        else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
        else if (i < 48) { f = b ^ c ^ d;          g = (3 * i + 5) % 16; }
        else             { f = c ^ (b | ~d);       g = (7 * i) % 16; }
        t = a + f + md5_k[i] + m[g];
        a = d; d = c; c = b;
        b = b + ((t << md5_s[(i / 16) * 4 + i % 4]) | (t >> (32 - md5_s[(i / 16) * 4 + i % 4])));
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d;
}

static void md5_hex(const unsigned char *data, size_t len, char out[33])
{
    uint32_t h[4] = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
    unsigned char tail[128];
    size_t full = len & ~(size_t)63, rest = len - full, tail_len, i;
    uint64_t bits = (uint64_t)len * 8;

    for (i = 0; i < full; i += 64)
        md5_block(h, data + i);
    memset(tail, 0, sizeof tail);
    memcpy(tail, data + full, rest);
    tail[rest] = 0x80;
    tail_len = rest < 56 ? 64 : 128;
    for (i = 0; i < 8; i++)
        tail[tail_len - 8 + i] = (unsigned char)(bits >> (8 * i));
    for (i = 0; i < tail_len; i += 64)
        md5_block(h, tail + i);
    for (i = 0; i < 16; i++)
        sprintf(out + i * 2, "%02x", (unsigned)((h[i / 4] >> (8 * (i % 4))) & 0xff));
}

/* ---------- helpers ---------- */

/* Reads a whole file (at most max bytes). Returns NULL when it can't be read or is larger. */
static unsigned char *read_file(const char *path, size_t max, size_t *size)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    unsigned char *buf = NULL, *nb;
    size_t len = 0, cap = 0, n;
    if (!f)
        return NULL;
    for (;;) {
        if (len == cap) {
            cap = cap ? cap * 2 : 65536;
            if (!(nb = realloc(buf, cap)))
                break;
            buf = nb;
        }
        n = fread(buf + len, 1, cap - len, f);
        len += n;
        if (n == 0 || len > max)
            break;
    }
    if (ferror(f) || !feof(f) || len > max) {
        fclose(f);
        free(buf);
        return NULL;
    }
    fclose(f);
    *size = len;
    return buf;
}

static int write_file(const char *path, const unsigned char *data, size_t len)
{
    FILE *f = fopen(path, "wb");
    int ok;
    if (!f)
        return -1;
    ok = fwrite(data, 1, len, f) == len;
    if (fclose(f) != 0)
        ok = 0;
    return ok ? 0 : -1;
}

static Gba *lookup(JNIEnv *env, jobject console)
{
    int h;
    if (!console || !fid_native_console)
        return NULL;
    h = (*env)->GetIntField(env, console, fid_native_console);
    return (h > 0 && h < MAX_CONSOLES) ? table[h] : NULL;
}

static void put32(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char)v; p[1] = (unsigned char)(v >> 8);
    p[2] = (unsigned char)(v >> 16); p[3] = (unsigned char)(v >> 24);
}

static uint32_t get32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24);
}

static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (!s)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = c ? strdup(c) : NULL;
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* ---------- Link ---------- */

static void apply_cheats(Gba *g)
{
    int i, b;
    for (i = 0; i < g->n_cheats; i++) {
        Cheat *c = &g->cheats[i];
        unsigned char *mem;
        if (!c->enabled || !c->raw || !c->size)
            continue;
        mem = c->addr < 0x03000000 ? g->ewram + (c->addr - 0x02000000) : g->iwram + (c->addr - 0x03000000);
        for (b = 0; b < c->size; b++)
            mem[b] = (unsigned char)(c->value >> (8 * b));
    }
}

static void fill(uint16_t *s, int x0, int y0, int w, int h, uint16_t color)
{
    int x, y;
    for (y = y0; y < y0 + h; y++)
        for (x = x0; x < x0 + w; x++)
            s[y * SCREEN_W + x] = color;
}

/* Background from the frame count, one block per pressed key, a bar from the battery memory. */
static void draw(Gba *g)
{
    static const uint16_t key_colors[10] = {
        0xF800, 0x07E0, 0x001F, 0xFFE0, 0xF81F, 0x07FF, 0xFD20, 0x8410, 0xFFFF, 0xA145
    };
    uint32_t f = g->frames;
    uint16_t bg = (uint16_t)((((f >> 3) & 31) << 11) | (((f >> 1) & 63) << 5) | ((31 - ((f >> 2) & 31)) & 31));
    int i, bar;

    fill(g->screen, 0, 0, SCREEN_W, SCREEN_H, bg);
    for (i = 0; i < 10; i++) {
        fill(g->screen, 4 + i * 23, 56, 20, 1, 0x0000);          /* slot marker */
        if (g->keys & (1 << i))
            fill(g->screen, 4 + i * 23, 60, 20, 40, key_colors[i]);
    }
    bar = g->sram[0] * (SCREEN_W - 8) / 255;
    fill(g->screen, 4, 140, SCREEN_W - 8, 12, 0x0000);
    fill(g->screen, 4, 140, bar, 12, 0xFFFF);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Link_runFrame(JNIEnv *env, jobject thiz, jboolean use_transfer_memory)
{
    static jfieldID fid_current;
    jobject current;
    Gba *cur;
    int i;

    if (!fid_current)
        fid_current = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "current",
                                         "Lcom/zalvevik/gba/Console;");
    current = (*env)->GetObjectField(env, thiz, fid_current);

    pthread_mutex_lock(&lock);
    for (i = 1; i < MAX_CONSOLES; i++) {
        Gba *g = table[i];
        if (!g)
            continue;
        g->frames++;
        if (g->keys & KEY_START)         /* the "game" counts frames with Start held */
            put32(g->sram, get32(g->sram) + 1);
        apply_cheats(g);
    }
    cur = lookup(env, current);
    if (cur && cur->screen)
        draw(cur);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Link_nativeOpenConsole(JNIEnv *env, jobject thiz, jstring rom_path, jint bios_slot)
{
    char *path = dup_jstring(env, rom_path);
    size_t size = 0;
    unsigned char *rom = read_file(path, MAX_ROM_SIZE, &size);
    Gba *g;
    int h, i;

    pthread_mutex_lock(&lock);
    for (h = 1; h < MAX_CONSOLES && table[h]; h++) {
    }
    if (!rom && path) {
        /* Not a readable file: maybe the hash of an already open console. */
        for (i = 1; i < MAX_CONSOLES; i++) {
            if (table[i] && strcmp(table[i]->hash, path) == 0) {
                size = table[i]->rom_size;
                if ((rom = malloc(size ? size : 1)))
                    memcpy(rom, table[i]->rom, size);
                break;
            }
        }
    }
    free(path);
    if (h >= MAX_CONSOLES || !rom || !(g = calloc(1, sizeof *g))) {
        pthread_mutex_unlock(&lock);
        free(rom);
        return 0;
    }
    g->rom = rom;
    g->rom_size = size;
    g->bios_slot = bios_slot;
    md5_hex(rom, size, g->hash);
    table[h] = g;
    pthread_mutex_unlock(&lock);
    return h;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Link_nativeCloseConsole(JNIEnv *env, jobject thiz, jobject console)
{
    int h;
    if (!console || !fid_native_console)
        return;
    h = (*env)->GetIntField(env, console, fid_native_console);
    pthread_mutex_lock(&lock);
    if (h > 0 && h < MAX_CONSOLES && table[h]) {
        Gba *g = table[h];
        table[h] = NULL;
        free(g->rom);
        free(g->bat_path);
        free(g->backup_dir);
        free(g->cheats);
        free(g);
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetIntField(env, console, fid_native_console, 0);
}

/* Applies "<rom without last extension>.ips" to the ROM and writes the result. */
JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Link_patchRom(JNIEnv *env, jclass cls, jstring patched_path, jstring rom_path)
{
    char *out_path = dup_jstring(env, patched_path), *rom_p = dup_jstring(env, rom_path), *ips_path, *dot;
    unsigned char *rom = NULL, *ips = NULL, *nb;
    size_t rom_size = 0, ips_size = 0, pos = 5, off, len, count, end;
    int rc = 0, rle;
    FILE *f;

    if (!out_path || !rom_p) {
        rc = -2;
        goto done;
    }
    ips_path = malloc(strlen(rom_p) + 5);
    strcpy(ips_path, rom_p);
    if ((dot = strrchr(ips_path, '.')))
        *dot = 0;
    strcat(ips_path, ".ips");
    f = fopen(ips_path, "rb");
    if (!f) {
        free(ips_path);
        rc = -1;
        goto done;
    }
    fclose(f);
    ips = read_file(ips_path, (size_t)64 << 20, &ips_size);
    free(ips_path);
    if (!ips || !(rom = read_file(rom_p, MAX_ROM_SIZE, &rom_size))) {
        rc = -2;
        goto done;
    }
    if (ips_size < 5 || memcmp(ips, "PATCH", 5) != 0) {
        rc = -3;
        goto done;
    }
    for (;;) {
        if (pos + 3 > ips_size) { rc = -3; break; }
        if (memcmp(ips + pos, "EOF", 3) == 0)
            break;
        if (pos + 5 > ips_size) { rc = -3; break; }
        off = ((size_t)ips[pos] << 16) | (ips[pos + 1] << 8) | ips[pos + 2];
        len = (ips[pos + 3] << 8) | ips[pos + 4];
        pos += 5;
        rle = len == 0;
        if (rle) {
            if (pos + 3 > ips_size) { rc = -3; break; }
            count = (ips[pos] << 8) | ips[pos + 1];
        } else {
            if (pos + len > ips_size) { rc = -3; break; }
            count = len;
        }
        if (off > rom_size) { rc = -4; break; }
        end = off + count;
        if (end > rom_size) {
            if (!(nb = realloc(rom, end))) { rc = -2; break; }
            rom = nb;
            memset(rom + rom_size, 0, end - rom_size);
            rom_size = end;
        }
        if (rle) {
            memset(rom + off, ips[pos + 2], count);
            pos += 3;
        } else {
            memcpy(rom + off, ips + pos, count);
            pos += len;
        }
    }
    if (rc == 0 && write_file(out_path, rom, rom_size) != 0)
        rc = -2;
done:
    free(out_path);
    free(rom_p);
    free(rom);
    free(ips);
    return rc;
}

/* ---------- Console ---------- */

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_nativeInitIds(JNIEnv *env, jclass cls)
{
    fid_native_console = (*env)->GetFieldID(env, cls, "nativeConsole", "I");
}

JNIEXPORT jbyteArray JNICALL Java_com_zalvevik_gba_Console_getRomCode(JNIEnv *env, jobject thiz)
{
    jbyte code[4] = { 0, 0, 0, 0 };
    jbyteArray arr;
    size_t i;
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz)))
        for (i = 0; i < 4 && 0xAC + i < g->rom_size; i++)
            code[i] = (jbyte)g->rom[0xAC + i];
    pthread_mutex_unlock(&lock);
    arr = (*env)->NewByteArray(env, 4);
    if (arr)
        (*env)->SetByteArrayRegion(env, arr, 0, 4, code);
    return arr;
}

JNIEXPORT jstring JNICALL Java_com_zalvevik_gba_Console_getRomHash(JNIEnv *env, jobject thiz)
{
    char hash[33] = "";
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz)))
        memcpy(hash, g->hash, sizeof hash);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, hash);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setScreenBuffer(JNIEnv *env, jobject thiz, jobject buffer)
{
    void *addr = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    Gba *g;
    if (addr && (*env)->GetDirectBufferCapacity(env, buffer) < SCREEN_W * SCREEN_H * 2)
        addr = NULL;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz)))
        g->screen = addr;
    pthread_mutex_unlock(&lock);
}

static void set_value(JNIEnv *env, jobject thiz, int which, jint a, jint b)
{
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz))) {
        switch (which) {
        case 1: g->tilt_x = a; g->tilt_y = b; break;
        case 2: g->gyro = a; break;
        case 3: g->solar = a; break;
        case 4: g->rumble_on = a; break;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setTiltValue(JNIEnv *env, jobject thiz, jint x, jint y)
{
    set_value(env, thiz, 1, x, y);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setGyroValue(JNIEnv *env, jobject thiz, jint v)
{
    set_value(env, thiz, 2, v, 0);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setSolarValue(JNIEnv *env, jobject thiz, jint v)
{
    set_value(env, thiz, 3, v, 0);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_enableRumble(JNIEnv *env, jobject thiz, jboolean v)
{
    set_value(env, thiz, 4, v, 0);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setKeys(JNIEnv *env, jobject thiz, jint keys)
{
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz))) {
        if ((keys & KEY_A) && !(g->keys & KEY_A))
            g->rumble_pending = 1;       /* the "game" rumbles when A goes down */
        g->keys = keys & 0x3FF;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_zalvevik_gba_Console_getRumblePattern(JNIEnv *env, jobject thiz, jlongArray pattern)
{
    jboolean result = JNI_FALSE;
    jlong *p;
    jsize len, i;
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz))) {
        if (g->rumble_on && g->rumble_pending && pattern) {
            len = (*env)->GetArrayLength(env, pattern);
            if ((p = (*env)->GetLongArrayElements(env, pattern, NULL))) {
                for (i = 0; i < len; i++)
                    p[i] = i == 1 ? 40 : 0;
                (*env)->ReleaseLongArrayElements(env, pattern, p, 0);
                result = JNI_TRUE;
            }
        }
        g->rumble_pending = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_reset(JNIEnv *env, jobject thiz)
{
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz))) {
        g->frames = 0;
        g->keys = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_getAudioSamples(JNIEnv *env, jobject thiz, jshortArray buffer, jint count)
{
    /* count is the sample rate (over the speed), so one frame of 16-bit stereo at 60 frames a
     * second is count / 30 samples. */
    jsize n = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
    jshort *p;
    if (count / 30 < n)
        n = count / 30 & ~1;
    if (n <= 0)
        return 0;
    if (!(p = (*env)->GetShortArrayElements(env, buffer, NULL)))
        return 0;
    memset(p, 0, (size_t)n * sizeof *p);
    (*env)->ReleaseShortArrayElements(env, buffer, p, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_loadBattery(JNIEnv *env, jobject thiz, jstring file, jstring backup_dir)
{
    char *path = dup_jstring(env, file), *dir = dup_jstring(env, backup_dir);
    size_t size = 0;
    unsigned char *data = read_file(path, (size_t)1 << 30, &size);
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz))) {
        free(g->bat_path);
        free(g->backup_dir);
        g->bat_path = path;
        g->backup_dir = dir;
        path = dir = NULL;
        memset(g->sram, 0, SRAM_SIZE);
        if (data)
            memcpy(g->sram, data, size < SRAM_SIZE ? size : SRAM_SIZE);
    }
    pthread_mutex_unlock(&lock);
    free(path);
    free(dir);
    free(data);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_saveBattery(JNIEnv *env, jobject thiz)
{
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz)) && g->bat_path) {
        size_t old_size;
        unsigned char *old = read_file(g->bat_path, (size_t)1 << 30, &old_size);
        if (old && g->backup_dir) {
            const char *base = strrchr(g->bat_path, '/');
            char *backup;
            base = base ? base + 1 : g->bat_path;
            backup = malloc(strlen(g->backup_dir) + strlen(base) + 2);
            sprintf(backup, "%s/%s", g->backup_dir, base);
            write_file(backup, old, old_size);
            free(backup);
        }
        free(old);
        write_file(g->bat_path, g->sram, SRAM_SIZE);
    }
    pthread_mutex_unlock(&lock);
}

/* ---------- save states ---------- */

static uint32_t state_sum(const unsigned char *s)
{
    uint32_t a = 1, b = 0;          /* Adler-32 style */
    int i;
    for (i = 0; i < STATE_SUM; i++) {
        a = (a + s[i]) % 65521;
        b = (b + a) % 65521;
    }
    return (b << 16) | a;
}

static void make_state(Gba *g, unsigned char *s)
{
    memcpy(s, "GBST", 4);
    put32(s + 4, STATE_VERSION);
    memcpy(s + STATE_HASH, g->hash, 32);
    put32(s + STATE_FRAMES, g->frames);
    put32(s + STATE_KEYS, (uint32_t)g->keys);
    memcpy(s + STATE_SRAM, g->sram, SRAM_SIZE);
    put32(s + STATE_SUM, state_sum(s));
}

/* Returns 0, -2 (damaged / not a state) or -5 (another ROM). Changes nothing unless 0. */
static int use_state(Gba *g, const unsigned char *s, size_t len)
{
    if (len != STATE_SIZE || memcmp(s, "GBST", 4) != 0 || get32(s + 4) != STATE_VERSION ||
            get32(s + STATE_SUM) != state_sum(s))
        return -2;
    if (memcmp(s + STATE_HASH, g->hash, 32) != 0)
        return -5;
    g->frames = get32(s + STATE_FRAMES);
    g->keys = (int)get32(s + STATE_KEYS) & 0x3FF;
    memcpy(g->sram, s + STATE_SRAM, SRAM_SIZE);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_loadState(JNIEnv *env, jobject thiz, jstring file)
{
    char *path = dup_jstring(env, file);
    size_t size = 0;
    unsigned char *data = read_file(path, STATE_SIZE, &size);
    int rc = -1;
    Gba *g;
    if (!data && path) {
        FILE *f = fopen(path, "rb");          /* readable but too large: not a state */
        if (f) {
            fclose(f);
            rc = -2;
        }
    }
    free(path);
    pthread_mutex_lock(&lock);
    if (data && (g = lookup(env, thiz)))
        rc = use_state(g, data, size);
    pthread_mutex_unlock(&lock);
    free(data);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_loadStateFromMemory(JNIEnv *env, jobject thiz, jbyteArray buffer)
{
    jsize len = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
    unsigned char *data;
    int rc = -2;
    Gba *g;
    if (len != STATE_SIZE)
        return -2;
    data = malloc(STATE_SIZE);
    (*env)->GetByteArrayRegion(env, buffer, 0, len, (jbyte *)data);
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz)))
        rc = use_state(g, data, STATE_SIZE);
    pthread_mutex_unlock(&lock);
    free(data);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_saveState(JNIEnv *env, jobject thiz, jstring file)
{
    char *path = dup_jstring(env, file);
    unsigned char *s = malloc(STATE_SIZE);
    int rc = -1;
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz)))
        make_state(g, s);
    pthread_mutex_unlock(&lock);
    if (g && path)
        rc = write_file(path, s, STATE_SIZE);
    free(s);
    free(path);
    return rc;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalvevik_gba_Console_saveStateToMemory(JNIEnv *env, jobject thiz)
{
    unsigned char *s = malloc(STATE_SIZE);
    jbyteArray arr = NULL;
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz)))
        make_state(g, s);
    pthread_mutex_unlock(&lock);
    if (g && (arr = (*env)->NewByteArray(env, STATE_SIZE)))
        (*env)->SetByteArrayRegion(env, arr, 0, STATE_SIZE, (const jbyte *)s);
    free(s);
    return arr;
}

/* ---------- cheats ---------- */

/* Reads 1-8 hex digits; returns the digit count, 0 on error. */
static int parse_hex(const char **p, uint32_t *v)
{
    int n = 0, d;
    *v = 0;
    for (;; n++) {
        char c = (*p)[n];
        if (c >= '0' && c <= '9') d = c - '0';
        else if (c >= 'a' && c <= 'f') d = c - 'a' + 10;
        else if (c >= 'A' && c <= 'F') d = c - 'A' + 10;
        else break;
        if (n == 8)
            return 0;
        *v = (*v << 4) | (uint32_t)d;
    }
    *p += n;
    return n;
}

/* "AAAAAAAA VV" / "AAAAAAAA VVVV" / "AAAAAAAA VVVVVVVV" -> size 1/2/4, or 0 when unusable. */
static void parse_cheat(const char *code, Cheat *c)
{
    const char *p = code;
    int digits;
    uint32_t a;
    memset(c, 0, sizeof *c);
    if (!p || !parse_hex(&p, &c->addr) || *p != ' ')
        return;
    while (*p == ' ')
        p++;
    if (!(digits = parse_hex(&p, &c->value)))
        return;
    while (*p == ' ')
        p++;
    if (*p)
        return;
    c->size = digits <= 2 ? 1 : digits <= 4 ? 2 : 4;
    a = c->addr;
    if (!((a >= 0x02000000 && a - 0x02000000 <= (uint32_t)(EWRAM_SIZE - c->size)) ||
          (a >= 0x03000000 && a - 0x03000000 <= (uint32_t)(IWRAM_SIZE - c->size))))
        c->size = 0;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_addCheat(JNIEnv *env, jobject thiz, jstring code, jstring type, jboolean enabled)
{
    char *cs = dup_jstring(env, code), *ts = dup_jstring(env, type);
    Cheat c, *nc;
    int rc = 1;
    Gba *g;
    parse_cheat(cs, &c);
    c.raw = ts && strcmp(ts, "raw") == 0;
    c.enabled = enabled;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz)) && (nc = realloc(g->cheats, (g->n_cheats + 1) * sizeof *nc))) {
        g->cheats = nc;
        g->cheats[g->n_cheats++] = c;
        rc = c.size ? 0 : 1;
    }
    pthread_mutex_unlock(&lock);
    free(cs);
    free(ts);
    return rc;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_clearCheats(JNIEnv *env, jobject thiz)
{
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz))) {
        free(g->cheats);
        g->cheats = NULL;
        g->n_cheats = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_enableCheat(JNIEnv *env, jobject thiz, jint index, jboolean enabled)
{
    Gba *g;
    pthread_mutex_lock(&lock);
    if ((g = lookup(env, thiz)) && index >= 0 && index < g->n_cheats)
        g->cheats[index].enabled = enabled;
    pthread_mutex_unlock(&lock);
}
