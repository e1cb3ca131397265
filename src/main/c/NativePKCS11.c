/*
 * JNI natives of com.ibm.pkcs11.nat.NativePKCS11: each calls the function
 * list of the loaded PKCS #11 module, whose address the object keeps in its
 * field functionList.
 */
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jni.h>
#include <p11-kit/pkcs11.h>

/* Version of this glue, answered by NativePKCS11.getDLLVersion() */
#define GLUE_VERSION 1

static void throwPKCS11(JNIEnv *env, CK_RV rv)
{
    jclass cls = (*env)->FindClass(env, "com/ibm/pkcs11/PKCS11Exception");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    jobject e = (*env)->NewObject(env, cls, init, (jlong) rv);

    if (e != NULL)
        (*env)->Throw(env, (jthrowable) e);
}

/* Returns the module's function list, or NULL with an exception pending. */
static CK_FUNCTION_LIST_PTR functions(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "functionList", "J");
    CK_FUNCTION_LIST_PTR list =
        (CK_FUNCTION_LIST_PTR) (intptr_t) (*env)->GetLongField(env, self, field);

    if (list == NULL)
        throwPKCS11(env, CKR_CRYPTOKI_NOT_INITIALIZED);
    return list;
}

/* A blank padded CK_UTF8CHAR field as a string without the padding. */
static jstring padded(JNIEnv *env, const CK_UTF8CHAR *chars, size_t size)
{
    char buf[65];

    while (size > 0 && chars[size - 1] == ' ')
        size--;
    if (size >= sizeof(buf))
        size = sizeof(buf) - 1;
    memcpy(buf, chars, size);
    buf[size] = '\0';
    return (*env)->NewStringUTF(env, buf);
}

static jstring version(JNIEnv *env, CK_VERSION v)
{
    char buf[16];

    snprintf(buf, sizeof(buf), "%u.%u", v.major, v.minor);
    return (*env)->NewStringUTF(env, buf);
}

static jobject newSlot(JNIEnv *env, CK_SLOT_ID id)
{
    jclass cls = (*env)->FindClass(env, "com/ibm/pkcs11/PKCS11Slot");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");

    return (*env)->NewObject(env, cls, init, (jlong) id);
}

JNIEXPORT jlong JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_loadPKCS11Library(JNIEnv *env, jclass cls,
                                                      jstring name)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    void *module;
    CK_C_GetFunctionList getFunctionList = NULL;
    CK_FUNCTION_LIST_PTR list = NULL;
    CK_RV rv = CKR_GENERAL_ERROR;

    if (path == NULL)
        return 0;
    module = dlopen(path, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (module != NULL)
        getFunctionList = (CK_C_GetFunctionList) dlsym(module, "C_GetFunctionList");
    if (getFunctionList != NULL)
        rv = getFunctionList(&list);
    if (rv != CKR_OK) {
        throwPKCS11(env, rv);
        return 0;
    }
    return (jlong) (intptr_t) list;
}

JNIEXPORT jint JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_dllversion(JNIEnv *env, jclass cls)
{
    return GLUE_VERSION;
}

/*
 * initArgs: null for none, or a java.lang.Number with the CK_C_INITIALIZE_ARGS
 * flags (CKF_OS_LOCKING_OK = 2); the library locks with the OS primitives.
 */
JNIEXPORT void JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_libInitializeArgs(JNIEnv *env, jobject self,
                                                      jobject initArgs)
{
    CK_FUNCTION_LIST_PTR list = functions(env, self);
    CK_C_INITIALIZE_ARGS args;
    jclass number;
    CK_RV rv;

    if (list == NULL)
        return;
    if (initArgs == NULL) {
        rv = list->C_Initialize(NULL);
    } else {
        number = (*env)->FindClass(env, "java/lang/Number");
        if (!(*env)->IsInstanceOf(env, initArgs, number)) {
            throwPKCS11(env, CKR_ARGUMENTS_BAD);
            return;
        }
        memset(&args, 0, sizeof(args));
        args.flags = (CK_FLAGS) (*env)->CallLongMethod(env, initArgs,
            (*env)->GetMethodID(env, number, "longValue", "()J"));
        rv = list->C_Initialize(&args);
    }
    if (rv != CKR_OK)
        throwPKCS11(env, rv);
}

