/*
 * JNI half of the programmer wrapper: the native methods of FlashProgrammerJNI that the public
 * classes reach, passed on to the device-access library "programmer".
 * Struct addresses travel as long; field getters return addresses that the Java side wraps
 * without ownership; a failure throws java.io.IOException with the library's status text.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "programmer.h"
#include "com_ralvelor_jennic_programmer_FlashProgrammerJNI.h"

#define JNI(name) Java_com_ralvelor_jennic_programmer_FlashProgrammerJNI_##name
#define PTR(type, address) ((type *)(intptr_t)(address))
#define ADDRESS(pointer) ((jlong)(intptr_t)(pointer))

/* A getter of one value field of the struct at jarg1 */
#define GET_VALUE(name, jtype, ctype, field) \
    JNIEXPORT jtype JNICALL JNI(name)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_) \
    { (void)env; (void)cls; (void)jarg1_; return (jtype)PTR(ctype, jarg1)->field; }
/* A getter of a struct field: its address, wrapped without ownership by the caller */
#define GET_ADDRESS(name, ctype, field) \
    JNIEXPORT jlong JNICALL JNI(name)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_) \
    { (void)env; (void)cls; (void)jarg1_; return ADDRESS(&PTR(ctype, jarg1)->field); }
/* A new_/delete_ pair for a plain struct */
#define NEW_DELETE(newname, deletename, ctype) \
    JNIEXPORT jlong JNICALL JNI(newname)(JNIEnv *env, jclass cls) \
    { (void)env; (void)cls; return ADDRESS(calloc(1, sizeof(ctype))); } \
    JNIEXPORT void JNICALL JNI(deletename)(JNIEnv *env, jclass cls, jlong jarg1) \
    { (void)env; (void)cls; free(PTR(ctype, jarg1)); }

static jstring jsString(JNIEnv *env, const char *pcValue)
{
    return pcValue ? (*env)->NewStringUTF(env, pcValue) : NULL;
}

/* Throws an IOException with the context's status text unless the call succeeded. */
static void vCheck(JNIEnv *env, tsPRG_Context *psContext, teStatus eStatus)
{
    if (eStatus != E_PRG_OK && !(*env)->ExceptionCheck(env)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"),
                         pcPRG_GetLastStatusMessage(psContext));
    }
}

/* Callbacks into a com.ralvelor.jennic.programmer.Interface */
typedef struct {
    JNIEnv *env;
    jobject jInterface;
} tsJavaInterface;

static teStatus eJavaStatus(JNIEnv *env, jobject jStatus)
{
    jclass jClass;
    jint iValue;
    if ((*env)->ExceptionCheck(env) || !jStatus) {
        return E_PRG_ABORTED;
    }
    jClass = (*env)->GetObjectClass(env, jStatus);
    iValue = (*env)->CallIntMethod(env, jStatus, (*env)->GetMethodID(env, jClass, "swigValue", "()I"));
    (*env)->DeleteLocalRef(env, jClass);
    (*env)->DeleteLocalRef(env, jStatus);
    return (teStatus)iValue;
}

static teStatus eProgress(void *pvUser, const char *pcStage, const char *pcMessage, int iTotal, int iPosition)
{
    tsJavaInterface *psJava = pvUser;
    JNIEnv *env = psJava->env;
    jclass jClass = (*env)->GetObjectClass(env, psJava->jInterface);
    jmethodID jMethod = (*env)->GetMethodID(env, jClass, "progress",
        "(Ljava/lang/String;Ljava/lang/String;II)Lcom/ralvelor/jennic/programmer/Status;");
    jstring jStage = jsString(env, pcStage);
    jstring jMessage = jsString(env, pcMessage);
    jobject jStatus = (*env)->CallObjectMethod(env, psJava->jInterface, jMethod, jStage, jMessage, iTotal, iPosition);
    (*env)->DeleteLocalRef(env, jStage);
    (*env)->DeleteLocalRef(env, jMessage);
    (*env)->DeleteLocalRef(env, jClass);
    return eJavaStatus(env, jStatus);
}

static teStatus eConfirm(void *pvUser, const char *pcTitle, const char *pcMessage)
{
    tsJavaInterface *psJava = pvUser;
    JNIEnv *env = psJava->env;
    jclass jClass = (*env)->GetObjectClass(env, psJava->jInterface);
    jmethodID jMethod = (*env)->GetMethodID(env, jClass, "confirm",
        "(Ljava/lang/String;Ljava/lang/String;)Lcom/ralvelor/jennic/programmer/Status;");
    jstring jTitle = jsString(env, pcTitle);
    jstring jMessage = jsString(env, pcMessage);
    jobject jStatus = (*env)->CallObjectMethod(env, psJava->jInterface, jMethod, jTitle, jMessage);
    (*env)->DeleteLocalRef(env, jTitle);
    (*env)->DeleteLocalRef(env, jMessage);
    (*env)->DeleteLocalRef(env, jClass);
    return eJavaStatus(env, jStatus);
}

