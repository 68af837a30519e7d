/* Stand-in stack file: part of the sample ZigBee PRO stack of the stacks update site stand-in. */
#ifndef ZPS_APL_H
#define ZPS_APL_H
#define ZPS_APL_VERSION 0x0100
#endif
