/*
 * Stand-in for the JN51xx device-access library "programmer", which cannot be had.
 * Each file in the folder named by PROGRAMMER_DEVICES is a serial port with a simulated JN5168
 * behind it; the file holds the device's memory, so its state lasts between runs. An empty file
 * is a new device: erased memory and a MAC address of its own.
 */
#include "programmer.h"

#include <dirent.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FLASH_SIZE      (256 * 1024)
#define EEPROM_SIZE     4096
#define RAM_SIZE        (32 * 1024)
#define PDM_SIZE        (EEPROM_SIZE - 64)   /* the last 64 bytes are not PDM's */
#define FLASH_BLOCK     4096
#define EEPROM_BLOCK    256

typedef struct {
    uint8_t au8Flash[FLASH_SIZE];
    uint8_t au8Eeprom[EEPROM_SIZE];
    uint64_t u64MacAddress;
    uint32_t au32UserData[3][4];
    uint32_t au32AesKey[4];
    tsDeviceConfig sConfig;
} tsDevice;

typedef struct {
    int iFd;
    char *pcPath;
    tsDevice sDevice;
} tsPort;

static tsFlashDetails sInternalFlash = { "Internal Flash (256K)", FLASH_SIZE, 0xCC, 0xEE, 0 };

static teStatus eStatus(tsPRG_Context *psContext, teStatus eStatus, const char *pcFormat, ...)
{
    va_list ap;
    va_start(ap, pcFormat);
    vsnprintf(psContext->acStatusMessage, sizeof(psContext->acStatusMessage), pcFormat, ap);
    va_end(ap);
    return eStatus;
}

static teStatus eProgress(tsPRG_Context *psContext, tsCallbacks *psCb, const char *pcStage,
                          const char *pcMessage, int iTotal, int iPosition)
{
    if (psCb && psCb->prProgress &&
        psCb->prProgress(psCb->pvUser, pcStage, pcMessage, iTotal, iPosition) != E_PRG_OK) {
        return eStatus(psContext, E_PRG_ABORTED, "%s aborted", pcMessage);
    }
    return E_PRG_OK;
}

static tsPort *psPort(tsPRG_Context *psContext)
{
    return (tsPort *)psContext->pvPrivate;
}

static teStatus eSave(tsPRG_Context *psContext)
{
    tsPort *p = psPort(psContext);
    if (pwrite(p->iFd, &p->sDevice, sizeof(tsDevice), 0) != sizeof(tsDevice)) {
        return eStatus(psContext, E_PRG_COMMS_FAILED, "Failed to write to device %s", p->pcPath);
    }
    return E_PRG_OK;
}

static teStatus eCheckOpen(tsPRG_Context *psContext)
{
    if (!psContext->pvPrivate) {
        return eStatus(psContext, E_PRG_INVALID_TRANSPORT, "No connection open");
    }
    return E_PRG_OK;
}

static char *pcDevicePath(const char *pcName)
{
    const char *pcDir = getenv("PROGRAMMER_DEVICES");
    char *pcPath;
    if (!pcDir || !pcName || strchr(pcName, '/')) {
        return NULL;
    }
    pcPath = malloc(strlen(pcDir) + strlen(pcName) + 2);
    sprintf(pcPath, "%s/%s", pcDir, pcName);
    return pcPath;
}

const char *pcPRG_LibraryVersion(void)
{
    return "1.0 (device stand-in)";
}

teStatus ePRG_Init(tsPRG_Context *psContext)
{
    memset(psContext, 0, sizeof(*psContext));
    return eStatus(psContext, E_PRG_OK, "OK");
}

void vPRG_Destroy(tsPRG_Context *psContext)
{
    ePRG_FwClose(psContext);
    ePRG_ConnectionClose(psContext);
}

const char *pcPRG_GetLastStatusMessage(tsPRG_Context *psContext)
{
    return psContext->acStatusMessage;
}