/* Declares psCb: the callbacks for jInterface, or NULL for no progress and no questions */
#define CALLBACKS(jInterface) \
    tsJavaInterface sJava = { env, jInterface }; \
    tsCallbacks sCallbacks = { eProgress, eConfirm, &sJava }; \
    tsCallbacks *psCb = jInterface ? &sCallbacks : NULL

/* Runs call with pcFile set to the UTF-8 form of jFile */
#define WITH_FILE(jFile, call) do { \
    const char *pcFile = jFile ? (*env)->GetStringUTFChars(env, jFile, NULL) : NULL; \
    teStatus eResult = call; \
    if (pcFile) (*env)->ReleaseStringUTFChars(env, jFile, pcFile); \
    vCheck(env, psContext, eResult); \
} while (0)

#define CONTEXT tsPRG_Context *psContext = PTR(tsPRG_Context, jarg1); (void)cls; (void)jarg1_

/* Connections */
JNIEXPORT jobjectArray JNICALL JNI(ConnectionList)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_)
{
    CONTEXT;
    uint32_t u32Count = 0;
    tsConnection *asConnections = NULL;
    jclass jClass = (*env)->FindClass(env, "com/ralvelor/jennic/programmer/Connection");
    jmethodID jInit = (*env)->GetMethodID(env, jClass, "<init>", "(JZ)V");
    jobjectArray jResult;
    teStatus eStatus = ePRG_ConnectionList(psContext, &u32Count, &asConnections);

    if (eStatus != E_PRG_OK) {
        vCheck(env, psContext, eStatus);
        return NULL;
    }
    jResult = (*env)->NewObjectArray(env, u32Count, jClass, NULL);
    for (uint32_t i = 0; i < u32Count; i++) {
        tsConnection *psCopy = malloc(sizeof(tsConnection));
        *psCopy = asConnections[i];
        psCopy->pcName = strdup(asConnections[i].pcName);
        jobject jConnection = (*env)->NewObject(env, jClass, jInit, ADDRESS(psCopy), JNI_TRUE);
        (*env)->SetObjectArrayElement(env, jResult, i, jConnection);
        (*env)->DeleteLocalRef(env, jConnection);
    }
    vPRG_ConnectionListFree(u32Count, asConnections);
    return jResult;
}

GET_VALUE(Connection_1Type_1get, jint, tsConnection, eType)
GET_ADDRESS(Connection_1Details_1get, tsConnection, uDetails)

JNIEXPORT jstring JNICALL JNI(Connection_1Name_1get)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_)
{
    (void)cls; (void)jarg1_;
    return jsString(env, PTR(tsConnection, jarg1)->pcName);
}

JNIEXPORT jlong JNICALL JNI(new_1Connection)(JNIEnv *env, jclass cls, jstring jarg1, jint jarg2)
{
    tsConnection *psConnection = calloc(1, sizeof(tsConnection));
    const char *pcName = (*env)->GetStringUTFChars(env, jarg1, NULL);
    (void)cls;
    psConnection->pcName = strdup(pcName);
    (*env)->ReleaseStringUTFChars(env, jarg1, pcName);
    psConnection->eType = (teConnectionType)jarg2;
    psConnection->uDetails.sSerial.u32BaudRate = 38400;
    return ADDRESS(psConnection);
}

JNIEXPORT void JNICALL JNI(delete_1Connection)(JNIEnv *env, jclass cls, jlong jarg1)
{
    (void)env; (void)cls;
    free(PTR(tsConnection, jarg1)->pcName);
    free(PTR(tsConnection, jarg1));
}

GET_ADDRESS(Details_1SerialProperties_1get, tsDetails, sSerial)
NEW_DELETE(new_1Details, delete_1Details, tsDetails)

JNIEXPORT void JNICALL JNI(SerialProperties_1BaudRate_1set)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jlong jarg2)
{
    (void)env; (void)cls; (void)jarg1_;
    PTR(tsSerialProperties, jarg1)->u32BaudRate = (uint32_t)jarg2;
}

GET_VALUE(SerialProperties_1BaudRate_1get, jlong, tsSerialProperties, u32BaudRate)
NEW_DELETE(new_1SerialProperties, delete_1SerialProperties, tsSerialProperties)

