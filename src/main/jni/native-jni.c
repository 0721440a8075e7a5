/*
 * native-jni: ArslService's virtual touch screen and keys on Linux's uinput.
 */
#include <jni.h>
#include <fcntl.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/input.h>
#include <linux/uinput.h>

/* the same paths, in the same order, as ArslService.uinput_path */
static const char *uinput_path[] = {
	"/dev/uinput",
	"/dev/input/uinput",
	"/android/dev/uinput",
	"/dev/misc/uinput"
};
#define PATH_NUM 4

static int g_writable = -1;	/* index of the path found writable */
static int g_fd = -1;		/* the open uinput device */

static int can_write(int i)
{
	int fd = open(uinput_path[i], O_WRONLY | O_NONBLOCK);
	if (fd < 0) return 0;
	close(fd);
	g_writable = i;
	return 1;
}

static int emit(int type, int code, int value)
{
	struct input_event ev;

	memset(&ev, 0, sizeof(ev));
	ev.type = type;
	ev.code = code;
	ev.value = value;
	return (write(g_fd, &ev, sizeof(ev)) == sizeof(ev)) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_jp_org_fensafen_clearmind_arstlink_ArslService_VirtualDeviceCheckJNI(
	JNIEnv *env, jobject thiz, jint num)
{
	int i;

	if (num >= 1 && num <= PATH_NUM) {
		return can_write(num - 1) ? 0 : 1;
	}
	for (i = 0; i < PATH_NUM; i++) {
		if (can_write(i)) return 0;
	}
	for (i = 0; i < PATH_NUM; i++) {
		if (access(uinput_path[i], F_OK) == 0) return i + 1;
	}
	return -1;
}

JNIEXPORT jint JNICALL Java_jp_org_fensafen_clearmind_arstlink_ArslService_VirtualDeviceInitJNI(
	JNIEnv *env, jobject thiz, jchar home_code, jchar menu_code, jchar back_code, jint max_x, jint max_y)
{
	const int keys[] = { home_code, menu_code, back_code,
		KEY_PLAYPAUSE, KEY_NEXTSONG, KEY_PREVIOUSSONG, BTN_TOUCH };
	const int axes[] = { ABS_X, ABS_Y, ABS_MT_POSITION_X, ABS_MT_POSITION_Y };
	struct uinput_user_dev dev;
	unsigned int i;
	int fd;

	if (g_fd >= 0 || g_writable < 0) return -1;
	fd = open(uinput_path[g_writable], O_WRONLY | O_NONBLOCK);
	if (fd < 0) return -2;

	memset(&dev, 0, sizeof(dev));
	strncpy(dev.name, "ARSLinker touch screen", UINPUT_MAX_NAME_SIZE - 1);
	dev.id.bustype = BUS_VIRTUAL;
	dev.id.vendor = 1;
	dev.id.product = 1;
	dev.id.version = 1;

	if (ioctl(fd, UI_SET_EVBIT, EV_SYN) < 0 || ioctl(fd, UI_SET_EVBIT, EV_KEY) < 0
			|| ioctl(fd, UI_SET_EVBIT, EV_ABS) < 0 || ioctl(fd, UI_SET_PROPBIT, INPUT_PROP_DIRECT) < 0) {
		close(fd);
		return -3;
	}
	for (i = 0; i < sizeof(keys) / sizeof(keys[0]); i++) {
		if (ioctl(fd, UI_SET_KEYBIT, keys[i]) < 0) { close(fd); return -4; }
	}
	for (i = 0; i < sizeof(axes) / sizeof(axes[0]); i++) {
		if (ioctl(fd, UI_SET_ABSBIT, axes[i]) < 0) { close(fd); return -5; }
		dev.absmin[axes[i]] = 0;
		dev.absmax[axes[i]] = (axes[i] == ABS_X || axes[i] == ABS_MT_POSITION_X) ? max_x : max_y;
	}
	if (write(fd, &dev, sizeof(dev)) != sizeof(dev) || ioctl(fd, UI_DEV_CREATE) < 0) {
		close(fd);
		return -6;
	}
	g_fd = fd;
	return fd;
}

JNIEXPORT jint JNICALL Java_jp_org_fensafen_clearmind_arstlink_ArslService_VirtualDeviceSendKeyJNI(
	JNIEnv *env, jobject thiz, jchar code)
{
	if (g_fd < 0) return -1;
	if (emit(EV_KEY, code, 1) < 0 || emit(EV_SYN, SYN_REPORT, 0) < 0) return -2;
	if (emit(EV_KEY, code, 0) < 0 || emit(EV_SYN, SYN_REPORT, 0) < 0) return -3;
	return 0;
}

/* type 1: one finger at (x1, y1); 2: two fingers; 0: every finger lifted */
JNIEXPORT jint JNICALL Java_jp_org_fensafen_clearmind_arstlink_ArslService_VirtualDeviceSendTouchEventJNI(
	JNIEnv *env, jobject thiz, jbyte type, jint x1, jint y1, jint x2, jint y2)
{
	int r = 0;

	if (g_fd < 0) return -1;
	if (type == 0) {
		r |= emit(EV_KEY, BTN_TOUCH, 0);
		r |= emit(EV_SYN, SYN_MT_REPORT, 0);
	} else {
		r |= emit(EV_KEY, BTN_TOUCH, 1);
		r |= emit(EV_ABS, ABS_X, x1);
		r |= emit(EV_ABS, ABS_Y, y1);
		r |= emit(EV_ABS, ABS_MT_POSITION_X, x1);
		r |= emit(EV_ABS, ABS_MT_POSITION_Y, y1);
		r |= emit(EV_SYN, SYN_MT_REPORT, 0);
		if (type == 2) {
			r |= emit(EV_ABS, ABS_MT_POSITION_X, x2);
			r |= emit(EV_ABS, ABS_MT_POSITION_Y, y2);
			r |= emit(EV_SYN, SYN_MT_REPORT, 0);
		}
	}
	r |= emit(EV_SYN, SYN_REPORT, 0);
	return r;
}

JNIEXPORT void JNICALL Java_jp_org_fensafen_clearmind_arstlink_ArslService_VirtualDeviceCloseJNI(
	JNIEnv *env, jobject thiz)
{
	if (g_fd < 0) return;
	ioctl(g_fd, UI_DEV_DESTROY);
	close(g_fd);
	g_fd = -1;
}