static int iCompareConnections(const void *a, const void *b)
{
    return strcmp(((const tsConnection *)a)->pcName, ((const tsConnection *)b)->pcName);
}

teStatus ePRG_ConnectionList(tsPRG_Context *psContext, uint32_t *pu32Count, tsConnection **pasConnections)
{
    const char *pcDir = getenv("PROGRAMMER_DEVICES");
    DIR *psDir;
    struct dirent *psEntry;
    uint32_t u32Count = 0;
    tsConnection *asConnections = NULL;

    *pu32Count = 0;
    *pasConnections = NULL;
    if (!pcDir || !(psDir = opendir(pcDir))) {
        return eStatus(psContext, E_PRG_OK, "No devices");
    }
    while ((psEntry = readdir(psDir)) != NULL) {
        char *pcPath = pcDevicePath(psEntry->d_name);
        struct stat sStat;
        if (pcPath && psEntry->d_name[0] != '.' && stat(pcPath, &sStat) == 0 && S_ISREG(sStat.st_mode)) {
            asConnections = realloc(asConnections, (u32Count + 1) * sizeof(tsConnection));
            asConnections[u32Count].eType = E_CONNECT_SERIAL;
            asConnections[u32Count].pcName = strdup(psEntry->d_name);
            asConnections[u32Count].uDetails.sSerial.u32BaudRate = 38400;
            u32Count++;
        }
        free(pcPath);
    }
    closedir(psDir);
    if (u32Count) {
        qsort(asConnections, u32Count, sizeof(tsConnection), iCompareConnections);
    }
    *pu32Count = u32Count;
    *pasConnections = asConnections;
    return eStatus(psContext, E_PRG_OK, "%u devices", u32Count);
}

void vPRG_ConnectionListFree(uint32_t u32Count, tsConnection *asConnections)
{
    for (uint32_t i = 0; i < u32Count; i++) {
        free(asConnections[i].pcName);
    }
    free(asConnections);
}

static void vNewDevice(tsDevice *psDevice, const char *pcPath)
{
    uint64_t u64Hash = 14695981039346656037ULL;
    struct timespec sNow;

    memset(psDevice, 0, sizeof(*psDevice));
    memset(psDevice->au8Flash, 0xFF, FLASH_SIZE);
    memset(psDevice->au8Eeprom, 0xFF, EEPROM_SIZE);
    memset(psDevice->au32UserData, 0xFF, sizeof(psDevice->au32UserData));
    memset(psDevice->au32AesKey, 0xFF, sizeof(psDevice->au32AesKey));
    clock_gettime(CLOCK_REALTIME, &sNow);
    for (const char *c = pcPath; *c; c++) {
        u64Hash = (u64Hash ^ (uint8_t)*c) * 1099511628211ULL;
    }
    u64Hash ^= (uint64_t)sNow.tv_nsec * 2654435761ULL ^ (uint64_t)getpid();
    /* A locally administered address: 02 followed by 40 bits of its own */
    psDevice->u64MacAddress = 0x0200000000000000ULL | (u64Hash & 0xFFFFFFFFFFULL);
}

teStatus ePRG_ConnectionOpen(tsPRG_Context *psContext, tsConnection *psConnection)
{
    tsPort *p;
    char *pcPath;
    int iFd;
    ssize_t iRead;

    if (!psConnection || !psConnection->pcName) {
        return eStatus(psContext, E_PRG_NULL_PARAMETER, "No connection given");
    }
    /* A context holds one connection: opening another gives up the one it holds */
    ePRG_ConnectionClose(psContext);
    pcPath = pcDevicePath(psConnection->pcName);
    if (!pcPath || (iFd = open(pcPath, O_RDWR)) < 0) {
        free(pcPath);
        return eStatus(psContext, E_PRG_INVALID_TRANSPORT, "Port %s not found", psConnection->pcName);
    }
    if (flock(iFd, LOCK_EX | LOCK_NB) != 0) {
        close(iFd);
        free(pcPath);
        return eStatus(psContext, E_PRG_INVALID_TRANSPORT, "Port %s is in use", psConnection->pcName);
    }
    p = malloc(sizeof(tsPort));
    p->iFd = iFd;
    p->pcPath = pcPath;
    psContext->pvPrivate = p;
    iRead = pread(iFd, &p->sDevice, sizeof(tsDevice), 0);
    if (iRead != sizeof(tsDevice)) {
        vNewDevice(&p->sDevice, pcPath);
        if (eSave(psContext) != E_PRG_OK) {
            teStatus e = eStatus(psContext, E_PRG_COMMS_FAILED, "Failed to set up device on %s", psConnection->pcName);
            ePRG_ConnectionClose(psContext);
            return e;
        }
    }
    return eStatus(psContext, E_PRG_OK, "Connected to %s at %u baud", psConnection->pcName,
                   psConnection->uDetails.sSerial.u32BaudRate);
}