/* Device configuration */
GET_VALUE(DeviceConfig_1Jtag_1get, jint, tsDeviceConfig, eJtag)
GET_VALUE(DeviceConfig_1Vbo_1get, jint, tsDeviceConfig, eVbo)
GET_VALUE(DeviceConfig_1CRP_1get, jint, tsDeviceConfig, eCRP)
GET_VALUE(DeviceConfig_1ExternalFlashEncrypted_1get, jint, tsDeviceConfig, eExternalFlashEncrypted)
GET_VALUE(DeviceConfig_1ExternalFlashLoad_1get, jint, tsDeviceConfig, eExternalFlashLoad)
NEW_DELETE(new_1DeviceConfig, delete_1DeviceConfig, tsDeviceConfig)

/* Firmware information */
GET_VALUE(FirmwareInfo_1ROMVersion_1get, jlong, tsFW_Info, u32ROMVersion)
GET_VALUE(FirmwareInfo_1TextSectionLoadAddress_1get, jlong, tsFW_Info, u32TextSectionLoadAddress)
GET_VALUE(FirmwareInfo_1TextSectionLength_1get, jlong, tsFW_Info, u32TextSectionLength)
GET_VALUE(FirmwareInfo_1BssSectionLoadAddress_1get, jlong, tsFW_Info, u32BssSectionLoadAddress)
GET_VALUE(FirmwareInfo_1BssSectionLength_1get, jlong, tsFW_Info, u32BssSectionLength)
GET_VALUE(FirmwareInfo_1WakeUpEntryPoint_1get, jlong, tsFW_Info, u32WakeUpEntryPoint)
GET_VALUE(FirmwareInfo_1ResetEntryPoint_1get, jlong, tsFW_Info, u32ResetEntryPoint)
GET_VALUE(FirmwareInfo_1ImageLength_1get, jlong, tsFW_Info, u32ImageLength)
GET_VALUE(FirmwareInfo_1MacAddressLocation_1get, jlong, tsFW_Info, u32MacAddressLocation)
GET_ADDRESS(FirmwareInfo_1Flags_1get, tsFW_Info, sFlags)
NEW_DELETE(new_1FirmwareInfo, delete_1FirmwareInfo, tsFW_Info)
GET_VALUE(tsFW_1Info_1sFlags_1bRawImage_1get, jlong, tsFW_Info_sFlags, bRawImage)
NEW_DELETE(new_1tsFW_1Info_1sFlags, delete_1tsFW_1Info_1sFlags, tsFW_Info_sFlags)

/* Flash and chip details */
JNIEXPORT jstring JNICALL JNI(FlashDetails_1FlashName_1get)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_)
{
    (void)cls; (void)jarg1_;
    return jsString(env, PTR(tsFlashDetails, jarg1)->pcFlashName);
}

GET_VALUE(FlashDetails_1FlashSize_1get, jlong, tsFlashDetails, u32FlashSize)
GET_VALUE(FlashDetails_1ManufacturerID_1get, jshort, tsFlashDetails, u8ManufacturerID)
GET_VALUE(FlashDetails_1DeviceID_1get, jshort, tsFlashDetails, u8DeviceID)
GET_VALUE(FlashDetails_1ChipSelect_1get, jshort, tsFlashDetails, u8ChipSelect)
NEW_DELETE(new_1FlashDetails, delete_1FlashDetails, tsFlashDetails)

JNIEXPORT jobjectArray JNICALL JNI(ChipDetails_1FlashDetails_1get)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_)
{
    tsChipDetails *psDetails = PTR(tsChipDetails, jarg1);
    jclass jClass = (*env)->FindClass(env, "com/ralvelor/jennic/programmer/FlashDetails");
    jmethodID jInit = (*env)->GetMethodID(env, jClass, "<init>", "(JZ)V");
    jobjectArray jResult = (*env)->NewObjectArray(env, psDetails->u32NumFlashDevices, jClass, NULL);
    (void)cls; (void)jarg1_;
    for (uint32_t i = 0; i < psDetails->u32NumFlashDevices; i++) {
        jobject jFlash = (*env)->NewObject(env, jClass, jInit, ADDRESS(&psDetails->asFlashDevices[i]), JNI_FALSE);
        (*env)->SetObjectArrayElement(env, jResult, i, jFlash);
        (*env)->DeleteLocalRef(env, jFlash);
    }
    return jResult;
}

