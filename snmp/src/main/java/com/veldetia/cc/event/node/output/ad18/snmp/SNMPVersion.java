package com.veldetia.cc.event.node.output.ad18.snmp;

/** Supported SNMP versions. */
public enum SNMPVersion
{ snmpv1, snmpv2c, snmpv3 }
