/* Stand-in for the app's native library librumbleapi (JNI methods of se.galvolin.quizcross.util.Random). */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static const uint32_t K[64] = {
	0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
	0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
	0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
	0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
	0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
	0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
	0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
	0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void block(uint32_t h[8], const unsigned char *p) {
	uint32_t w[64], s[8], t1, t2;
	int i;
	for (i = 0; i < 16; i++)
		w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
	for (; i < 64; i++)
		w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 7]
			+ (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
	memcpy(s, h, sizeof s);
	for (i = 0; i < 64; i++) {
		t1 = s[7] + (ROR(s[4], 6) ^ ROR(s[4], 11) ^ ROR(s[4], 25)) + ((s[4] & s[5]) ^ (~s[4] & s[6])) + K[i] + w[i];
		t2 = (ROR(s[0], 2) ^ ROR(s[0], 13) ^ ROR(s[0], 22)) + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
		memmove(s + 1, s, 7 * sizeof(uint32_t));
		s[4] += t1;
		s[0] = t1 + t2;
	}
	for (i = 0; i < 8; i++)
		h[i] += s[i];
}

/* SHA-256 of data as 64 lower-case hex chars into out[65]. */
static void sha256hex(const unsigned char *data, size_t len, char out[65]) {
	uint32_t h[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
	unsigned char tail[128] = {0};
	size_t i, rest = len % 64, n = rest < 56 ? 64 : 128;
	uint64_t bits = (uint64_t) len * 8;
	for (i = 0; i + 64 <= len; i += 64)
		block(h, data + i);
	memcpy(tail, data + i, rest);
	tail[rest] = 0x80;
	for (i = 0; i < 8; i++)
		tail[n - 1 - i] = (unsigned char) (bits >> (8 * i));
	for (i = 0; i < n; i += 64)
		block(h, tail + i);
	for (i = 0; i < 8; i++)
		sprintf(out + 8 * i, "%08x", h[i]);
}

JNIEXPORT void JNICALL Java_se_galvolin_quizcross_util_Random_srandom(JNIEnv *env, jobject self, jlong seed) {
	srandom((unsigned int) seed);
}

JNIEXPORT jlong JNICALL Java_se_galvolin_quizcross_util_Random_random(JNIEnv *env, jobject self) {
	return (jlong) random();
}

/* This machine's id (/etc/machine-id, else the host name). */
JNIEXPORT jstring JNICALL Java_se_galvolin_quizcross_util_Random_getDeviceID(JNIEnv *env, jobject self) {
	char id[128] = "";
	FILE *f = fopen("/etc/machine-id", "r");
	if (f) {
		if (!fgets(id, sizeof id, f))
			id[0] = 0;
		fclose(f);
	}
	id[strcspn(id, "\r\n")] = 0;
	if (!id[0] && gethostname(id, sizeof id - 1) != 0)
		strcpy(id, "unknown");
	return (*env)->NewStringUTF(env, id);
}

/* One-way: SHA-256 hex of the UTF-8 bytes of the joined strings (a null string counts as empty). */
static jstring hashStrings(JNIEnv *env, jstring *parts, int count) {
	size_t len = 0, n[4];
	const char *c[4];
	char *buf, out[65];
	int i;
	for (i = 0; i < count; i++) {
		c[i] = parts[i] ? (*env)->GetStringUTFChars(env, parts[i], NULL) : "";
		n[i] = strlen(c[i]);
		len += n[i] + 1;
	}
	buf = malloc(len + 1);
	for (len = 0, i = 0; i < count; i++) {
		memcpy(buf + len, c[i], n[i]);
		len += n[i];
		if (i < count - 1)
			buf[len++] = '\n';
		if (parts[i])
			(*env)->ReleaseStringUTFChars(env, parts[i], c[i]);
	}
	sha256hex((unsigned char *) buf, len, out);
	free(buf);
	return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_se_galvolin_quizcross_util_Random_encode(JNIEnv *env, jobject self, jstring clear) {
	return hashStrings(env, &clear, 1);
}

JNIEXPORT jstring JNICALL Java_se_galvolin_quizcross_util_Random_sign(JNIEnv *env, jobject self,
		jstring host, jstring objecttype, jstring action, jstring message) {
	jstring parts[4] = {host, objecttype, action, message};
	return hashStrings(env, parts, 4);
}
