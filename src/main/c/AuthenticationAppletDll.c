/*
 * AuthenticationAppletDll: the native methods of SmartCardHandler. The card is reached through
 * PKCS#11: the module is loaded from the path in SECURITY_PKCS11_MODULE, by default OpenSC's.
 */
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <p11-kit/pkcs11.h>

#define MODULE_SETTING "SECURITY_PKCS11_MODULE"
#define MODULE_DEFAULT "opensc-pkcs11.so"

static CK_FUNCTION_LIST_PTR p11 = NULL;

// --------------------------------------------------
//   ECCEZIONI
// --------------------------------------------------
static void throwSmartCard(JNIEnv *env, const char *name, CK_RV rv) {
	char msg[64];
	jclass c = (*env)->FindClass(env, name);
	snprintf(msg, sizeof msg, "PKCS#11 error 0x%lx", (unsigned long)rv);
	if(c != NULL) (*env)->ThrowNew(env, c, msg);
}

// --------------------------------------------------
//   BASE64 (una sola riga)
// --------------------------------------------------
static jstring base64(JNIEnv *env, const unsigned char *in, size_t len) {
	static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	char *out = malloc(4 * ((len + 2) / 3) + 1), *o = out;
	jstring result;
	size_t i;
	if(out == NULL) return NULL;
	for(i = 0; i < len; i += 3) {
		unsigned long v = (unsigned long)in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
		*o++ = t[v >> 18 & 63];
		*o++ = t[v >> 12 & 63];
		*o++ = i + 1 < len ? t[v >> 6 & 63] : '=';
		*o++ = i + 2 < len ? t[v & 63] : '=';
	}
	*o = 0;
	result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

// first object of the given class on the token
static CK_RV findObject(CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls, CK_OBJECT_HANDLE *obj) {
	CK_ATTRIBUTE tmpl = {CKA_CLASS, &cls, sizeof cls};
	CK_ULONG n = 0;
	CK_RV rv = p11->C_FindObjectsInit(s, &tmpl, 1);
	if(rv != CKR_OK) return rv;
	rv = p11->C_FindObjects(s, obj, 1, &n);
	p11->C_FindObjectsFinal(s);
	return rv == CKR_OK && n == 0 ? CKR_OBJECT_HANDLE_INVALID : rv;
}

// --------------------------------------------------
//   OPEN CARD
// --------------------------------------------------
JNIEXPORT jint JNICALL Java_SmartCardHandler_nativeOpenCard(JNIEnv *env, jobject self) {
	CK_SLOT_ID slots[64];
	CK_ULONG n = 64, i;
	CK_TOKEN_INFO info;
	CK_SESSION_HANDLE s;
	CK_RV rv = CKR_GENERAL_ERROR;
	if(p11 == NULL) {
		const char *path = getenv(MODULE_SETTING);
		void *lib = dlopen(path != NULL ? path : MODULE_DEFAULT, RTLD_NOW);
		CK_C_GetFunctionList get = lib != NULL ? (CK_C_GetFunctionList)dlsym(lib, "C_GetFunctionList") : NULL;
		if(get == NULL || (rv = get(&p11)) != CKR_OK) {
			p11 = NULL;
			throwSmartCard(env, "SmartCardOpenException", rv);
			return 0;
		}
	}
	rv = p11->C_Initialize(NULL);
	if(rv == CKR_OK || rv == CKR_CRYPTOKI_ALREADY_INITIALIZED) rv = p11->C_GetSlotList(CK_TRUE, slots, &n);
	if(rv != CKR_OK) {
		throwSmartCard(env, "SmartCardOpenException", rv);
		return 0;
	}
	for(i = 0; i < n; i++)
		if(p11->C_GetTokenInfo(slots[i], &info) == CKR_OK && (info.flags & CKF_TOKEN_INITIALIZED)) break;
	if(i == n) {
		throwSmartCard(env, "SmartCardNotFoundException", CKR_TOKEN_NOT_PRESENT);
		return 0;
	}
	rv = p11->C_OpenSession(slots[i], CKF_SERIAL_SESSION, NULL, NULL, &s);
	if(rv != CKR_OK) {
		throwSmartCard(env, "SmartCardOpenException", rv);
		return 0;
	}
	return (jint)s;
}

// --------------------------------------------------
//   CRYPT SESSIONID (con la chiave privata)
// --------------------------------------------------
JNIEXPORT jstring JNICALL Java_SmartCardHandler_nativeCryptSessionID(JNIEnv *env, jobject self, jint handle, jstring sessionID, jstring pincode) {
	CK_SESSION_HANDLE s = (CK_SESSION_HANDLE)handle;
	CK_MECHANISM mech = {CKM_RSA_PKCS, NULL, 0};
	CK_OBJECT_HANDLE key;
	CK_BYTE crypted[1024];
	CK_ULONG len = sizeof crypted;
	const char *str = (*env)->GetStringUTFChars(env, pincode, NULL);
	CK_RV rv = p11->C_Login(s, CKU_USER, (CK_UTF8CHAR_PTR)str, strlen(str));
	(*env)->ReleaseStringUTFChars(env, pincode, str);
	if(rv == CKR_PIN_INCORRECT || rv == CKR_PIN_INVALID || rv == CKR_PIN_LEN_RANGE) {
		throwSmartCard(env, "SmartCardPinException", rv);
		return NULL;
	}
	if(rv == CKR_OK) rv = findObject(s, CKO_PRIVATE_KEY, &key);
	if(rv == CKR_OK) rv = p11->C_SignInit(s, &mech, key);
	if(rv == CKR_OK) {
		str = (*env)->GetStringUTFChars(env, sessionID, NULL);
		rv = p11->C_Sign(s, (CK_BYTE_PTR)str, strlen(str), crypted, &len);
		(*env)->ReleaseStringUTFChars(env, sessionID, str);
	}
	if(rv != CKR_OK) {
		throwSmartCard(env, "SmartCardCryptException", rv);
		return NULL;
	}
	return base64(env, crypted, len);
}

// --------------------------------------------------
//   CERTIFICATE (DER)
// --------------------------------------------------
JNIEXPORT jstring JNICALL Java_SmartCardHandler_nativeGetCertificateData(JNIEnv *env, jobject self, jint handle) {
	CK_SESSION_HANDLE s = (CK_SESSION_HANDLE)handle;
	CK_OBJECT_HANDLE cert;
	CK_ATTRIBUTE value = {CKA_VALUE, NULL, 0};
	jstring result = NULL;
	CK_RV rv = findObject(s, CKO_CERTIFICATE, &cert);
	if(rv == CKR_OK) rv = p11->C_GetAttributeValue(s, cert, &value, 1);
	if(rv == CKR_OK && (value.pValue = malloc(value.ulValueLen)) != NULL) {
		rv = p11->C_GetAttributeValue(s, cert, &value, 1);
		if(rv == CKR_OK) result = base64(env, value.pValue, value.ulValueLen);
		free(value.pValue);
	}
	if(result == NULL) throwSmartCard(env, "SmartCardCertException", rv);
	return result;
}

// --------------------------------------------------
//   CLOSE CARD
// --------------------------------------------------
JNIEXPORT jint JNICALL Java_SmartCardHandler_nativeCloseCard(JNIEnv *env, jobject self, jint handle) {
	CK_SESSION_HANDLE s = (CK_SESSION_HANDLE)handle;
	CK_SESSION_INFO info;
	CK_RV rv = p11->C_GetSessionInfo(s, &info);
	if(rv == CKR_OK && (info.state == CKS_RO_USER_FUNCTIONS || info.state == CKS_RW_USER_FUNCTIONS)) rv = p11->C_Logout(s);
	if(rv == CKR_OK) rv = p11->C_CloseSession(s);
	if(rv != CKR_OK) throwSmartCard(env, "SmartCardCloseException", rv);
	return 0;
}