JNIEXPORT void JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_libInitialize(JNIEnv *env, jobject self)
{
    Java_com_ibm_pkcs11_nat_NativePKCS11_libInitializeArgs(env, self, NULL);
}

JNIEXPORT void JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_libFinalize(JNIEnv *env, jobject self)
{
    CK_FUNCTION_LIST_PTR list = functions(env, self);
    CK_RV rv;

    if (list == NULL)
        return;
    rv = list->C_Finalize(NULL);
    if (rv != CKR_OK)
        throwPKCS11(env, rv);
}

JNIEXPORT jobject JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_getInfo(JNIEnv *env, jobject self)
{
    CK_FUNCTION_LIST_PTR list = functions(env, self);
    CK_INFO info;
    CK_RV rv;
    jclass cls;
    jmethodID init;

    if (list == NULL)
        return NULL;
    rv = list->C_GetInfo(&info);
    if (rv != CKR_OK) {
        throwPKCS11(env, rv);
        return NULL;
    }
    cls = (*env)->FindClass(env, "com/ibm/pkcs11/PKCS11Info");
    init = (*env)->GetMethodID(env, cls, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;)V");
    return (*env)->NewObject(env, cls, init,
        version(env, info.cryptokiVersion),
        padded(env, info.manufacturerID, sizeof(info.manufacturerID)),
        (jlong) info.flags,
        padded(env, info.libraryDescription, sizeof(info.libraryDescription)),
        version(env, info.libraryVersion));
}

JNIEXPORT jobjectArray JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_getSlotList(JNIEnv *env, jobject self,
                                                jboolean tokenPresentOnly)
{
    CK_FUNCTION_LIST_PTR list = functions(env, self);
    CK_SLOT_ID *ids;
    CK_ULONG count = 0, i;
    CK_RV rv;
    jobjectArray slots = NULL;

    if (list == NULL)
        return NULL;
    rv = list->C_GetSlotList(tokenPresentOnly ? CK_TRUE : CK_FALSE, NULL, &count);
    if (rv != CKR_OK) {
        throwPKCS11(env, rv);
        return NULL;
    }
    ids = calloc(count + 1, sizeof(CK_SLOT_ID));
    if (ids == NULL) {
        throwPKCS11(env, CKR_HOST_MEMORY);
        return NULL;
    }
    rv = list->C_GetSlotList(tokenPresentOnly ? CK_TRUE : CK_FALSE, ids, &count);
    if (rv != CKR_OK) {
        throwPKCS11(env, rv);
    } else {
        slots = (*env)->NewObjectArray(env, (jsize) count,
            (*env)->FindClass(env, "com/ibm/pkcs11/PKCS11Slot"), NULL);
        for (i = 0; slots != NULL && i < count; i++)
            (*env)->SetObjectArrayElement(env, slots, (jsize) i, newSlot(env, ids[i]));
    }
    free(ids);
    return slots;
}

JNIEXPORT jobject JNICALL
Java_com_ibm_pkcs11_nat_NativePKCS11_waitForSlotEvent(JNIEnv *env, jobject self,
                                                     jboolean blocking)
{
    CK_FUNCTION_LIST_PTR list = functions(env, self);
    CK_SLOT_ID id;
    CK_RV rv;

    if (list == NULL)
        return NULL;
    rv = list->C_WaitForSlotEvent(blocking ? 0 : CKF_DONT_BLOCK, &id, NULL);
    if (rv == CKR_NO_EVENT && !blocking)
        return NULL;
    if (rv != CKR_OK) {
        throwPKCS11(env, rv);
        return NULL;
    }
    return newSlot(env, id);
}