GET_VALUE(ChipDetails_1ChipId_1get, jlong, tsChipDetails, u32ChipId)
GET_VALUE(ChipDetails_1SupportedFirmware_1get, jlong, tsChipDetails, u32SupportedFirmware)
GET_VALUE(ChipDetails_1RamSize_1get, jlong, tsChipDetails, u32RamSize)
GET_VALUE(ChipDetails_1EepromSize_1get, jlong, tsChipDetails, u32EepromSize)
GET_VALUE(ChipDetails_1BootloaderVersion_1get, jlong, tsChipDetails, u32BootloaderVersion)
GET_VALUE(ChipDetails_1MacAddress_1get, jlong, tsChipDetails, u64MacAddress)
GET_VALUE(ChipDetails_1Endianness_1get, jint, tsChipDetails, eEndianness)
GET_VALUE(ChipDetails_1boEEPpresent_1get, jshort, tsChipDetails, boEEPpresent)
NEW_DELETE(new_1ChipDetails, delete_1ChipDetails, tsChipDetails)

JNIEXPORT jstring JNICALL JNI(ChipDetails_1ChipName_1get)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_)
{
    (void)cls; (void)jarg1_;
    return jsString(env, PTR(tsChipDetails, jarg1)->pcChipName);
}

/* The programmer context */
GET_ADDRESS(Programmer_1FirmwareInfo_1get, tsPRG_Context, sFirmwareInfo)
GET_ADDRESS(Programmer_1ChipDetails_1get, tsPRG_Context, sChipDetails)
GET_ADDRESS(Programmer_1DeviceConfig_1get, tsPRG_Context, sDeviceConfig)
GET_VALUE(Programmer_1FlashOffset_1get, jlong, tsPRG_Context, u32FlashOffset)
GET_VALUE(Programmer_1EepromOffset_1get, jlong, tsPRG_Context, u32EepromOffset)
GET_ADDRESS(Programmer_1Flags_1get, tsPRG_Context, sFlags)
GET_VALUE(ProgrammerFlags_1bAutoProgramReset_1get, jlong, tsProgrammerFlags, bAutoProgramReset)
NEW_DELETE(new_1ProgrammerFlags, delete_1ProgrammerFlags, tsProgrammerFlags)

JNIEXPORT jlong JNICALL JNI(new_1Programmer)(JNIEnv *env, jclass cls)
{
    tsPRG_Context *psContext = calloc(1, sizeof(tsPRG_Context));
    (void)env; (void)cls;
    ePRG_Init(psContext);
    return ADDRESS(psContext);
}

JNIEXPORT void JNICALL JNI(delete_1Programmer)(JNIEnv *env, jclass cls, jlong jarg1)
{
    (void)env; (void)cls;
    vPRG_Destroy(PTR(tsPRG_Context, jarg1));
    free(PTR(tsPRG_Context, jarg1));
}

JNIEXPORT jstring JNICALL JNI(LibraryVersion_1get)(JNIEnv *env, jclass cls)
{
    (void)cls;
    return jsString(env, pcPRG_LibraryVersion());
}

/* Operations */
JNIEXPORT void JNICALL JNI(ConnectionOpen)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jlong jarg2, jobject jarg2_)
{
    CONTEXT;
    (void)jarg2_;
    vCheck(env, psContext, ePRG_ConnectionOpen(psContext, PTR(tsConnection, jarg2)));
}

JNIEXPORT void JNICALL JNI(ConnectionClose)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_)
{
    CONTEXT;
    vCheck(env, psContext, ePRG_ConnectionClose(psContext));
}

JNIEXPORT void JNICALL JNI(ConnectionUpdate)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jlong jarg2, jobject jarg2_)
{
    CONTEXT;
    (void)jarg2_;
    vCheck(env, psContext, ePRG_ConnectionUpdate(psContext, PTR(tsConnection, jarg2)));
}

JNIEXPORT void JNICALL JNI(FwOpen)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jstring jarg2)
{
    CONTEXT;
    WITH_FILE(jarg2, ePRG_FwOpen(psContext, pcFile));
}

JNIEXPORT void JNICALL JNI(FwClose)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_)
{
    CONTEXT;
    vCheck(env, psContext, ePRG_FwClose(psContext));
}

