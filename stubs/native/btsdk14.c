/*
 * Stand-in for the native library bluetooth-reader-lib-btsdk14 behind
 * com.renteria.bluetoothsdklib.BluetoothJni: the real library, which encrypts the lock protocol,
 * can't be had. This one speaks plain, unencrypted frames.
 *
 * Request frame: cmd0 cmd1 count, then count fields, each a 2-byte big-endian length and its bytes.
 * Replies and advertisements are handed back as they came: the locks send them plain, in the byte
 * order that Conversion.bytesHighLowChange turns round.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FIELDS 7

typedef struct {
    const jbyte *bytes[MAX_FIELDS];
    jsize length[MAX_FIELDS];
    jbyteArray array[MAX_FIELDS];
} fields_t;

static void take(JNIEnv *env, fields_t *f, int i, jbyteArray array) {
    f->array[i] = array;
    f->length[i] = array ? (*env)->GetArrayLength(env, array) : 0;
    f->bytes[i] = array ? (*env)->GetByteArrayElements(env, array, NULL) : NULL;
}

static void release(JNIEnv *env, fields_t *f, int count) {
    for (int i = 0; i < count; i++) {
        if (f->array[i]) {
            (*env)->ReleaseByteArrayElements(env, f->array[i], (jbyte *) f->bytes[i], JNI_ABORT);
        }
    }
}

static jbyteArray new_array(JNIEnv *env, const jbyte *bytes, jsize length) {
    jbyteArray out = (*env)->NewByteArray(env, length);
    if (out && length > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, length, bytes);
    }
    return out;
}

/* Releases the fields taken and hands the bytes built back as a Java array. */
static jbyteArray hand_back(JNIEnv *env, fields_t *f, int count, jbyte *buf, jsize size) {
    release(env, f, count);
    jbyteArray out = new_array(env, buf, size);
    free(buf);
    return out;
}

/* Builds a request frame from the fields taken; a null array makes no request (empty array). */
static jbyteArray frame(JNIEnv *env, jbyte cmd0, jbyte cmd1, fields_t *f, int count) {
    jsize size = 3;
    for (int i = 0; i < count; i++) {
        if (!f->array[i]) {
            release(env, f, count);
            return (*env)->NewByteArray(env, 0);
        }
        size += 2 + f->length[i];
    }
    jbyte *buf = malloc(size);
    jsize pos = 0;
    buf[pos++] = cmd0;
    buf[pos++] = cmd1;
    buf[pos++] = (jbyte) count;
    for (int i = 0; i < count; i++) {
        buf[pos++] = (jbyte) (f->length[i] >> 8);
        buf[pos++] = (jbyte) f->length[i];
        memcpy(buf + pos, f->bytes[i], f->length[i]);
        pos += f->length[i];
    }
    return hand_back(env, f, count, buf, size);
}

/* The fields one after another, with no frame: the packed data that setDoor sends in chunks. */
static jbyteArray pack(JNIEnv *env, fields_t *f, int count) {
    jsize size = 0;
    for (int i = 0; i < count; i++) {
        size += f->length[i];
    }
    jbyte *buf = malloc(size > 0 ? size : 1);
    jsize pos = 0;
    for (int i = 0; i < count; i++) {
        if (f->length[i] > 0) {
            memcpy(buf + pos, f->bytes[i], f->length[i]);
        }
        pos += f->length[i];
    }
    return hand_back(env, f, count, buf, size);
}

static jbyteArray pack_all(JNIEnv *env, jbyteArray *all, int count) {
    fields_t f;
    for (int i = 0; i < count; i++) {
        take(env, &f, i, all[i]);
    }
    return pack(env, &f, count);
}

static jbyteArray copy(JNIEnv *env, jbyteArray data) {
    return pack_all(env, &data, 1);
}

static jbyteArray byte_field(JNIEnv *env, jbyte value) {
    return new_array(env, &value, 1);
}

#define JNI(name) Java_com_renteria_bluetoothsdklib_BluetoothJni_##name

