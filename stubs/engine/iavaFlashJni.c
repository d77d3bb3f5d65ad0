/*
 * Stand-in for libiavaFlashJni, the game's native engine and renderer, which is not rebuilt here.
 * Each native method that the Java services declare only reports its call and arguments through
 * android.util.Log under the tag "Engine": numbers as they are, strings as text (or null), byte
 * arrays as their length in brackets and then, as text, as many bytes as the count beside them.
 * ScaleX and ScaleY return their argument unchanged. There is no game logic and no answer of its
 * own.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(JNIEnv *env, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	char *line = malloc(n + 1);
	va_start(ap, fmt);
	vsnprintf(line, n + 1, fmt, ap);
	va_end(ap);

	/* Decoded as UTF-8 by java.lang.String, so any bytes make a valid message. */
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)line);
	free(line);
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
	jobject message = (*env)->NewObject(env, stringClass, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Engine"), message);
}

/* A Java string as C text, "null" for null; release with endText. */
static const char *text(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void endText(JNIEnv *env, jstring s, const char *c)
{
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

/* A byte array as "[its length]" and its first count bytes as text, "null" for null; free it. */
static char *bytesText(JNIEnv *env, jbyteArray data, jint count)
{
	if (!data)
		return strdup("null");
	jsize length = (*env)->GetArrayLength(env, data);
	jsize n = count < 0 ? 0 : (count < length ? count : length);
	char *s = malloc(n + 16);
	int head = sprintf(s, "[%d]", (int)length);
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)(s + head));
	s[head + n] = 0;
	return s;
}

#define NO_ARGS(pkg, cls, name) \
	JNIEXPORT void JNICALL Java_com_evmemex_##pkg##_##cls##_##name(JNIEnv *env, jobject self) \
	{ report(env, #cls "." #name "()"); }

NO_ARGS(flash, Global, resume)
NO_ARGS(flash, Global, step)
NO_ARGS(flash, Animated, AnimatedInitJni)
NO_ARGS(flash, Animated, AnimatedUninitJni)
NO_ARGS(flash, Download, DownloadInitJni)
NO_ARGS(flash, Download, DownloadUninitJni)
NO_ARGS(flash, Http, HttpInitJni)
NO_ARGS(flash, Http, HttpUninitJni)
NO_ARGS(flash, Input, InputInitJni)
NO_ARGS(flash, Input, InputUninitJni)
NO_ARGS(flash, Media, MediaInitJni)
NO_ARGS(flash, Media, MediaUninitJni)
NO_ARGS(flash, Socket, SocketInitJni)
NO_ARGS(flash, Socket, SocketUninitJni)
NO_ARGS(flash, Tool, ToolInitJni)
NO_ARGS(flash, Tool, ToolUninitJni)
NO_ARGS(third, NdCom, NdComInitJni)
NO_ARGS(third, NdCom, NdComUninitJni)

JNIEXPORT void JNICALL Java_com_evmemex_flash_Global_init(JNIEnv *env, jclass cls, jint width, jint height)
{
	report(env, "Global.init(%d, %d)", width, height);
}

JNIEXPORT void JNICALL Java_com_evmemex_flash_Global_touchEvent(JNIEnv *env, jclass cls, jint action, jint x, jint y, jint ptNums)
{
	report(env, "Global.touchEvent(%d, %d, %d, %d)", action, x, y, ptNums);
}

JNIEXPORT void JNICALL Java_com_evmemex_flash_Global_nativeMessage(JNIEnv *env, jclass cls, jint object, jint mess, jstring pData)
{
	const char *data = text(env, pData);
	report(env, "Global.nativeMessage(%d, %d, %s)", object, mess, data);
	endText(env, pData, data);
}

JNIEXPORT jint JNICALL Java_com_evmemex_flash_Animated_ScaleX(JNIEnv *env, jobject self, jint x)
{
	report(env, "Animated.ScaleX(%d)", x);
	return x;
}

JNIEXPORT jint JNICALL Java_com_evmemex_flash_Animated_ScaleY(JNIEnv *env, jobject self, jint y)
{
	report(env, "Animated.ScaleY(%d)", y);
	return y;
}

JNIEXPORT void JNICALL Java_com_evmemex_flash_Http_HttpMessageJni(JNIEnv *env, jobject self, jint object, jint event, jint progress)
{
	report(env, "Http.HttpMessageJni(%d, %d, %d)", object, event, progress);
}

JNIEXPORT void JNICALL Java_com_evmemex_flash_HttpCon_HttpSetSizeJni(JNIEnv *env, jobject self, jint handle, jint len)
{
	report(env, "HttpCon.HttpSetSizeJni(%d, %d)", handle, len);
}

JNIEXPORT void JNICALL Java_com_evmemex_flash_HttpCon_HttpGetDataJni(JNIEnv *env, jobject self, jint handle, jbyteArray data, jint dataLen)
{
	char *bytes = bytesText(env, data, dataLen);
	report(env, "HttpCon.HttpGetDataJni(%d, %s, %d)", handle, bytes, dataLen);
	free(bytes);
}

JNIEXPORT void JNICALL Java_com_evmemex_flash_Socket_SocketMessageJni(JNIEnv *env, jobject self, jint sock, jint event, jbyteArray receive, jint receNum)
{
	char *bytes = bytesText(env, receive, receNum);
	report(env, "Socket.SocketMessageJni(%d, %d, %s, %d)", sock, event, bytes, receNum);
	free(bytes);
}

JNIEXPORT void JNICALL Java_com_evmemex_flash_Input_Message(JNIEnv *env, jclass cls, jstring str)
{
	const char *s = text(env, str);
	report(env, "Input.Message(%s)", s);
	endText(env, str, s);
}

JNIEXPORT void JNICALL Java_com_evmemex_flash_Media_MediaCompletJni(JNIEnv *env, jclass cls, jint mediaHandle)
{
	report(env, "Media.MediaCompletJni(%d)", mediaHandle);
}