teStatus ePRG_ConnectionUpdate(tsPRG_Context *psContext, tsConnection *psConnection)
{
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    if (!psConnection || psConnection->uDetails.sSerial.u32BaudRate == 0) {
        return eStatus(psContext, E_PRG_BAD_PARAMETER, "Bad baud rate");
    }
    return eStatus(psContext, E_PRG_OK, "Baud rate %u", psConnection->uDetails.sSerial.u32BaudRate);
}

teStatus ePRG_ConnectionClose(tsPRG_Context *psContext)
{
    tsPort *p = psPort(psContext);
    if (p) {
        close(p->iFd);
        free(p->pcPath);
        free(p);
        psContext->pvPrivate = NULL;
    }
    return eStatus(psContext, E_PRG_OK, "Closed");
}

teStatus ePRG_FwGetInfo(tsPRG_Context *psContext, const uint8_t *pu8Firmware, uint32_t u32Length)
{
    tsFW_Info *psInfo = &psContext->sFirmwareInfo;
    if (!pu8Firmware) {
        return eStatus(psContext, E_PRG_NULL_PARAMETER, "No firmware given");
    }
    ePRG_FwClose(psContext);
    psInfo->pu8ImageData = malloc(u32Length ? u32Length : 1);
    memcpy(psInfo->pu8ImageData, pu8Firmware, u32Length);
    psInfo->u32ImageLength = u32Length;
    psInfo->sFlags.bRawImage = 1;
    return eStatus(psContext, E_PRG_OK, "Firmware of %u bytes", u32Length);
}

teStatus ePRG_FwOpen(tsPRG_Context *psContext, const char *pcFile)
{
    FILE *f = pcFile ? fopen(pcFile, "rb") : NULL;
    uint8_t *pu8Data = NULL;
    long iLength;
    teStatus e;

    if (!f) {
        return eStatus(psContext, E_PRG_FAILED_TO_OPEN_FILE, "Failed to open file %s", pcFile ? pcFile : "(null)");
    }
    fseek(f, 0, SEEK_END);
    iLength = ftell(f);
    rewind(f);
    pu8Data = malloc(iLength > 0 ? iLength : 1);
    if (iLength < 0 || fread(pu8Data, 1, iLength, f) != (size_t)iLength) {
        free(pu8Data);
        fclose(f);
        return eStatus(psContext, E_PRG_ERROR_READING, "Failed to read file %s", pcFile);
    }
    fclose(f);
    e = ePRG_FwGetInfo(psContext, pu8Data, (uint32_t)iLength);
    free(pu8Data);
    return e;
}

teStatus ePRG_FwClose(tsPRG_Context *psContext)
{
    free(psContext->sFirmwareInfo.pu8ImageData);
    memset(&psContext->sFirmwareInfo, 0, sizeof(tsFW_Info));
    return eStatus(psContext, E_PRG_OK, "Firmware closed");
}

