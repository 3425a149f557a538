/*
 * Stand-in for biofp_e_lapi, the native library of the tablet's built-in fingerprint scanner
 * (part of the device, not served anywhere), after shared/device-standins.md. Only the natives of
 * com.ZALBEZA.LAPI that the app calls. The device is opened with the *.pgm files of the folder
 * FINGER_IMAGES in name order; each GetImage fills the app's 208 x 288 buffer: during a placement
 * with the next image (cropped or padded with white), then with white (no finger) for the next two
 * calls while the finger is lifted. Presence and quality are read from the image itself.
 */
#include <dirent.h>
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WIDTH 208
#define HEIGHT 288
#define LIFTED_CALLS 2

static char **files;
static int file_count;
static int next_file;
static int lifted;

static int by_name(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

static void list_images(void) {
    const char *folder = getenv("FINGER_IMAGES");
    DIR *dir;
    struct dirent *entry;
    for (int i = 0; i < file_count; i++) free(files[i]);
    free(files);
    files = NULL;
    file_count = next_file = lifted = 0;
    if (folder == NULL || (dir = opendir(folder)) == NULL) return;
    while ((entry = readdir(dir)) != NULL) {
        size_t len = strlen(entry->d_name);
        if (len < 4 || strcmp(entry->d_name + len - 4, ".pgm") != 0) continue;
        files = realloc(files, sizeof(char *) * (file_count + 1));
        files[file_count] = malloc(strlen(folder) + len + 2);
        sprintf(files[file_count++], "%s/%s", folder, entry->d_name);
    }
    closedir(dir);
    qsort(files, file_count, sizeof(char *), by_name);
}

static int token(FILE *f) {
    int c, value = 0;
    while ((c = fgetc(f)) != EOF) {
        if (c == '#') {
            while ((c = fgetc(f)) != EOF && c != '\n') {}
        } else if (c > ' ') {
            break;
        }
    }
    while (c >= '0' && c <= '9') {
        value = value * 10 + (c - '0');
        c = fgetc(f);
    }
    return value;
}

/* Copies a P5 image row by row into the WIDTH x HEIGHT buffer already filled with white. */
static void read_image(const char *path, unsigned char *out) {
    FILE *f = fopen(path, "rb");
    int width, height;
    if (f == NULL) return;
    if (fgetc(f) != 'P' || fgetc(f) != '5') {
        fclose(f);
        return;
    }
    width = token(f);
    height = token(f);
    token(f);
    unsigned char *row = malloc(width > 0 ? width : 1);
    for (int y = 0; y < height && fread(row, 1, width, f) == (size_t) width; y++) {
        if (y < HEIGHT) memcpy(out + y * WIDTH, row, width < WIDTH ? width : WIDTH);
    }
    free(row);
    fclose(f);
}

JNIEXPORT jlong JNICALL Java_com_ZALBEZA_LAPI_OpenDevice(JNIEnv *env, jobject self, jint device_id) {
    list_images();
    return 1;
}

JNIEXPORT jint JNICALL Java_com_ZALBEZA_LAPI_CloseDevice(JNIEnv *env, jobject self, jlong device) {
    return device != 0;
}

JNIEXPORT jint JNICALL Java_com_ZALBEZA_LAPI_GetImage(JNIEnv *env, jobject self, jlong device, jbyteArray image) {
    unsigned char buffer[WIDTH * HEIGHT];
    if (device == 0 || (*env)->GetArrayLength(env, image) < WIDTH * HEIGHT) return 0;
    memset(buffer, 255, sizeof buffer);
    if (lifted > 0) {
        lifted--;
    } else if (file_count > 0) {
        read_image(files[next_file], buffer);
        next_file = (next_file + 1) % file_count;
        lifted = LIFTED_CALLS;
    }
    (*env)->SetByteArrayRegion(env, image, 0, WIDTH * HEIGHT, (const jbyte *) buffer);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_ZALBEZA_LAPI_IsPressFinger(JNIEnv *env, jobject self, jbyteArray image) {
    jsize length = (*env)->GetArrayLength(env, image);
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    int pressed = 0;
    for (jsize i = 0; i < length && !pressed; i++) pressed = (unsigned char) pixels[i] != 255;
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    return pressed;
}

JNIEXPORT jint JNICALL Java_com_ZALBEZA_LAPI_GetImageQuality(JNIEnv *env, jobject self, jbyteArray image) {
    jsize length = (*env)->GetArrayLength(env, image);
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    double sum = 0, squares = 0, mean, deviation;
    for (jsize i = 0; i < length; i++) {
        double v = (unsigned char) pixels[i];
        sum += v;
        squares += v * v;
    }
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    if (length == 0) return 0;
    mean = sum / length;
    deviation = sqrt(fmax(0, squares / length - mean * mean));
    return (jint) fmin(100, round(deviation * 100 / 64));
}
