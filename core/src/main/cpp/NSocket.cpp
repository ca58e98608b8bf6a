// Native socket calls of com.solralio.vmf.NSocket: each makes the POSIX call of its name and
// returns its result, -1 on failure.
#include <jni.h>

#include <cstddef>
#include <cstring>
#include <fcntl.h>
#include <sys/socket.h>
#include <unistd.h>

extern "C" {

JNIEXPORT jint JNICALL Java_com_solralio_vmf_NSocket_socket(JNIEnv *, jobject, jint domain, jint type, jint protocol) {
    return socket(domain, type, protocol);
}

// family is the socket address's family and addr the rest of the socket address (sa_data).
JNIEXPORT jint JNICALL Java_com_solralio_vmf_NSocket_connect(JNIEnv *env, jobject, jint fd, jint family, jbyteArray addr, jint addrlen) {
    struct sockaddr_storage address;
    memset(&address, 0, sizeof(address));
    address.ss_family = (sa_family_t) family;
    jsize length = env->GetArrayLength(addr);
    jsize room = (jsize) (sizeof(address) - offsetof(struct sockaddr, sa_data));
    env->GetByteArrayRegion(addr, 0, length < room ? length : room,
                            (jbyte *) &address + offsetof(struct sockaddr, sa_data));
    if (addrlen < 0 || (size_t) addrlen > sizeof(address)) {
        return -1;
    }
    return connect(fd, (struct sockaddr *) &address, (socklen_t) addrlen);
}

JNIEXPORT jint JNICALL Java_com_solralio_vmf_NSocket_close(JNIEnv *, jobject, jint fd) {
    return close(fd);
}

JNIEXPORT jint JNICALL Java_com_solralio_vmf_NSocket_send(JNIEnv *env, jobject, jint fd, jbyteArray msg, jint len, jint flags) {
    if (len < 0 || len > env->GetArrayLength(msg)) {
        return -1;
    }
    jbyte *bytes = env->GetByteArrayElements(msg, nullptr);
    ssize_t sent = send(fd, bytes, (size_t) len, flags);
    env->ReleaseByteArrayElements(msg, bytes, JNI_ABORT);
    return (jint) sent;
}

JNIEXPORT jint JNICALL Java_com_solralio_vmf_NSocket_recv(JNIEnv *env, jobject, jint fd, jbyteArray buf, jint len, jint flags) {
    if (len < 0 || len > env->GetArrayLength(buf)) {
        return -1;
    }
    jbyte *bytes = env->GetByteArrayElements(buf, nullptr);
    ssize_t received = recv(fd, bytes, (size_t) len, flags);
    env->ReleaseByteArrayElements(buf, bytes, 0);
    return (jint) received;
}

JNIEXPORT jint JNICALL Java_com_solralio_vmf_NSocket_setsockopt(JNIEnv *env, jobject, jint fd, jint level, jint opt, jbyteArray optval, jint optlen) {
    if (optlen < 0 || optlen > env->GetArrayLength(optval)) {
        return -1;
    }
    jbyte *bytes = env->GetByteArrayElements(optval, nullptr);
    int result = setsockopt(fd, level, opt, bytes, (socklen_t) optlen);
    env->ReleaseByteArrayElements(optval, bytes, JNI_ABORT);
    return result;
}

// Non-negative when fd is an open descriptor.
JNIEXPORT jint JNICALL Java_com_solralio_vmf_NSocket_test(JNIEnv *, jobject, jint fd) {
    return fcntl(fd, F_GETFD);
}

}