teStatus ePRG_ChipGetDetails(tsPRG_Context *psContext)
{
    tsChipDetails *d = &psContext->sChipDetails;
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    d->u32ChipId = 0x10008686;
    d->u32SupportedFirmware = 0x08000000;
    d->pcChipName = "JN5168";
    d->u32RamSize = RAM_SIZE;
    d->u32EepromSize = EEPROM_SIZE;
    d->u32BootloaderVersion = 0x00080006;
    d->u64MacAddress = psPort(psContext)->sDevice.u64MacAddress;
    d->eEndianness = 0;
    d->boEEPpresent = 1;
    d->u32NumFlashDevices = 1;
    d->asFlashDevices = &sInternalFlash;
    psContext->sDeviceConfig = psPort(psContext)->sDevice.sConfig;
    return eStatus(psContext, E_PRG_OK, "Found %s", d->pcChipName);
}

/* Fills u32Length bytes at pu8Memory in blocks, reporting each block under one message. */
static teStatus eFill(tsPRG_Context *psContext, tsCallbacks *psCb, const char *pcMessage,
                      uint8_t *pu8Memory, const uint8_t *pu8Source, uint32_t u32Length, uint32_t u32Block)
{
    int iTotal = (u32Length + u32Block - 1) / u32Block;
    teStatus e = eProgress(psContext, psCb, "Device", pcMessage, iTotal, 0);
    for (int i = 0; e == E_PRG_OK && i < iTotal; i++) {
        uint32_t u32Offset = i * u32Block;
        uint32_t u32Size = u32Length - u32Offset < u32Block ? u32Length - u32Offset : u32Block;
        if (pu8Source) {
            memcpy(pu8Memory + u32Offset, pu8Source + u32Offset, u32Size);
        } else {
            memset(pu8Memory + u32Offset, 0xFF, u32Size);
        }
        e = eProgress(psContext, psCb, "Device", pcMessage, iTotal, i + 1);
    }
    return e;
}

static teStatus eFinish(tsPRG_Context *psContext, teStatus e, const char *pcDone)
{
    teStatus eSaved = eSave(psContext);
    if (e != E_PRG_OK) {
        return e;
    }
    return eSaved != E_PRG_OK ? eSaved : eStatus(psContext, E_PRG_OK, "%s", pcDone);
}

teStatus ePRG_FlashErase(tsPRG_Context *psContext, tsCallbacks *psCb)
{
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    return eFinish(psContext, eFill(psContext, psCb, "Erasing flash", psPort(psContext)->sDevice.au8Flash,
                                    NULL, FLASH_SIZE, FLASH_BLOCK), "Flash erased");
}

static teStatus eCheckFirmware(tsPRG_Context *psContext, uint32_t u32Room)
{
    if (!psContext->sFirmwareInfo.pu8ImageData) {
        return eStatus(psContext, E_PRG_NULL_PARAMETER, "No firmware open");
    }
    if (psContext->sFirmwareInfo.u32ImageLength > u32Room) {
        return eStatus(psContext, E_PRG_INVALID_FILE, "Firmware of %u bytes does not fit in %u bytes",
                       psContext->sFirmwareInfo.u32ImageLength, u32Room);
    }
    return E_PRG_OK;
}

teStatus ePRG_FlashProgram(tsPRG_Context *psContext, tsCallbacks *psCb)
{
    tsFW_Info *psInfo = &psContext->sFirmwareInfo;
    teStatus e;
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    if ((e = eCheckFirmware(psContext, FLASH_SIZE)) != E_PRG_OK) {
        return e;
    }
    e = eFill(psContext, psCb, "Erasing flash", psPort(psContext)->sDevice.au8Flash, NULL, FLASH_SIZE, FLASH_BLOCK);
    if (e == E_PRG_OK) {
        e = eFill(psContext, psCb, "Programming flash", psPort(psContext)->sDevice.au8Flash,
                  psInfo->pu8ImageData, psInfo->u32ImageLength, FLASH_BLOCK);
    }
    return eFinish(psContext, e, "Flash programmed");
}

