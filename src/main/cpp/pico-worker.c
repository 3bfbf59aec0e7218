// pico-worker: the native side of cloud.renrofen.picolab.runtime.PicoRuntime. One MicroPython programme at
// a time runs as `micropython -c SOURCE` in a child process that stays paused (SIGSTOP) except while
// advance runs it; its standard error joins its output, which is held for poll.
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong last_handle;
static jlong current; // the held worker's handle, 0 while none is held
static pid_t child;   // 0 once the programme has ended or been stopped
static int input_fd = -1, output_fd = -1;
static char *held;
static size_t held_length;

static jlong now_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

static void end_child(void) {
    if (child) {
        kill(child, SIGKILL);
        waitpid(child, NULL, 0);
        child = 0;
    }
}

JNIEXPORT jlong JNICALL Java_cloud_renrofen_picolab_runtime_PicoRuntime_startBytes(
        JNIEnv *env, jclass cls, jbyteArray sourceBytes) {
    if (pthread_mutex_trylock(&lock)) {
        return 0; // a destroy is still running
    }
    jlong handle = 0;
    int in[2], out[2];
    jsize length = (*env)->GetArrayLength(env, sourceBytes);
    char *source = malloc(length + 1);
    if (current || !source || pipe2(in, O_CLOEXEC)) {
        goto done;
    }
    if (pipe2(out, O_CLOEXEC)) {
        close(in[0]);
        close(in[1]);
        goto done;
    }
    (*env)->GetByteArrayRegion(env, sourceBytes, 0, length, (jbyte *) source);
    source[length] = 0;
    pid_t pid = fork();
    if (pid == 0) {
        dup2(in[0], 0);
        dup2(out[1], 1);
        dup2(out[1], 2);
        raise(SIGSTOP);
        execlp("micropython", "micropython", "-c", source, (char *) NULL);
        static const char message[] = "pico-worker: cannot run micropython\n";
        write(1, message, sizeof message - 1);
        _exit(127);
    }
    close(in[0]);
    close(out[1]);
    if (pid < 0) {
        close(in[1]);
        close(out[0]);
        goto done;
    }
    waitpid(pid, NULL, WUNTRACED); // advance may continue it only once it has paused
    fcntl(in[1], F_SETFL, O_NONBLOCK);
    fcntl(out[0], F_SETFL, O_NONBLOCK);
    child = pid;
    input_fd = in[1];
    output_fd = out[0];
    held_length = 0;
    current = handle = ++last_handle;
done:
    free(source);
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT jbyteArray JNICALL Java_cloud_renrofen_picolab_runtime_PicoRuntime_pollBytes(
        JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&lock);
    size_t length = handle == current ? held_length : 0;
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    if (bytes && length) {
        (*env)->SetByteArrayRegion(env, bytes, 0, length, (jbyte *) held);
        held_length = 0;
    }
    pthread_mutex_unlock(&lock);
    return bytes;
}

JNIEXPORT jboolean JNICALL Java_cloud_renrofen_picolab_runtime_PicoRuntime_advance(
        JNIEnv *env, jclass cls, jlong handle, jlong steps, jintArray bits, jlong limit) {
    pthread_mutex_lock(&lock);
    if (handle != current || !child) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    jsize count = (*env)->GetArrayLength(env, bits);
    jint *values = (*env)->GetIntArrayElements(env, bits, NULL);
    char *line = malloc((size_t) count * 12 + 1);
    if (values && line) {
        size_t length = 0;
        for (jsize i = 0; i < count; i++) {
            length += sprintf(line + length, i ? " %d" : "%d", (int) values[i]);
        }
        line[length++] = '\n';
        // Never blocks: a line that finds the pipe full, or the programme ended, is dropped.
        write(input_fd, line, length);
    }
    free(line);
    if (values) {
        (*env)->ReleaseIntArrayElements(env, bits, values, JNI_ABORT);
    }
    jlong deadline = now_ms() + steps;
    kill(child, SIGCONT);
    for (jlong left; child && (left = deadline - now_ms()) > 0;) {
        int wait_ms = left > 1000 ? 1000 : (int) left;
        if ((jlong) held_length >= limit) {
            poll(NULL, 0, wait_ms); // output waits in the pipe until it is polled
            continue;
        }
        struct pollfd ready = {output_fd, POLLIN, 0};
        if (poll(&ready, 1, wait_ms) <= 0) {
            continue;
        }
        size_t room = limit - held_length > 4096 ? 4096 : limit - held_length;
        char *grown = realloc(held, held_length + room);
        if (!grown) {
            break;
        }
        held = grown;
        ssize_t got = read(output_fd, held + held_length, room);
        if (got > 0) {
            held_length += got;
        } else if (got == 0) {
            waitpid(child, NULL, 0); // all output is read: the programme has ended
            child = 0;
        }
    }
    if (child) {
        kill(child, SIGSTOP);
    }
    jboolean running = child != 0;
    pthread_mutex_unlock(&lock);
    return running;
}

JNIEXPORT void JNICALL Java_cloud_renrofen_picolab_runtime_PicoRuntime_stop(
        JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&lock);
    if (handle == current) {
        end_child();
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cloud_renrofen_picolab_runtime_PicoRuntime_destroy(
        JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&lock);
    if (current && handle == current) {
        end_child();
        close(input_fd);
        close(output_fd);
        free(held);
        held = NULL;
        held_length = 0;
        current = 0;
    }
    pthread_mutex_unlock(&lock);
}
