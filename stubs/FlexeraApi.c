/*
 * Stand-in for the native library FlexeraApi (FlexNet's client library behind a thin wrapper) and
 * for the FlexNet licence server it talks to; neither can be had on these machines. It exports the
 * functions that com.pelnotra.lismo3_0.internal.FlexeraApi calls, with JNA's mapping (Java long is
 * int64_t, boolean is int, String is const char *). As a licence server's stand-in it refuses every
 * checkout, always.
 *
 * Build: gcc -shared -fPIC -o stubs/libFlexeraApi.so stubs/FlexeraApi.c
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LM_A_LICENSE_DEFAULT 56

#define LM_NOCONFFILE -1
#define LM_NOFEATURE -5
#define LM_CANTCONNECT -15
#define LM_NEVERCHECKOUT -41
#define LM_UNBORROWED_ALREADY -105

typedef int (*ReconnectCallback)(int64_t job, const char *feature, int queueCount, int retryNum, int maxRetries);

typedef struct Job {
	int64_t handle;
	char *licensePath;
	int errorNumber;
	char errorText[2048];
	struct Job *next;
} Job;

/* Field order and types follow FlexeraApi.LicenseInformation.getFieldOrder(). */
typedef struct {
	int isValid;
	const char *feature;
	const char *version;
	const char *startDate;
	const char *expirationDate;
	int64_t daysUntilExpiration;
	const char *vendor;
	const char *notice;
	const char *serialNumber;
	const char *distInfo;
	int fromServer;
	int numberUsers;
	int hosttype;
	const char *hostname;
	short type;
} LicenseInformation;

static Job *jobs = NULL;
static int64_t lastHandle = 0;
static ReconnectCallback reconnectCallback = NULL;
static ReconnectCallback reconnectDoneCallback = NULL;

static Job *findJob(int64_t handle) {
	Job *job;
	for (job = jobs; job != NULL; job = job->next) {
		if (job->handle == handle) {
			return job;
		}
	}
	return NULL;
}

static void setError(Job *job, int errorNumber, const char *text) {
	if (job != NULL) {
		job->errorNumber = errorNumber;
		snprintf(job->errorText, sizeof(job->errorText), "%s", text);
	}
}

static const char *licensePathOf(Job *job) {
	return job != NULL && job->licensePath != NULL ? job->licensePath : "";
}

int64_t createNewJob(void) {
	Job *job = calloc(1, sizeof(Job));
	if (job == NULL) {
		return 0;
	}
	job->handle = ++lastHandle;
	job->next = jobs;
	jobs = job;
	return job->handle;
}

void freeJob(int64_t handle) {
	Job **link;
	for (link = &jobs; *link != NULL; link = &(*link)->next) {
		if ((*link)->handle == handle) {
			Job *job = *link;
			*link = job->next;
			free(job->licensePath);
			free(job);
			return;
		}
	}
}

int setStringAttribute(int64_t handle, int attribute, const char *value) {
	Job *job = findJob(handle);
	if (job != NULL && attribute == LM_A_LICENSE_DEFAULT) {
		free(job->licensePath);
		job->licensePath = strdup(value != NULL ? value : "");
	}
	return 0;
}

int setBooleanAttribute(int64_t handle, int attribute, int value) {
	return 0;
}

int setIntegerAttribute(int64_t handle, int attribute, int value) {
	return 0;
}

int checkOut(int64_t handle, const char *featureName, const char *version, int quantity, int queueMode,
		int groupDupsMode) {
	Job *job = findJob(handle);
	const char *licensePath = licensePathOf(job);
	int errorNumber = licensePath[0] == '\0' ? LM_NOCONFFILE : LM_CANTCONNECT;
	char text[2048];
	snprintf(text, sizeof(text),
			"%s\n"
			" This is the stand-in of stubs/FlexeraApi.c: no licence server answers here.\n"
			"Feature:       %s\n"
			"Version:       %s\n"
			"License path:  %s\n"
			"FlexNet Licensing error:%d,0.",
			errorNumber == LM_NOCONFFILE ? "Cannot find license file." : "Cannot connect to license server system.",
			featureName, version, licensePath, errorNumber);
	setError(job, errorNumber, text);
	return 1;
}

void checkIn(int64_t handle, const char *featureName) {
}

void checkInAll(int64_t handle) {
}

LicenseInformation getLicenseInformation(int64_t handle, const char *featureName) {
	LicenseInformation information;
	char text[512];
	memset(&information, 0, sizeof(information));
	snprintf(text, sizeof(text), "No such feature exists.\nFeature:       %s\nFlexNet Licensing error:%d,0.",
			featureName, LM_NOFEATURE);
	setError(findJob(handle), LM_NOFEATURE, text);
	return information;
}

int getStatus(int64_t handle, const char *featureName) {
	return LM_NEVERCHECKOUT;
}

int getErrorNumber(int64_t handle) {
	Job *job = findJob(handle);
	return job != NULL ? job->errorNumber : 0;
}

const char *getErrorText(int64_t handle) {
	Job *job = findJob(handle);
	return job != NULL ? job->errorText : "";
}

void registerReconnectCallback(ReconnectCallback callback) {
	reconnectCallback = callback;
}

void registerReconnectDoneCallback(ReconnectCallback callback) {
	reconnectDoneCallback = callback;
}

int setReconnectCallback(int64_t handle) {
	return 0;
}

int setReconnectDoneCallback(int64_t handle) {
	return 0;
}

void setIdle(int64_t handle, int minutes) {
}

int returnBorrowedLicense(int64_t handle, const char *featureName) {
	char text[512];
	snprintf(text, sizeof(text), "License was not borrowed.\nFeature:       %s\nFlexNet Licensing error:%d,0.",
			featureName, LM_UNBORROWED_ALREADY);
	setError(findJob(handle), LM_UNBORROWED_ALREADY, text);
	return 1;
}

const char *getFlexVersion(void) {
	return "FlexeraApi stand-in (stubs/FlexeraApi.c)";
}