teStatus ePRG_FlashVerify(tsPRG_Context *psContext, tsCallbacks *psCb)
{
    tsFW_Info *psInfo = &psContext->sFirmwareInfo;
    int iTotal;
    teStatus e;
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    if ((e = eCheckFirmware(psContext, FLASH_SIZE)) != E_PRG_OK) {
        return e;
    }
    iTotal = (psInfo->u32ImageLength + FLASH_BLOCK - 1) / FLASH_BLOCK;
    e = eProgress(psContext, psCb, "Device", "Verifying flash", iTotal, 0);
    for (int i = 0; e == E_PRG_OK && i < iTotal; i++) {
        uint32_t u32Offset = i * FLASH_BLOCK;
        uint32_t u32Size = psInfo->u32ImageLength - u32Offset < FLASH_BLOCK ? psInfo->u32ImageLength - u32Offset : FLASH_BLOCK;
        if (memcmp(psPort(psContext)->sDevice.au8Flash + u32Offset, psInfo->pu8ImageData + u32Offset, u32Size) != 0) {
            return eStatus(psContext, E_PRG_VERIFICATION_FAILED, "Flash verification failed at 0x%08x", u32Offset);
        }
        e = eProgress(psContext, psCb, "Device", "Verifying flash", iTotal, i + 1);
    }
    return e != E_PRG_OK ? e : eStatus(psContext, E_PRG_OK, "Flash verified");
}

/* Writes u32Length bytes of device memory to pcFile, reporting each block. */
static teStatus eDump(tsPRG_Context *psContext, tsCallbacks *psCb, const char *pcMessage, const char *pcFile,
                      const uint8_t *pu8Memory, uint32_t u32Length, uint32_t u32Block)
{
    int iTotal = u32Length / u32Block;
    FILE *f;
    teStatus e;
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    if (!pcFile || !(f = fopen(pcFile, "wb"))) {
        return eStatus(psContext, E_PRG_FAILED_TO_OPEN_FILE, "Failed to open file %s", pcFile ? pcFile : "(null)");
    }
    e = eProgress(psContext, psCb, "Device", pcMessage, iTotal, 0);
    for (int i = 0; e == E_PRG_OK && i < iTotal; i++) {
        if (fwrite(pu8Memory + i * u32Block, 1, u32Block, f) != u32Block) {
            e = eStatus(psContext, E_PRG_ERROR_WRITING, "Failed to write file %s", pcFile);
        } else {
            e = eProgress(psContext, psCb, "Device", pcMessage, iTotal, i + 1);
        }
    }
    if (fclose(f) != 0 && e == E_PRG_OK) {
        e = eStatus(psContext, E_PRG_ERROR_WRITING, "Failed to write file %s", pcFile);
    }
    return e != E_PRG_OK ? e : eStatus(psContext, E_PRG_OK, "Written %s", pcFile);
}

teStatus ePRG_FlashDump(tsPRG_Context *psContext, const char *pcFile, tsCallbacks *psCb)
{
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    return eDump(psContext, psCb, "Reading flash", pcFile, psPort(psContext)->sDevice.au8Flash, FLASH_SIZE, FLASH_BLOCK);
}

teStatus ePRG_MemoryLoadExecute(tsPRG_Context *psContext, tsCallbacks *psCb)
{
    uint8_t au8Ram[RAM_SIZE];
    teStatus e;
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    if ((e = eCheckFirmware(psContext, RAM_SIZE)) != E_PRG_OK) {
        return e;
    }
    e = eFill(psContext, psCb, "Loading RAM", au8Ram, psContext->sFirmwareInfo.pu8ImageData,
              psContext->sFirmwareInfo.u32ImageLength, FLASH_BLOCK);
    return e != E_PRG_OK ? e : eStatus(psContext, E_PRG_OK, "Executing from RAM");
}

