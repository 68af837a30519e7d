/* Stand-in stack file: part of the sample IEEE 802.15.4 MAC stack of the stacks update site stand-in. */
#ifndef MAC_SAP_H
#define MAC_SAP_H
#define MAC_SAP_VERSION 0x0100
#endif
