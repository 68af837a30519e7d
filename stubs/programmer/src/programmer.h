/*
 * Stand-in for the JN51xx device-access library "programmer", which cannot be had.
 * It simulates JN5168 devices: each file in the folder named by the environment variable
 * PROGRAMMER_DEVICES is one serial port with one device's memory, kept between runs.
 * This header is the API that the project's JNI wrapper (jprogrammer) compiles against.
 */
#ifndef PROGRAMMER_H
#define PROGRAMMER_H

#include <stdint.h>

/* Same order as com.ralvelor.jennic.programmer.Status */
typedef enum {
    E_PRG_OK, E_PRG_ERROR, E_PRG_OUT_OF_MEMORY, E_PRG_ERROR_WRITING, E_PRG_ERROR_READING,
    E_PRG_FAILED_TO_OPEN_FILE, E_PRG_BAD_PARAMETER, E_PRG_NULL_PARAMETER, E_PRG_INCOMPATIBLE,
    E_PRG_INVALID_FILE, E_PRG_UNSUPPORED_CHIP, E_PRG_ABORTED, E_PRG_VERIFICATION_FAILED,
    E_PRG_INVALID_TRANSPORT, E_PRG_COMMS_FAILED, E_PRG_UNSUPPORTED_OPERATION,
    E_PRG_FLASH_DEVICE_UNAVAILABLE, E_PRG_CRP_SET
} teStatus;

typedef enum { E_CONNECT_NONE, E_CONNECT_SERIAL } teConnectionType;

/* Same order as com.ralvelor.jennic.programmer.EepromEraseMode */
typedef enum { E_ERASE_EEPROM_NONE, E_ERASE_EEPROM_PDM, E_ERASE_EEPROM_ALL } teEepromErase;

typedef struct { uint32_t u32BaudRate; } tsSerialProperties;
typedef struct { tsSerialProperties sSerial; } tsDetails;
typedef struct {
    teConnectionType eType;
    char *pcName;
    tsDetails uDetails;
} tsConnection;

typedef struct {
    int eJtag, eVbo, eCRP, eExternalFlashEncrypted, eExternalFlashLoad;
} tsDeviceConfig;

typedef struct { uint32_t bRawImage; } tsFW_Info_sFlags;
typedef struct {
    uint32_t u32ROMVersion;
    uint32_t u32TextSectionLoadAddress, u32TextSectionLength;
    uint32_t u32BssSectionLoadAddress, u32BssSectionLength;
    uint32_t u32WakeUpEntryPoint, u32ResetEntryPoint;
    uint8_t *pu8ImageData;
    uint32_t u32ImageLength;
    uint32_t u32MacAddressLocation;
    tsFW_Info_sFlags sFlags;
} tsFW_Info;

typedef struct {
    char *pcFlashName;
    uint32_t u32FlashSize;
    uint8_t u8ManufacturerID, u8DeviceID, u8ChipSelect;
} tsFlashDetails;

typedef struct {
    uint32_t u32ChipId, u32SupportedFirmware;
    char *pcChipName;
    uint32_t u32RamSize, u32EepromSize, u32BootloaderVersion;
    uint64_t u64MacAddress;
    int eEndianness;
    uint8_t boEEPpresent;
    uint32_t u32NumFlashDevices;
    tsFlashDetails *asFlashDevices;
} tsChipDetails;

typedef struct { uint32_t bAutoProgramReset; } tsProgrammerFlags;

/* Progress and questions; a result other than E_PRG_OK stops the operation. */
typedef struct {
    teStatus (*prProgress)(void *pvUser, const char *pcStage, const char *pcMessage,
                           int iTotal, int iPosition);
    teStatus (*prConfirm)(void *pvUser, const char *pcTitle, const char *pcMessage);
    void *pvUser;
} tsCallbacks;

typedef struct {
    tsFW_Info sFirmwareInfo;
    tsChipDetails sChipDetails;
    tsDeviceConfig sDeviceConfig;
    uint32_t u32FlashOffset, u32EepromOffset;
    tsProgrammerFlags sFlags;
    char acStatusMessage[256];
    void *pvPrivate;
} tsPRG_Context;

const char *pcPRG_LibraryVersion(void);
teStatus ePRG_Init(tsPRG_Context *psContext);
void vPRG_Destroy(tsPRG_Context *psContext);
const char *pcPRG_GetLastStatusMessage(tsPRG_Context *psContext);

teStatus ePRG_ConnectionList(tsPRG_Context *psContext, uint32_t *pu32Count, tsConnection **pasConnections);
void vPRG_ConnectionListFree(uint32_t u32Count, tsConnection *asConnections);
teStatus ePRG_ConnectionOpen(tsPRG_Context *psContext, tsConnection *psConnection);
teStatus ePRG_ConnectionUpdate(tsPRG_Context *psContext, tsConnection *psConnection);
teStatus ePRG_ConnectionClose(tsPRG_Context *psContext);

teStatus ePRG_FwOpen(tsPRG_Context *psContext, const char *pcFile);
teStatus ePRG_FwGetInfo(tsPRG_Context *psContext, const uint8_t *pu8Firmware, uint32_t u32Length);
teStatus ePRG_FwClose(tsPRG_Context *psContext);

teStatus ePRG_ChipGetDetails(tsPRG_Context *psContext);
teStatus ePRG_FlashErase(tsPRG_Context *psContext, tsCallbacks *psCb);
teStatus ePRG_FlashProgram(tsPRG_Context *psContext, tsCallbacks *psCb);
teStatus ePRG_FlashVerify(tsPRG_Context *psContext, tsCallbacks *psCb);
teStatus ePRG_FlashDump(tsPRG_Context *psContext, const char *pcFile, tsCallbacks *psCb);
teStatus ePRG_MemoryLoadExecute(tsPRG_Context *psContext, tsCallbacks *psCb);
teStatus ePRG_EepromErase(tsPRG_Context *psContext, teEepromErase eMode, tsCallbacks *psCb);
teStatus ePRG_EepromDump(tsPRG_Context *psContext, const char *pcFile, tsCallbacks *psCb);
teStatus ePRG_EepromProgram(tsPRG_Context *psContext, const char *pcFile, tsCallbacks *psCb);
teStatus ePRG_MACAddressSet(tsPRG_Context *psContext, uint64_t u64MacAddress, tsCallbacks *psCb);
teStatus ePRG_AesKeyGet(tsPRG_Context *psContext, uint32_t au32Key[4], tsCallbacks *psCb);
teStatus ePRG_UserDataGet(tsPRG_Context *psContext, uint32_t u32Index, uint32_t au32Data[4], tsCallbacks *psCb);

#endif