JNIEXPORT void JNICALL JNI(FwGetInfo)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jobject jarg2, jlong jarg3)
{
    CONTEXT;
    uint8_t *pu8Data = jarg2 ? (*env)->GetDirectBufferAddress(env, jarg2) : NULL;
    if (pu8Data || !jarg2) {
        vCheck(env, psContext, ePRG_FwGetInfo(psContext, pu8Data, (uint32_t)jarg3));
    } else {
        /* A heap buffer: read its backing array */
        jclass jClass = (*env)->GetObjectClass(env, jarg2);
        jbyteArray jArray = (*env)->CallObjectMethod(env, jarg2, (*env)->GetMethodID(env, jClass, "array", "()[B"));
        jint iOffset = (*env)->CallIntMethod(env, jarg2, (*env)->GetMethodID(env, jClass, "arrayOffset", "()I"));
        jbyte *pjData;
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
        pjData = (*env)->GetByteArrayElements(env, jArray, NULL);
        vCheck(env, psContext, ePRG_FwGetInfo(psContext, (uint8_t *)pjData + iOffset, (uint32_t)jarg3));
        (*env)->ReleaseByteArrayElements(env, jArray, pjData, JNI_ABORT);
    }
}

JNIEXPORT void JNICALL JNI(ChipGetDetails)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_)
{
    CONTEXT;
    vCheck(env, psContext, ePRG_ChipGetDetails(psContext));
}

JNIEXPORT void JNICALL JNI(FlashErase)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jobject jarg2)
{
    CONTEXT;
    CALLBACKS(jarg2);
    vCheck(env, psContext, ePRG_FlashErase(psContext, psCb));
}

JNIEXPORT void JNICALL JNI(FlashProgram)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jobject jarg2)
{
    CONTEXT;
    CALLBACKS(jarg2);
    vCheck(env, psContext, ePRG_FlashProgram(psContext, psCb));
}

JNIEXPORT void JNICALL JNI(FlashVerify)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jobject jarg2)
{
    CONTEXT;
    CALLBACKS(jarg2);
    vCheck(env, psContext, ePRG_FlashVerify(psContext, psCb));
}

JNIEXPORT void JNICALL JNI(FlashDump)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jstring jarg2, jobject jarg3)
{
    CONTEXT;
    CALLBACKS(jarg3);
    WITH_FILE(jarg2, ePRG_FlashDump(psContext, pcFile, psCb));
}

JNIEXPORT void JNICALL JNI(MemoryLoadExecute)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jobject jarg2)
{
    CONTEXT;
    CALLBACKS(jarg2);
    vCheck(env, psContext, ePRG_MemoryLoadExecute(psContext, psCb));
}

JNIEXPORT void JNICALL JNI(EepromErase)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jint jarg2, jobject jarg3)
{
    CONTEXT;
    CALLBACKS(jarg3);
    vCheck(env, psContext, ePRG_EepromErase(psContext, (teEepromErase)jarg2, psCb));
}

JNIEXPORT void JNICALL JNI(EepromDump)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jstring jarg2, jobject jarg3)
{
    CONTEXT;
    CALLBACKS(jarg3);
    WITH_FILE(jarg2, ePRG_EepromDump(psContext, pcFile, psCb));
}

JNIEXPORT void JNICALL JNI(EepromProgram)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jstring jarg2, jobject jarg3)
{
    CONTEXT;
    CALLBACKS(jarg3);
    WITH_FILE(jarg2, ePRG_EepromProgram(psContext, pcFile, psCb));
}

JNIEXPORT void JNICALL JNI(MACAddressSet)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jlong jarg2, jobject jarg3)
{
    CONTEXT;
    CALLBACKS(jarg3);
    vCheck(env, psContext, ePRG_MACAddressSet(psContext, (uint64_t)jarg2, psCb));
}

JNIEXPORT void JNICALL JNI(AesKeyGet)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jintArray jarg2, jobject jarg3)
{
    CONTEXT;
    CALLBACKS(jarg3);
    uint32_t au32Key[4];
    teStatus eStatus = ePRG_AesKeyGet(psContext, au32Key, psCb);
    vCheck(env, psContext, eStatus);
    if (eStatus == E_PRG_OK) {
        (*env)->SetIntArrayRegion(env, jarg2, 0, 4, (jint *)au32Key);
    }
}

JNIEXPORT void JNICALL JNI(UserDataGet)(JNIEnv *env, jclass cls, jlong jarg1, jobject jarg1_, jlong jarg2, jintArray jarg3, jobject jarg4)
{
    CONTEXT;
    CALLBACKS(jarg4);
    uint32_t au32Data[4];
    teStatus eStatus = ePRG_UserDataGet(psContext, (uint32_t)jarg2, au32Data, psCb);
    vCheck(env, psContext, eStatus);
    if (eStatus == E_PRG_OK) {
        (*env)->SetIntArrayRegion(env, jarg3, 0, 4, (jint *)au32Data);
    }
}
