/*
 * Stand-in for the native library "ffmpegutils" (libffmpegutils.so) that wc.myView.MyPlayer and
 * com.calnonia.testservice.H264Android load. The UDP functions do what their names say with a plain
 * UDP socket. The H.264 decoder and the drawing functions are a plain stand-in: no renderer is
 * rebuilt, they accept the data and report that no picture was produced.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static int udp_fd = -1;
static struct sockaddr_in udp_peer;

/* com.calnonia.testservice.H264Android */
JNIEXPORT jint JNICALL Java_com_calnonia_testservice_H264Android_initDecoder(JNIEnv *env, jobject self, jint w, jint h) { return 1; }
JNIEXPORT jint JNICALL Java_com_calnonia_testservice_H264Android_dalDecoder(JNIEnv *env, jobject self, jbyteArray in, jint len, jbyteArray out) { return 0; }
JNIEXPORT jint JNICALL Java_com_calnonia_testservice_H264Android_releaseDecoder(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL Java_com_calnonia_testservice_H264Android_openUdp(JNIEnv *env, jclass cls, jstring host, jint port) {
	const char *h = (*env)->GetStringUTFChars(env, host, 0);
	if (udp_fd >= 0) close(udp_fd);
	udp_fd = socket(AF_INET, SOCK_DGRAM, 0);
	memset(&udp_peer, 0, sizeof udp_peer);
	udp_peer.sin_family = AF_INET;
	udp_peer.sin_port = htons((unsigned short) port);
	int ok = inet_pton(AF_INET, h, &udp_peer.sin_addr);
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (udp_fd < 0 || ok != 1) { if (udp_fd >= 0) close(udp_fd); udp_fd = -1; return -1; }
	return 0;
}

JNIEXPORT jint JNICALL Java_com_calnonia_testservice_H264Android_closeUdp(JNIEnv *env, jclass cls) {
	if (udp_fd >= 0) close(udp_fd);
	udp_fd = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_calnonia_testservice_H264Android_send(JNIEnv *env, jclass cls, jbyteArray buf, jint count) {
	if (udp_fd < 0) return -1;
	jbyte *b = (*env)->GetByteArrayElements(env, buf, 0);
	int n = (int) sendto(udp_fd, b, (size_t) count, 0, (struct sockaddr *) &udp_peer, sizeof udp_peer);
	(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
	return n;
}

/* wc.myView.MyPlayer */
JNIEXPORT void JNICALL Java_wc_myView_MyPlayer_myopenFile(JNIEnv *env, jclass cls, jint w, jint h) {}
JNIEXPORT jint JNICALL Java_wc_myView_MyPlayer_mydrawFrame(JNIEnv *env, jclass cls, jbyteArray bb, jint len, jobject bitmap) { return 0; }
JNIEXPORT jint JNICALL Java_wc_myView_MyPlayer_mydrawpre(JNIEnv *env, jclass cls, jobject bitmap) { return 0; }
JNIEXPORT jint JNICALL Java_wc_myView_MyPlayer_mydrawFrame2(JNIEnv *env, jclass cls, jbyteArray bb, jint len) { return 0; }
JNIEXPORT void JNICALL Java_wc_myView_MyPlayer_mycloseFile(JNIEnv *env, jclass cls) {}