JNIEXPORT jbyteArray JNICALL JNI(getVersion)(JNIEnv *env, jobject self) {
    const jbyte version[] = {4, 0, 1, 14};
    return new_array(env, version, sizeof version);
}

JNIEXPORT jboolean JNICALL JNI(initialization)(JNIEnv *env, jobject self, jbyteArray publicKey, jbyteArray macAndSign) {
    /* Plain frames need no session key: the lock's public key and the 16 bytes of MAC and sign
     * only have to be there. */
    return publicKey && macAndSign && (*env)->GetArrayLength(env, publicKey) > 0
           && (*env)->GetArrayLength(env, macAndSign) == 16;
}

JNIEXPORT jbyteArray JNICALL JNI(parseResponseData)(JNIEnv *env, jobject self, jbyteArray data) {
    return copy(env, data);
}

JNIEXPORT jbyteArray JNICALL JNI(parseScanData)(JNIEnv *env, jobject self, jbyteArray data, jbyteArray random, jbyteArray keyMark) {
    return copy(env, data);
}

JNIEXPORT jbyteArray JNICALL JNI(parseCertResponseData)(JNIEnv *env, jobject self, jbyteArray data, jbyteArray key) {
    return copy(env, data);
}

JNIEXPORT jbyteArray JNICALL JNI(makeIdleRequest)(JNIEnv *env, jobject self) {
    return frame(env, 0x01, 0x01, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL JNI(makeOpenRequest)(JNIEnv *env, jobject self, jbyteArray card) {
    fields_t f;
    take(env, &f, 0, card);
    return frame(env, 0x02, 0x01, &f, 1);
}

JNIEXPORT jbyteArray JNICALL JNI(makeWriteRequest)(JNIEnv *env, jobject self, jbyte offset, jbyte length, jbyteArray data) {
    fields_t f;
    take(env, &f, 0, byte_field(env, offset));
    take(env, &f, 1, byte_field(env, length));
    take(env, &f, 2, data);
    return frame(env, 0x03, 0x01, &f, 3);
}

JNIEXPORT jbyteArray JNICALL JNI(makeFinishRequest)(JNIEnv *env, jobject self) {
    return frame(env, 0x03, 0x03, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL JNI(makeGetLockTypeRequest)(JNIEnv *env, jobject self) {
    return frame(env, 0x03, 0x05, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL JNI(makeSetBlackListRequest)(JNIEnv *env, jobject self, jbyte action, jbyteArray card) {
    fields_t f;
    take(env, &f, 0, byte_field(env, action));
    take(env, &f, 1, card);
    return frame(env, 0x03, 0x07, &f, 2);
}

JNIEXPORT jbyteArray JNICALL JNI(makeDiData)(JNIEnv *env, jobject self) {
    return frame(env, 0x04, 0x01, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL JNI(makeIntoUpdateData)(JNIEnv *env, jobject self) {
    return frame(env, 0x05, 0x01, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL JNI(makeCertOpenRequest)(JNIEnv *env, jobject self, jbyteArray data, jbyteArray random, jbyteArray key) {
    fields_t f;
    take(env, &f, 0, data);
    take(env, &f, 1, random);
    take(env, &f, 2, key);
    return frame(env, 0x00, 0x15, &f, 3);
}

JNIEXPORT jbyteArray JNICALL JNI(makeSetData)(JNIEnv *env, jobject self, jbyteArray a, jbyteArray b, jbyteArray c, jbyteArray d, jbyteArray e) {
    jbyteArray all[] = {a, b, c, d, e};
    return pack_all(env, all, 5);
}

JNIEXPORT jbyteArray JNICALL JNI(makeSetData2)(JNIEnv *env, jobject self, jbyteArray a, jbyteArray b, jbyteArray c, jbyteArray d, jbyteArray e, jbyteArray g, jbyteArray h) {
    jbyteArray all[] = {a, b, c, d, e, g, h};
    return pack_all(env, all, 7);
}
