/* Stand-in for the vendor's native raw-signal parser libPelrerexPro (can't be had here), behind
 * com.pelrerex.pro.rawdata.ParseRawData. Splits each raw sample into a slow (breath) and a fast
 * (heart) wave, scales both to -1..1 and estimates rates per minute from upward zero crossings.
 * Output: four floats per sample: breath wave, heart wave, breath rate, heart rate. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define RATE 50          /* assumed samples a second */
#define WINDOW (RATE * 15)

static double base, slow, quick, q1, q2, amp_b, amp_h;
static int started, prev_b, prev_h, up_b, up_h, counted, rate_b, rate_h;

static void reset(void)
{
	base = slow = quick = q1 = q2 = 0;
	amp_b = amp_h = 1e-6;
	started = prev_b = prev_h = up_b = up_h = counted = rate_b = rate_h = 0;
}

JNIEXPORT void JNICALL Java_com_pelrerex_pro_rawdata_ParseRawData_init(JNIEnv *env, jobject self)
{
	reset();
}

JNIEXPORT void JNICALL Java_com_pelrerex_pro_rawdata_ParseRawData_end(JNIEnv *env, jobject self)
{
	reset();
}

/* seq is the screen's control flag: 3 out of bed (no rates), 1 no breath rate, 2 no heart rate. */
JNIEXPORT jfloatArray JNICALL Java_com_pelrerex_pro_rawdata_ParseRawData_parse(JNIEnv *env, jobject self,
		jintArray frame, jint seq)
{
	jsize n = frame ? (*env)->GetArrayLength(env, frame) : 0;
	jfloatArray result = (*env)->NewFloatArray(env, n * 4);
	if (result == NULL || n == 0)
		return result;
	jint *in = (*env)->GetIntArrayElements(env, frame, NULL);
	jfloat *out = malloc(sizeof(jfloat) * n * 4);
	for (jsize i = 0; i < n; i++) {
		if (!started) {
			base = in[i];
			started = 1;
		}
		base += (in[i] - base) / 64.0;
		double x = in[i] - base;
		slow += (x - slow) / 16.0;
		/* the second difference of the smoothed signal lifts the fast beat over the breath */
		q2 = q1;
		q1 = quick;
		quick += (x - quick) / 3.0;
		double fast = quick - 2 * q1 + q2;
		amp_b = fmax(fabs(slow), amp_b * 0.995);
		amp_h = fmax(fabs(fast), amp_h * 0.995);
		/* a crossing counts once the wave has swung past a third of its amplitude */
		int pos_b = slow > amp_b / 3 ? 1 : slow < -amp_b / 3 ? 0 : prev_b;
		int pos_h = fast > amp_h / 3 ? 1 : fast < -amp_h / 3 ? 0 : prev_h;
		up_b += pos_b && !prev_b;
		up_h += pos_h && !prev_h;
		prev_b = pos_b;
		prev_h = pos_h;
		if (++counted == WINDOW) {
			rate_b = up_b * 60 * RATE / WINDOW;
			rate_h = up_h * 60 * RATE / WINDOW;
			up_b = up_h = counted = 0;
		}
		out[i * 4] = (jfloat) (slow / amp_b);
		out[i * 4 + 1] = (jfloat) (fast / amp_h);
		out[i * 4 + 2] = (seq == 3 || seq == 1) ? 0 : rate_b;
		out[i * 4 + 3] = (seq == 3 || seq == 2) ? 0 : rate_h;
	}
	(*env)->ReleaseIntArrayElements(env, frame, in, JNI_ABORT);
	(*env)->SetFloatArrayRegion(env, result, 0, n * 4, out);
	free(out);
	return result;
}