teStatus ePRG_EepromErase(tsPRG_Context *psContext, teEepromErase eMode, tsCallbacks *psCb)
{
    uint32_t u32Length = eMode == E_ERASE_EEPROM_ALL ? EEPROM_SIZE : eMode == E_ERASE_EEPROM_PDM ? PDM_SIZE : 0;
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    if (!u32Length) {
        return eStatus(psContext, E_PRG_BAD_PARAMETER, "Bad EEPROM erase mode %d", eMode);
    }
    return eFinish(psContext, eFill(psContext, psCb, "Erasing EEPROM", psPort(psContext)->sDevice.au8Eeprom,
                                    NULL, u32Length, EEPROM_BLOCK), "EEPROM erased");
}

teStatus ePRG_EepromDump(tsPRG_Context *psContext, const char *pcFile, tsCallbacks *psCb)
{
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    return eDump(psContext, psCb, "Reading EEPROM", pcFile, psPort(psContext)->sDevice.au8Eeprom, EEPROM_SIZE, EEPROM_BLOCK);
}

teStatus ePRG_EepromProgram(tsPRG_Context *psContext, const char *pcFile, tsCallbacks *psCb)
{
    uint8_t au8Image[EEPROM_SIZE];
    FILE *f;
    size_t iLength;
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    if (!pcFile || !(f = fopen(pcFile, "rb"))) {
        return eStatus(psContext, E_PRG_FAILED_TO_OPEN_FILE, "Failed to open file %s", pcFile ? pcFile : "(null)");
    }
    iLength = fread(au8Image, 1, EEPROM_SIZE, f);
    if (fgetc(f) != EOF) {
        fclose(f);
        return eStatus(psContext, E_PRG_INVALID_FILE, "EEPROM image %s is larger than %d bytes", pcFile, EEPROM_SIZE);
    }
    fclose(f);
    return eFinish(psContext, eFill(psContext, psCb, "Programming EEPROM", psPort(psContext)->sDevice.au8Eeprom,
                                    au8Image, (uint32_t)iLength, EEPROM_BLOCK), "EEPROM programmed");
}

teStatus ePRG_MACAddressSet(tsPRG_Context *psContext, uint64_t u64MacAddress, tsCallbacks *psCb)
{
    teStatus e;
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    e = eProgress(psContext, psCb, "Device", "Setting MAC address", 1, 0);
    if (e == E_PRG_OK) {
        psPort(psContext)->sDevice.u64MacAddress = u64MacAddress;
        psContext->sChipDetails.u64MacAddress = u64MacAddress;
        e = eProgress(psContext, psCb, "Device", "Setting MAC address", 1, 1);
    }
    return eFinish(psContext, e, "MAC address set");
}

/* Copies four stored words, reported under one message. */
static teStatus eReadWords(tsPRG_Context *psContext, tsCallbacks *psCb, const char *pcMessage,
                           const uint32_t au32Stored[4], uint32_t au32Words[4])
{
    teStatus e = eProgress(psContext, psCb, "Device", pcMessage, 1, 0);
    if (e == E_PRG_OK) {
        memcpy(au32Words, au32Stored, 4 * sizeof(uint32_t));
        e = eProgress(psContext, psCb, "Device", pcMessage, 1, 1);
    }
    return e != E_PRG_OK ? e : eStatus(psContext, E_PRG_OK, "%s done", pcMessage);
}

teStatus ePRG_AesKeyGet(tsPRG_Context *psContext, uint32_t au32Key[4], tsCallbacks *psCb)
{
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    return eReadWords(psContext, psCb, "Reading AES key", psPort(psContext)->sDevice.au32AesKey, au32Key);
}

teStatus ePRG_UserDataGet(tsPRG_Context *psContext, uint32_t u32Index, uint32_t au32Data[4], tsCallbacks *psCb)
{
    if (eCheckOpen(psContext) != E_PRG_OK) {
        return E_PRG_INVALID_TRANSPORT;
    }
    if (u32Index >= 3) {
        return eStatus(psContext, E_PRG_BAD_PARAMETER, "No user data %u", u32Index);
    }
    return eReadWords(psContext, psCb, "Reading user data", psPort(psContext)->sDevice.au32UserData[u32Index], au32Data);
}
